/*
 * Tests the personal centre and the screens it opens by logging the demo account in through the
 * login screen, driving views with the Screens helpers, and checking both the visible texts and
 * the backend's user data. Each test starts from setUp, so data seeded into demo.mData or
 * demo.mProfile before a screen opens is what the backend answers with. openPersonal, openBound
 * and openTasks build on one another, each waiting for the backend's answer before returning. The
 * row, rowText and tapRow helpers find task rows by their text and scroll the list so that a row
 * has a live view.
 */
package com.renvodor.carservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.renvodor.carservice.ui.CommonSubFragment;
import com.renvodor.carservice.ui.MedalAnimation;
import com.renvodor.carservice.ui.carcenter.FragmentJifenquan;
import com.renvodor.standin.AccountMethods;
import com.renvodor.standin.Backend;
import com.renvodor.standin.Backend.User;
import com.renvodor.standin.PersonalMethods;

/** Personal centre, sign-in, medals, reward screen, points mall, tasks, history and coupons. */
@RunWith(RobolectricTestRunner.class)
public class PersonalTest {

	/**
	 * These are view ids of bottom menu items, passed straight to findViewById through
	 * Screens.click.
	 */
	private static final int MENU_SERVICE = 3;
	private static final int MENU_PERSIONAL = 4;

	/**
	 * Shared by every test and rebuilt in setUp, so counts such as mCalls begin from the reset
	 * state.
	 */
	private Backend backend;
	private User demo;

	@Before
	public void setUp() {
		backend = Backend.start();
		// The reset keeps points, medals and recorded calls from leaking between tests.
		backend.reset();
		demo = backend.findUser(AccountMethods.DEMO_MOBILE);
	}

	@Test
	public void personalCentreShowsTheUserAndOpensItsRows() {
		// With 35 points seeded, the header must read 我的积分(35), and openPersonal waits for exactly
		// that text.
		PersonalMethods.addPoints(demo, "每日签到", 35);
		// Profile values are stored encoded with Backend.b64, but the screen must show the plain
		// plate.
		demo.mProfile.put("carNo", Backend.b64("沪A12345"));
		Activity main = openPersonal();
		List<String> texts = Screens.texts(main);
		assertTrue(texts.toString(), texts.containsAll(List.of("演示用户", "沪A12345", "我的积分(35)", "我的徽章(0)", "绑定产品")));
		// rows and titles are paired by index: each click must set the title, and back must return
		// to 个人中心, so a row that opens nothing fails on its first assert.
		int[] rows = { R.id.huizhang, R.id.car, R.id.avatar, R.id.paiming, R.id.jifenquan, R.id.ynote, R.id.help };
		String[] titles = { "徽章", "车辆设置", "个人设置", "我的排名", "积分任务", "绑定有道云笔记", "使用帮助" };
		for (int i = 0; i < rows.length; i++) {
			Screens.click(main, rows[i]);
			assertEquals(titles[i], String.valueOf(main.getTitle()));
			back(main);
			assertEquals("个人中心", String.valueOf(main.getTitle()));
		}
		// Unlike the rows above, the hardware row opens a dialog rather than a sub screen.
		Screens.click(main, R.id.hardware);
		assertEquals("产品序列号", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void signInAddsTheDaysPointsAndShowsTheReward() {
		final Activity main = openBound();
		// Sign-in is worth 5 points here: 70 before and 75 after, with the streak going from 0 to
		// 1 day.
		assertTrue(Screens.texts(main).containsAll(List.of("未签到", "连续0天", "我的积分(70)")));
		Screens.click(main, R.id.qiandaoFlag);
		// The sign-in request runs off the main thread, so the label only changes after waitFor
		// has idled the looper.
		Screens.waitFor(() -> Screens.texts(main).contains("已签到"));
		assertTrue(Screens.texts(main).containsAll(List.of("连续1天", "我的积分(75)")));
		// follow starts the activity that the sign-in asked for, which must be the reward screen
		// showing the task and its points.
		Activity reward = Screens.follow(main);
		assertTrue(reward instanceof MedalAnimation);
		assertEquals(List.of("每日签到", "增加5积分"), Screens.texts(reward));
	}

	@Test
	public void rewardScreenClosesItselfAndItsTimerEnds() {
		// A set trimId earns the 爱车达人 medal, so opening the centre starts a reward screen.
		demo.mData.put("trimId", "1001");
		Activity reward = Screens.follow(openPersonal());
		// The reward screen must finish on its own, and afterwards no thread may have
		// MedalAnimation$MyThread on its stack; each wait polls up to 1200 times with 25 ms
		// sleeps, about 30 s.
		Screens.waitFor(reward::isFinishing);
		Screens.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> List.of(t.getStackTrace()).toString().contains("MedalAnimation$MyThread")));
	}

