/*
 * Runs the YNote sign-in and binding flows end to end against the Backend. Each test taps a YNote
 * control, and approve() then does the browser's part: it signs in on the approval page that the
 * app loaded into its WebView and passes the redirect to the app's WebViewClient. Outcomes are
 * read from the static AppUser flags, from the Backend's user data and call log, and from
 * Robolectric's record of started activities and shown dialogs. The last test checks that the
 * refresh broadcast registers the app key with the YNote SDK.
 */
package com.renvodor.carservice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.renvodor.carservice.ui.main.ActivityMain;
import com.renvodor.entity.AppUser;
import com.renvodor.standin.AccountMethods;
import com.renvodor.standin.Backend;
import com.renvodor.standin.YNoteOAuth;
import com.youdao.note.sdk.openapi.YNoteAPIFactory;

@RunWith(RobolectricTestRunner.class)
public class YNoteTest {

	private Backend mBackend;

	@Before
	public void setUp() {
		mBackend = Backend.start();
		mBackend.reset();
	}

	@Test
	public void signInWithYNote() throws IOException {
		// Binds the demo mobile account to the demo YNote user, so that the YNote sign-in can be
		// matched to an account.
		mBackend.findUser(AccountMethods.DEMO_MOBILE).mData.put("YNoteID", YNoteOAuth.DEMO_USER);
		Activity account = Screens.start(com.renvodor.carservice.ui.account.ActivityAccount.class, null);
		Screens.click(account, R.id.ynotelogin);
		approve(account, YNoteOAuth.DEMO_USER, YNoteOAuth.DEMO_PASSWORD);
		Screens.waitFor(() -> shadowOf(account).peekNextStartedActivity() != null);
		assertTrue(Screens.follow(account) instanceof ActivityMain);
		assertTrue(account.isFinishing());
		assertTrue(AppUser.isLogin);
		assertEquals(AccountMethods.DEMO_MOBILE, AppUser.mAccount);
		assertTrue(AppUser.isBindYNote);
		// YNote must be resolved before the mobile sign-in. If mobile.login is absent, its indexOf
		// is -1, and the comparison fails as well.
		assertTrue(mBackend.mCalls.indexOf("ynote.login") >= 0
				&& mBackend.mCalls.indexOf("ynote.login") < mBackend.mCalls.indexOf("mobile.login"));
	}

	@Test
	public void bindYNoteInPersonalCentre() throws IOException {
		Activity main = Screens.login(AccountMethods.DEMO_MOBILE, AccountMethods.DEMO_PASSWORD);
		Screens.click(main, 4);
		assertTrue(Screens.texts(main).contains("绑定有道"));
		Screens.click(main, R.id.ynote);
		approve(main, YNoteOAuth.DEMO_USER, YNoteOAuth.DEMO_PASSWORD);
		Screens.waitFor(() -> Screens.texts(main).contains("已绑定有道"));
		assertEquals(YNoteOAuth.DEMO_USER, mBackend.findUser(AccountMethods.DEMO_MOBILE).mData.get("YNoteID"));
		assertTrue(AppUser.isBindYNote);
		// A bound row offers nothing more.
		Screens.click(main, R.id.ynote);
		// No web view appears after the second tap, which shows that the tap opened no new
		// approval page.
		assertNull(webView(main));
	}

	@Test
	public void signInWithUnboundYNoteIsRefused() throws IOException {
		Activity account = Screens.start(com.renvodor.carservice.ui.account.ActivityAccount.class, null);
		Screens.click(account, R.id.ynotelogin);
		approve(account, YNoteOAuth.DEMO_USER, YNoteOAuth.DEMO_PASSWORD);
		// The refusal is shown as a dialog title, and no screen is started.
		Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("该有道云笔记帐号尚未绑定，请用手机号登录后在个人中心绑定",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNull(shadowOf(account).peekNextStartedActivity());
		assertFalse(AppUser.isLogin);
	}

	/** Leaving the YNote page while its sign-in is pending drops the late answer; a second try is answered. */
	@Test
	public void leavingWhileTheSignInIsPendingDropsItsAnswer() throws IOException {
		Activity account = Screens.start(com.renvodor.carservice.ui.account.ActivityAccount.class, null);
		Screens.click(account, R.id.ynotelogin);
		approve(account, YNoteOAuth.DEMO_USER, YNoteOAuth.DEMO_PASSWORD);
		// Only the key-down is sent; idle(0) then runs the queued work, which closes the YNote
		// page.
		account.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Screens.idle(0);
		assertNull(webView(account));
		Screens.click(account, R.id.ynotelogin);
		approve(account, YNoteOAuth.DEMO_USER, YNoteOAuth.DEMO_PASSWORD);
		Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// A count of exactly one dialog shows that the late answer to the first try was dropped;
		// had it been handled, there would be two.
		assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
	}

	@Test
	public void ynoteBroadcastRegistersTheApp() {
		// Registration is held per app key for the whole process, so both calls must use the same
		// key.
		assertFalse(YNoteAPIFactory.getYNoteAPI(RuntimeEnvironment.getApplication(), "YOUR_YOUDAO_APP_KEY").isRegistered());
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.youdao.note.openapi.Intent.ACTION_REFRESH_APP"));
		Screens.idle(0);
		assertTrue(YNoteAPIFactory.getYNoteAPI(RuntimeEnvironment.getApplication(), "YOUR_YOUDAO_APP_KEY").isRegistered());
	}

	/**
	 * Does what the user's browser does with the page the web view was given: signs in to YNote on the
	 * approval page, and hands the address it is sent on to to the web view's client, as a WebView would.
	 */
	private static void approve(Activity activity, String user, String password) throws IOException {
		// Waits for two things: the web view must exist and must have loaded the approval address.
		Screens.waitFor(() -> webView(activity) != null && shadowOf(webView(activity)).getLastLoadedUrl() != null);
		WebView view = webView(activity);
		String page = shadowOf(view).getLastLoadedUrl();
		assertTrue(read(page).contains("请求访问你的有道云笔记"));
		// The credentials are appended with "&", so the approval address must already carry a
		// query. Redirects are turned off so that the 302 and its Location can be read.
		HttpURLConnection connection = (HttpURLConnection) new URL(page + "&user=" + user + "&password=" + password).openConnection();
		connection.setInstanceFollowRedirects(false);
		assertEquals(302, connection.getResponseCode());
		// The Location header is resolved against the page, so a relative redirect becomes an
		// absolute address.
		String callback = URI.create(page).resolve(connection.getHeaderField("Location")).toString();
		connection.disconnect();
		// Robolectric's WebView does not navigate, so the client's hook is called directly with
		// the callback address.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, callback);
	}

	private static String read(String url) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			// The body is decoded as UTF-8 so that the Chinese marker text compares correctly.
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	private static WebView webView(Activity activity) {
		return find(activity.getWindow().getDecorView());
	}

	/**
	 * Searches depth-first and returns the first WebView in child order, or null when the tree
	 * holds none.
	 */
	private static WebView find(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = find(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
