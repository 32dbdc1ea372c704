/*
 * Drives the account screens end to end under Robolectric against a Backend that records the
 * method names it is called with in mCalls. The tests cover logging in, refused and demo logins,
 * registering with an SMS code, getting a password back, and logging out. setUp seeds one user
 * before each test. Results are read from the static AppUser fields, the latest toast or dialog,
 * the next started activity, and the Backend's users, calls and session. Steps that finish later
 * are awaited with Screens.waitFor before anything is asserted.
 */
package com.renvodor.carservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.renvodor.carservice.ui.account.ActivityAccount;
import com.renvodor.carservice.ui.main.ActivityMain;
import com.renvodor.entity.AppUser;
import com.renvodor.standin.AccountMethods;
import com.renvodor.standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Eleven digits starting with 1, so it passes the mobile format check; setUp gives this user
	 * the password "secret".
	 */
	private static final String MOBILE = "13911112222";

	private Backend mBackend;

	@Before
	public void setUp() {
		mBackend = Backend.start();
		mBackend.reset();
		// The nickname seeded here is the one logIn expects in AppUser.mNickName.
		AccountMethods.seed(mBackend.newUser(MOBILE, "secret"), "老王");
	}

	@Test
	public void logIn() {
		Activity main = Screens.login(MOBILE, "secret");
		assertEquals(ActivityMain.class, main.getClass());
		assertTrue(AppUser.isLogin);
		assertEquals(MOBILE, AppUser.mAccount);
		assertEquals("老王", AppUser.mNickName);
		assertFalse(AppUser.mIsDemo);
	}

	/** A user record with no birthday entry logs in with no birthday. */
	@Test
	public void logInWithoutBirthday() {
		// The entry is removed from the stored profile before logging in, so the server's answer
		// lacks it.
		mBackend.findUser(MOBILE).mProfile.remove("birthday");
		assertEquals(ActivityMain.class, Screens.login(MOBILE, "secret").getClass());
		assertNull(AppUser.mBirthday);
	}

	/** The screen refuses an empty or malformed mobile without asking; the server refuses a wrong password. */
	@Test
	public void logInRefused() {
		Activity account = Screens.start(ActivityAccount.class, null);
		Screens.click(account, R.id.login);
		assertEquals("手机号不能为空", text(account, R.id.mobile_warning));
		// Seven digits: not empty, but too short for the format check.
		Screens.type(account, R.id.mobile, "1391111");
		Screens.type(account, R.id.password, "secret");
		Screens.click(account, R.id.login);
		assertEquals("手机号格式不正确", text(account, R.id.mobile_warning));
		// No call reached the Backend, which proves both refusals came from the screen itself.
		assertTrue(mBackend.mCalls.isEmpty());

		Screens.type(account, R.id.mobile, MOBILE);
		Screens.type(account, R.id.password, "wrong");
		Screens.click(account, R.id.login);
		// The wrong password does reach the server, and its toast arrives later, so the test waits
		// for it.
		Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());
		// Null means no screen was opened after the refusal.
		assertNull(shadowOf(account).getNextStartedActivity());
		assertFalse(AppUser.isLogin);
	}

	/** The demo account logs in; its commit calls never leave the phone. */
	@Test
	public void demoLogIn() {
		final Activity account = Screens.start(ActivityAccount.class, null);
		Screens.click(account, R.id.demologin);
		Screens.waitFor(() -> shadowOf(account).peekNextStartedActivity() != null);
		Activity main = Screens.follow(account);
		assertTrue(AppUser.mIsDemo);

		Screens.click(main, 4);
		Screens.click(main, R.id.hardware);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) dialog.findViewById(R.id.textedit)).setText("AB123456");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the posted work run before the toast and the calls are checked.
		Screens.idle(0);
		assertEquals("Demo账号无法执行该操作", ShadowToast.getTextOfLatestToast());
		// mobile.bind_sn is absent from mCalls, so the demo refusal happened on the phone.
		assertFalse(mBackend.mCalls.contains("mobile.bind_sn"));
	}

	@Test
	public void register() {
		Activity account = openRegister();
		Screens.type(account, R.id.mobile, "13733334444");
		Screens.click(account, R.id.auth);
		// The auth text changes once the code has been requested; smsCode can only read the code
		// after that.
		Screens.waitFor(() -> text(account, R.id.authtext).startsWith("输入验证码"));
		Screens.type(account, R.id.authcode, smsCode("13733334444"));
		Screens.type(account, R.id.passwordnew, "pass1");
		Screens.type(account, R.id.passwordconfirm, "pass1");
		// register is off, and a tap sends nothing, until the agreement is ticked
		assertTrue(account.findViewById(R.id.register).isSelected());
		Screens.click(account, R.id.register);
		Screens.click(account, R.id.agree);
		assertFalse(account.findViewById(R.id.register).isSelected());
		Screens.click(account, R.id.register);
		Screens.waitFor(() -> shadowOf(account).peekNextStartedActivity() != null);
		assertEquals(ActivityMain.class, Screens.follow(account).getClass());
		assertEquals("pass1", mBackend.findUser("13733334444").mPassword);
		assertEquals("13733334444", AppUser.mAccount);
		// Exactly one register call proves the tap at 1040, made before the agreement was ticked,
		// sent nothing.
		assertEquals(1, java.util.Collections.frequency(mBackend.mCalls, "mobile.register_by_mobile"));
	}

	/** A code that does not match is refused by the screen; a code sent to another mobile by the server. */
	@Test
	public void registerWrongCode() {
		Activity account = openRegister();
		Screens.type(account, R.id.mobile, "13733334444");
		Screens.click(account, R.id.auth);
		Screens.waitFor(() -> text(account, R.id.authtext).startsWith("输入验证码"));
		String code = smsCode("13733334444");
		// Picks a code that surely differs from the real one: if the real code is 123456, 654321
		// is typed, otherwise 123456.
		Screens.type(account, R.id.authcode, code.equals("123456") ? "654321" : "123456");
		Screens.type(account, R.id.passwordnew, "pass1");
		Screens.type(account, R.id.passwordconfirm, "pass1");
		Screens.click(account, R.id.agree);
		Screens.click(account, R.id.register);
		// No wait is needed here, because the screen refuses the code itself and shows the toast
		// at once.
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(mBackend.mCalls.contains("mobile.register_by_mobile"));

		// Only the mobile changes. The code sent to the first number still satisfies the screen,
		// so the request is sent and the server must refuse it.
		Screens.type(account, R.id.mobile, "13755556666");
		Screens.type(account, R.id.authcode, code);
		Screens.click(account, R.id.register);
		Screens.waitFor(() -> mBackend.mCalls.contains("mobile.register_by_mobile"));
		// The text matches the first toast, so a count of two is what shows the server's refusal
		// arrived.
		Screens.waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()) && ShadowToast.shownToastCount() == 2);
		assertNull(mBackend.findUser("13755556666"));
		assertNull(shadowOf(account).getNextStartedActivity());
	}

	@Test
	public void findPassword() {
		Activity account = Screens.start(ActivityAccount.class, null);
		Screens.type(account, R.id.mobile, MOBILE);
		Screens.click(account, R.id.getback);
		Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("密码已通过短信发送到 " + MOBILE, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// This mobile was never seeded, so the server answers that it is not registered.
		Screens.type(account, R.id.mobile, "13000000001");
		Screens.click(account, R.id.getback);
		Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("该手机号未注册", ShadowToast.getTextOfLatestToast());
	}

	/** The personal centre's logout ends the session and shows the account screen again. */
	@Test
	public void logOut() {
		final Activity main = Screens.login(MOBILE, "secret");
		Screens.click(main, 4);
		tap(main, "退出");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Activity account = Screens.follow(main);
		assertEquals(ActivityAccount.class, account.getClass());
		assertTrue(main.isFinishing());
		assertFalse(AppUser.isLogin);
		// The Backend's session is cleared too, not only the flag on the phone.
		assertNull(mBackend.mSession);
		// This text shows that the account screen opened on its login form.
		assertTrue(Screens.texts(account).contains("忘记密码？"));
	}

	private static Activity openRegister() {
		Activity account = Screens.start(ActivityAccount.class, null);
		tap(account, "注册");
		Screens.idle(1000);
		return account;
	}

	@SuppressWarnings("unchecked")
	private String smsCode(String mobile) {
		// The Backend keeps the codes it sent in its shared smsCodes map, keyed by mobile; null is
		// returned until a code was sent to that number.
		return ((Map<String, String>) mBackend.shared("smsCodes", null)).get(mobile);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Taps the view (an action bar item, say) that shows text. */
	private static void tap(Activity activity, String text) {
		// Searches the whole decor view, so action bar items outside the content view are found as
		// well.
		View view = Screens.find(activity.getWindow().getDecorView(), text);
		assertNotNull("no " + text, view);
		view.performClick();
		Screens.idle(0);
	}
}