	@Test
	public void signInCountsOnceADay() {
		final Activity main = openBound();
		Screens.click(main, R.id.qiandaoFlag);
		Screens.waitFor(() -> Screens.texts(main).contains("已签到"));
		// This drains the reward start left by the first sign-in, so the later assertNull sees
		// only what the second tap started.
		shadowOf(main).getNextStartedActivity();
		// With the call count taken first, the wait ends once the second tap has reached the
		// backend, whatever it answered.
		int calls = backend.mCalls.size();
		Screens.click(main, R.id.qiandaoFlag);
		Screens.waitFor(() -> backend.mCalls.size() > calls);
		// The extra idle lets the reply's handling run before the test checks that nothing was
		// started.
		Screens.idle(500);
		assertNull(shadowOf(main).getNextStartedActivity());
		assertTrue(Screens.texts(main).containsAll(List.of("连续1天", "我的积分(75)")));
		// Had the repeated sign-in been recorded, this history would hold more than three entries.
		assertEquals(3, PersonalMethods.list(demo, "jifenHistory").size());
	}

	@Test
	public void medalsShowThoseHeldAndThoseToEarn() {
		demo.mData.put("trimId", "1001");
		final Activity main = openPersonal();
		// The medal reward is shown as soon as the centre opens, before the medal screen is
		// visited.
		assertEquals(List.of("获得徽章爱车达人", "增加20积分"), Screens.texts(Screens.follow(main)));
		Screens.click(main, R.id.huizhang);
		Screens.waitFor(() -> Screens.texts(main).contains("推荐达人"));
		List<String> texts = Screens.texts(main);
		// Held and unearned medals are listed together, each with its condition and reward; only
		// 爱车达人 is held.
		assertTrue(texts.toString(), texts.containsAll(List.of("您已获得1徽章", "坚持不懈", "连续签到7天", "获得50积分",
				"爱车达人", "完成车辆设置", "获得20积分")));
	}

