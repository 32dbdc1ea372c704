/*
 * Drives the logged-in main screen through Robolectric. Sections are switched through the ray
 * menu, the back key and the exit dialog are exercised, and push broadcasts are sent to see which
 * section each opens and what the inbox keeps. Each test logs in with the demo account through
 * Screens.login. It reads the shown section from the arguments of the fragment in the main content
 * container, and the nested screen from the activity title. Pushes go out as application
 * broadcasts, so they reach the app whether or not the main screen exists yet.
 */
package com.renvodor.carservice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import com.renvodor.carservice.ui.CommonSubFragment;
import com.renvodor.dbEngine.InboxMessageDbAdapter;
import com.renvodor.entity.AppUser;
import com.renvodor.push.GexinMsgReceiver;
import com.renvodor.standin.AccountMethods;
import com.renvodor.standin.Backend;

/** The main screen, its ray menu, back and exit, push messages and the local inbox. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/**
	 * View ids of the ray menu's items, looked up inside the ray_menu view by pick. They must
	 * equal the ids of the item views there, or findViewById returns null and pick fails.
	 */
	private static final int CARCENTER = 1, OBD = 2, SERVICE = 3, PERSIONAL = 4;

	@Before
	public void setUp() throws Exception {
		// Starts the backend and resets it before each test, so each test begins from its reset
		// state.
		Backend.start().reset();
		// Statics that would die with the app's process, but outlive each test's application here.
		GexinMsgReceiver.mUnReadMessage = null;
		// LocalBroadcastManager keeps its singleton in this static field. Clearing it makes the
		// next getInstance build one for the current test's application, rather than reuse one
		// still holding the previous test's receivers.
		Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
		lbm.setAccessible(true);
		lbm.set(null, null);
	}

	private static Activity login() {
		// Returns the screen Screens.login lands on, which every test here treats as the main
		// screen.
		return Screens.login(AccountMethods.DEMO_MOBILE, AccountMethods.DEMO_PASSWORD);
	}

	/** The tag of the section the main screen shows. */
	private static String section(Activity main) {
		// Throws NullPointerException if the container holds no fragment or the fragment has no
		// arguments.
		return current(main).getArguments().getString("tag");
	}

	private static Fragment current(Activity main) {
		return ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.fragmentcontent);
	}

	/** A key press as the activity gets it: the down (once the exit dialog shows, the up goes to the dialog). */
	private static void key(Activity activity, int code) {
		// Only the down event is sent; where the up matters, a test sends it separately.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		Screens.idle(0);
	}

	/** Opens the ray menu with the menu key and taps one of its items. */
	private static void pick(Activity main, int item) {
		View view = main.findViewById(R.id.ray_menu).findViewById(item);
		// The menu must start closed; a second press of the menu key closes it instead of opening
		// it.
		assertFalse(view.isShown());
		key(main, KeyEvent.KEYCODE_MENU);
		assertTrue(view.isShown());
		// performClick runs the item's listener directly; the assertion below checks that the tap
		// also closed the menu.
		view.performClick();
		Screens.idle(500);
		assertFalse(view.isShown());
	}

	/** Delivers a push message as the push SDK does. */
	private static void push(String payload) {
		// The action string must match the one the push receiver listens for. The numeric action
		// 10001 goes with a payload extra, while 10002 carries a client id in the test further
		// down.
		Intent intent = new Intent("com.igexin.sdk.action.YOUR_PUSH_APP_ID");
		intent.putExtra("action", 10001);
		// getBytes encodes with the platform default charset, so the text survives only if the
		// receiver decodes with the same charset.
		intent.putExtra("payload", payload.getBytes());
		// Sent through the application rather than an activity, so it is delivered even before
		// login.
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		Screens.idle(500);
	}

	private static String message(String text, String target) {
		// Text and target are pasted in unescaped, so they must not contain a quote or backslash;
		// a null target leaves the key out. Example: message("A", "service") gives
		// {"title":"通知","text":"A","target":"service","url":"<HOST>/push.html"}.
		return "{\"title\":\"通知\",\"text\":\"" + text + "\"," + (target == null ? "" : "\"target\":\"" + target + "\",")
				+ "\"url\":\"" + Backend.HOST + "/push.html\"}";
	}

	@Test
	public void rayMenuOpensEachSectionAndKeepsItsState() {
		Activity main = login();
		// Login lands on the car-centre section.
		assertEquals("carcenter", section(main));
		assertEquals("爱车车况", main.getTitle());
		pick(main, OBD);
		assertEquals("odb", section(main));
		pick(main, SERVICE);
		assertEquals("service", section(main));
		assertEquals("服务", main.getTitle());
		pick(main, PERSIONAL);
		assertEquals("个人中心", main.getTitle());
		// Help is a screen nested inside the personal section, so it replaces the title without
		// changing the section tag.
		Screens.click(main, R.id.help);
		assertEquals("使用帮助", main.getTitle());
		pick(main, CARCENTER);
		assertEquals("爱车车况", main.getTitle());
		// Coming back to the personal section after car centre still shows help, so each section
		// keeps its nested screen across switches.
		pick(main, PERSIONAL);
		assertEquals("persional", section(main));
		assertEquals("使用帮助", main.getTitle());
		// a second press of the menu key closes the menu again
		key(main, KeyEvent.KEYCODE_MENU);
		key(main, KeyEvent.KEYCODE_MENU);
		assertFalse(main.findViewById(CARCENTER).isShown());
	}

	@Test
	public void backPopsNestedScreensThenExitFinishes() {
		Activity main = login();
		pick(main, PERSIONAL);
		Screens.click(main, R.id.help);
		// The first back press pops the nested help screen without asking to exit.
		key(main, KeyEvent.KEYCODE_BACK);
		assertEquals("个人中心", main.getTitle());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// At the top level, back shows the exit confirmation instead of finishing.
		key(main, KeyEvent.KEYCODE_BACK);
		// the press's up, should it reach the screen and not the dialog, leaves the screen open too
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Screens.idle(0);
		assertFalse(main.isFinishing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("您确定退出爱车360吗？", shadowOf(dialog).getMessage().toString());
		// Cancelling leaves the screen open; only the positive button finishes it.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Screens.idle(0);
		assertFalse(main.isFinishing());
		key(main, KeyEvent.KEYCODE_BACK);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle(0);
		assertTrue(main.isFinishing());
	}

	@Test
	public void pushOpensTheSectionItsTargetNames() {
		Activity main = login();
		pick(main, PERSIONAL);
		// A service target switches sections even while the personal one shows.
		push(message("积分商城上新", "service"));
		assertEquals("service", section(main));
		// A maintain target opens car centre with its maintenance screen nested on top, which the
		// title shows.
		push(message("保养提醒", "maintain"));
		assertEquals("carcenter", section(main));
		assertEquals("车型标准保养建议", main.getTitle());
	}

	/** A screen that is paused but still shows (under an overlay, say) still follows pushes. */
	@Test
	public void pushWhileTheScreenIsPausedOpensItsSection() {
		Activity main = login();
		// Pauses without stopping, so the activity still exists when the broadcast arrives.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		push(message("积分商城上新", "service"));
		assertEquals("service", section(main));
	}

	@Test
	public void pushWhileAnotherSectionShowsClearsCarCentresNestedScreens() {
		Activity main = login();
		// Opens a screen nested in car centre before leaving the section.
		Screens.click(main, R.id.weizhang);
		pick(main, PERSIONAL);
		// With no target the push returns to car centre, and the next assertion checks that the
		// nested screen was popped from the child back stack.
		push(message("新消息", null));
		assertEquals("爱车车况", main.getTitle());
		assertEquals(0, current(main).getChildFragmentManager().getBackStackEntryCount());
		Screens.click(main, R.id.weizhang);
		pick(main, OBD);
		// The weizhang target opens that nested screen again, leaving exactly one child back-stack
		// entry.
		push(message("违章提醒", "weizhang"));
		assertEquals("违章查询", main.getTitle());
		assertEquals(1, current(main).getChildFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void pushThatCameWhileAwayIsReplayedWhenTheMainScreenShows() {
		// Sent before login; the assertion checks that it is applied once the main screen is
		// created.
		push(message("积分商城上新", "service"));
		Activity main = login();
		assertEquals("service", section(main));
	}

	@Test
	public void pushOfAnotherOrNoTargetOpensCarCentreAndOneNotJsonIsDropped() {
		Activity main = login();
		pick(main, SERVICE);
		// An unknown target is handled like no target: car centre opens.
		push(message("新消息", "news"));
		assertEquals("carcenter", section(main));
		pick(main, PERSIONAL);
		push(message("新消息", null));
		assertEquals("carcenter", section(main));
		pick(main, PERSIONAL);
		// A payload that is not JSON neither switches section nor reaches the inbox.
		push("积分商城上新");
		assertEquals("persional", section(main));
		// Only the two JSON messages are counted; AppUser.mUsername was set by the login, so the
		// inbox is read for that user.
		assertEquals(2, InboxMessageDbAdapter.getMessage(AppUser.mUsername).size());
	}

	@Test
	public void clientIdReachesTheAppAndTheBackend() {
		login();
		Intent intent = new Intent("com.igexin.sdk.action.YOUR_PUSH_APP_ID");
		// The 10002 action carries a client id rather than a payload.
		intent.putExtra("action", 10002);
		intent.putExtra("clientid", "cid-42");
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		Screens.idle(0);
		// The app's copy is set by the time the queue idles; the backend's copy arrives later, so
		// it is polled.
		assertEquals("cid-42", AppUser.mGexinID);
		final Backend.User user = Backend.start().findUser(AccountMethods.DEMO_MOBILE);
		Screens.waitFor(() -> "cid-42".equals(user.mData.get("gexinID")));
	}

	@Test
	public void inboxListsReceivedMessagesMarksReadAndClears() {
		Activity main = login();
		push(message("油耗偏高", "none"));
		pick(main, OBD);
		// The inbox's only opener: the OBD page's handler of a push message, which nothing delivers to it.
		CommonSubFragment obd = (CommonSubFragment) current(main).getChildFragmentManager()
				.findFragmentById(R.id.subfragmentcontent);
		// The unread message stored from the push above is handed straight to the OBD page's
		// handler.
		obd.onReceiveMessage(GexinMsgReceiver.mUnReadMessage);
		Screens.idle(500);
		assertEquals("收件箱", main.getTitle());
		ListView list = (ListView) main.findViewById(R.id.list);
		// One row: the only message pushed in this test.
		assertEquals(1, list.getCount());
		assertTrue(Screens.texts(main).contains("油耗偏高"));
		View row = list.getChildAt(0);
		// The status view marks the row as unread until it has been opened.
		assertTrue(row.findViewById(R.id.status).isShown());
		list.performItemClick(row, 0, 0);
		Screens.idle(500);
		assertEquals("通知", main.getTitle());
		key(main, KeyEvent.KEYCODE_BACK);
		assertEquals("收件箱", main.getTitle());
		// Looked up again after going back; this reference is the one checked after clearing.
		list = (ListView) main.findViewById(R.id.list);
		assertFalse(list.getChildAt(0).findViewById(R.id.status).isShown());

		// The options menu is built and prepared by hand with RoboMenu, then its item is selected
		// as the system would do.
		RoboMenu menu = new RoboMenu(main);
		main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		main.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		// The clear item is expected last in the prepared menu.
		MenuItem clear = menu.getItem(menu.size() - 1);
		assertEquals("清空", clear.getTitle());
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, clear);
		Screens.idle(0);
		// Clearing needs confirmation; the positive button empties the list.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle(0);
		assertEquals(0, list.getCount());
	}
}