	@Test
	public void anAnswerWithoutAnEventOpensNoRewardScreen() {
		// This replaces the state answer with one that has no event field, so opening the centre
		// must start no activity.
		backend.add("mobile.query_user_state", (user, p) -> {
			Map<String, Object> answer = new HashMap<String, Object>();
			answer.put("coin", "7");
			answer.put("huizhang", "0");
			answer.put("qiandaoFlag", 0);
			answer.put("qiandaoDays", "0");
			return answer;
		});
		// The coin must match the answer's 7, or openPersonal's wait for 我的积分(7) would time out.
		demo.mData.put("coin", 7);
		Activity main = openPersonal();
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void pointsMallShowsTheOffersWithPicturesAndOpensTheirPages() throws Exception {
		final Activity main = Screens.login(AccountMethods.DEMO_MOBILE, AccountMethods.DEMO_PASSWORD);
		Screens.click(main, MENU_SERVICE);
		Screens.waitFor(() -> Screens.texts(main).contains("洗车券"));
		assertTrue(Screens.texts(main).containsAll(List.of("普洗一次，合作门店通用", "100", "车载香薰")));
		final ListView list = (ListView) main.findViewById(R.id.list);
		// Thumbnails load in the background, so the test waits for a drawable, and its intrinsic
		// width of 120 shows that the picture was decoded.
		Screens.waitFor(() -> ((ImageView) list.getChildAt(0).findViewById(R.id.thumb)).getDrawable() != null);
		assertEquals(120, ((ImageView) list.getChildAt(0).findViewById(R.id.thumb)).getDrawable().getIntrinsicWidth());
		list.performItemClick(list.getChildAt(0), 0, 0);
		Screens.idle(500);
		assertEquals("活动详情", String.valueOf(main.getTitle()));
		WebView web = (WebView) main.findViewById(R.id.myWebView);
		String url = shadowOf(web).getLastLoadedUrl();
		// The page URL is Backend.HOST plus the offer's index, and the load must carry an
		// Authorization header.
		assertEquals(Backend.HOST + "/mall/0.html", url);
		assertTrue(shadowOf(web).getLastAdditionalHttpHeaders().containsKey("Authorization"));
		// The page is fetched again over a real connection to check what the backend serves at
		// that URL.
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("兑换需100积分"));
		}
	}

	@Test
	public void taskRecommenderChangesTheListAndThePoints() {
		// The friend is the account whose mobile is entered as recommender, so both accounts get
		// points.
		User friend = backend.newUser("13900000001", "secret");
		final Activity main = openTasks();
		assertEquals("未完成", rowText(main, "填写推荐人", R.id.jifenTarget));
		tapRow(main, "填写推荐人");
		enterInDialog("13900000001");
		Screens.waitFor(() -> "已完成".equals(rowText(main, "填写推荐人", R.id.jifenTarget)));
		assertEquals(List.of("填写推荐人", "增加20积分"), Screens.texts(Screens.follow(main)));
		// Filling in a recommender gives 20 points to this user and 30 to the recommender.
		assertEquals(20, demo.mData.get("coin"));
		assertEquals(30, friend.mData.get("coin"));
	}

	@Test
	public void recommenderAccountIsRefusedWhenEmptyOrUnknown() {
		final Activity main = openTasks();
		tapRow(main, "填写推荐人");
		int calls = backend.mCalls.size();
		// Empty input must be refused on the device, with no backend call and a 输入为空 dialog.
		enterInDialog("");
		assertEquals(calls, backend.mCalls.size());
		assertEquals("输入为空", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		tapRow(main, "填写推荐人");
		// An unknown mobile does reach the backend, which refuses it; the row stays 未完成 and no
		// tuijian key is stored.
		enterInDialog("13911112222");
		Screens.waitFor(() -> "推荐人账号不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("未完成", rowText(main, "填写推荐人", R.id.jifenTarget));
		assertFalse(demo.mData.containsKey("tuijian"));
	}

	@Test
	public void signInTaskChangesTheListAndThePoints() {
		final Activity main = openTasks();
		tapRow(main, "每日签到");
		Screens.waitFor(() -> "已完成".equals(rowText(main, "每日签到", R.id.jifenTarget)));
		assertEquals(List.of("每日签到", "增加5积分"), Screens.texts(Screens.follow(main)));
		assertEquals(5, demo.mData.get("coin"));
	}

	@Test
	public void pointsHistoryIsPagedNewestFirst() {
		// The loop adds 24 sign-ins of 5 points, and the spend of -100 below is the newest of the
		// 25 entries.
		for (int i = 1; i <= 24; i++) {
			PersonalMethods.addPoints(demo, "每日签到" + i, 5);
		}
		PersonalMethods.addPoints(demo, "兑换洗车券", -100);
		final Activity main = openTasks();
		tapRow(main, "我的积分消费记录");
		final ListView list = (ListView) main.findViewById(R.id.xListView);
		// The counts 22 and 27 are what the ListView reports, which includes any header or footer
		// views the screen adds.
		Screens.waitFor(() -> list.getCount() == 22);
		assertTrue(Screens.texts(main).containsAll(List.of("兑换洗车券", "-100", "每日签到24", "+5")));
		// Scrolling near the end lays out the 查看更多 footer so that find can reach it.
		list.setSelection(list.getCount() - 2);
		Screens.idle(500);
		Screens.find(list, "查看更多").performClick();
		Screens.waitFor(() -> list.getCount() == 27);
	}

	@Test
	public void couponsListEachKindAndALotteryTicketOpensItsResult() {
		// Dates relative to today sort the coupons: a finish date in the future means unused, a
		// usedDate means used, and yesterday means expired.
		String today = LocalDate.now().toString();
		coupon("洗车券", "Q001", LocalDate.now().plusDays(5).toString(), null);
		coupon("保养工时8折券", "Q002", today, today);
		coupon("镀晶券", "Q003", LocalDate.now().minusDays(1).toString(), null);
		Map<String, Object> ticket = new HashMap<String, Object>();
		ticket.put("title", "加油卡抽奖");
		ticket.put("serial", "C001");
		ticket.put("state", "待开奖");
		PersonalMethods.list(demo, "choujiangquan").add(ticket);
		final Activity main = openPersonal();
		((CommonSubFragment) screen(main)).addToBackStack(FragmentJifenquan.newInstance("积分券"));
		Screens.waitFor(() -> Screens.texts(main).contains("洗车券"));
		// The unused tab expects the text 5 next to the serial and the expiry date, and must not
		// show the expired coupon.
		assertTrue(Screens.texts(main).containsAll(List.of("5", "Q001", LocalDate.now().plusDays(5) + "过期")));
		assertFalse(Screens.texts(main).contains("镀晶券"));
		Screens.click(main, R.id.used);
		Screens.waitFor(() -> Screens.texts(main).contains(today + "已使用"));
		Screens.click(main, R.id.outdate);
		Screens.waitFor(() -> Screens.texts(main).contains("镀晶券"));
		Screens.click(main, R.id.choujiangdan);
		Screens.waitFor(() -> Screens.texts(main).contains("待开奖"));
		ListView list = (ListView) main.findViewById(R.id.ListView);
		// Tapping the ticket opens a result page whose URL is built from its serial C001.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Screens.idle(500);
		assertEquals("抽奖结果", String.valueOf(main.getTitle()));
		assertEquals(Backend.HOST + "/choujiang/C001.html", shadowOf((WebView) main.findViewById(R.id.myWebView)).getLastLoadedUrl());
	}

	/**
	 * usedDate is added only when given, so unused coupons lack the key entirely.
	 */
	private void coupon(String title, String serial, String finish, String used) {
		Map<String, Object> coupon = new HashMap<String, Object>();
		coupon.put("title", title);
		coupon.put("serial", serial);
		coupon.put("finishDate", finish);
		if (used != null) {
			coupon.put("usedDate", used);
		}
		PersonalMethods.list(demo, "jifenquan").add(coupon);
	}

	/**
	 * The wait needs both the state query and the points text, defaulting coin to 0, because the
	 * header is drawn before the answer arrives.
	 */
	private Activity openPersonal() {
		final Activity main = Screens.login(AccountMethods.DEMO_MOBILE, AccountMethods.DEMO_PASSWORD);
		Screens.click(main, MENU_PERSIONAL);
		Screens.waitFor(() -> backend.mCalls.contains("mobile.query_user_state")
				&& Screens.texts(main).contains("我的积分(" + demo.mData.getOrDefault("coin", 0) + ")"));
		return main;
	}

	/** The personal centre of a user with a bound serial, after the reward for binding it. */
	private Activity openBound() {
		// Binding a serial earns the 产品用户 medal; follow consumes that reward start so later checks
		// see only new starts.
		demo.mData.put("SN", "RV000001");
		Activity main = openPersonal();
		assertEquals(List.of("获得徽章产品用户", "增加20积分"), Screens.texts(Screens.follow(main)));
		return main;
	}

	private Activity openTasks() {
		final Activity main = openPersonal();
		Screens.click(main, R.id.jifenquan);
		Screens.waitFor(() -> Screens.texts(main).contains("每日签到"));
		return main;
	}

	/** The screen shown in the current tab. */
	private static Fragment screen(Activity main) {
		// Screens are nested: the tab fragment sits in fragmentcontent, and the visible screen
		// sits in its child manager at subfragmentcontent.
		Fragment tab = ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.fragmentcontent);
		return tab.getChildFragmentManager().findFragmentById(R.id.subfragmentcontent);
	}

	private static void back(Activity main) {
		// Back goes to the activity's onKeyDown so that the app's own handling pops the sub
		// screen; the 500 ms idle lets the change finish.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Screens.idle(500);
	}

	/** The row of the task list that shows title, scrolled into sight. */
	private static View row(Activity main, String title) {
		// getView(i, null, list) builds a fresh view per position, so rows off screen can be
		// searched too; setSelection then lays the row out, and the child index is offset by the
		// first visible position, so position 9 with 7 first visible is child 2.
		ListView list = (ListView) main.findViewById(R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			if (Screens.find(list.getAdapter().getView(i, null, list), title) != null) {
				list.setSelection(i);
				Screens.idle(100);
				return list.getChildAt(i - list.getFirstVisiblePosition());
			}
		}
		throw new AssertionError("no row " + title);
	}

	private static String rowText(Activity main, String title, int id) {
		return String.valueOf(((TextView) row(main, title).findViewById(id)).getText());
	}

	private static void tapRow(Activity main, String title) {
		ListView list = (ListView) main.findViewById(R.id.list);
		View row = row(main, title);
		// performItemClick needs the adapter position, taken from the live row view.
		list.performItemClick(row, list.getPositionForView(row), 0);
		Screens.idle(0);
	}

	private static void enterInDialog(String text) {
		// The latest dialog is the one the tapped row opened, and its positive button submits the
		// text.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) dialog.findViewById(R.id.textedit)).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle(0);
	}
}
