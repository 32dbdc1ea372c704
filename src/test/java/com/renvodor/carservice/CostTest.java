/*
 * Covers the cost, chart, ranking, report, inbox, web-page and share screens, opening each from a
 * car-centre row and reading back what the backend stores. Data is seeded either straight into a
 * user's data map (`cost`) or through the backend's own XML-RPC methods (`upload`, `register`).
 * Screen reading rests on `views`, which walks only visible views; `find`, `tap` and `row` are
 * built on it. The list helpers assume the screen's list has id `xListView` and count rows without
 * its header and footer. `setUp` aligns Robolectric's clock with the JVM's and clears static state
 * kept between screens.
 */
package com.renvodor.carservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.xmlrpc.android.XMLRPCClient;

import com.renvodor.carservice.ui.history.FragmentHistoryChart;
import com.renvodor.entity.AppUser;
import com.renvodor.adapter.ChartPagerAdapter;
import com.renvodor.standin.AccountMethods;
import com.renvodor.standin.Backend;
import com.renvodor.standin.Backend.User;
import com.renvodor.standin.CostMethods;
import com.renvodor.widget.CharViewPager;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

/** Car costs, history charts, ranking, reports, message centre, web pages and share (issue 7). */
@RunWith(RobolectricTestRunner.class)
public class CostTest {

	/**
	 * 24 × 3600 × 1000 = 86 400 000 ms.
	 */
	private static final long DAY = 24 * 3600 * 1000L;
	/**
	 * The current year, fixed when the class loads; cost dates built from it fall in this year on
	 * the screens.
	 */
	private static final String YEAR = new SimpleDateFormat("yyyy").format(new java.util.Date());

	private Backend mBackend;
	private User mDemo;

	@Before
	public void setUp() throws Exception {
		mBackend = Backend.start();
		mBackend.reset();
		// Seeding this user's data map changes what the app reads after login.
		mDemo = mBackend.findUser(AccountMethods.DEMO_MOBILE);
		// Robolectric's clock starts in 1970; the app takes "now" from it (android.text.format.Time)
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		// the chart keeps the last month report in a static field across screens
		java.lang.reflect.Field report = FragmentHistoryChart.class.getDeclaredField("mMonthReport");
		report.setAccessible(true);
		report.set(null, null);
		// The last share request is cleared, so each share test reads only the one it sends.
		WXAPIFactory.sLastReq = null;
	}

	@Test
	public void yearCostsShowEachKindsAmountAndShareOfThisYear() throws Exception {
		cost(mDemo, "wash", YEAR + "-01-05", 100.0);
		cost(mDemo, "wash", YEAR + "-01-20", 50.0);
		cost(mDemo, "maintain", YEAR + "-01-10", 400.0);
		cost(mDemo, "insurance", (Integer.parseInt(YEAR) - 1) + "-06-01", 3000.0);
		// A trip of 10 L, 2 of them idling, feeds the year's fuel rows.
		upload(mDemo, trip(System.currentTimeMillis() - 60000, 1800, 100, 10, 2));
		Activity main = login();
		open(main, R.id.cost_stat, "150￥");
		// 150 + 400 + fuel 10 L at 7.5 (idle 2 L = 15, driving 8 L = 60) = 625; last year's insurance is left out
		assertEquals("24.0%", row(main, "洗车").get(2));
		assertEquals("64.0%", row(main, "保养").get(2));
		assertEquals("15￥", row(main, "怠速油费").get(1));
		assertEquals("9.6%", row(main, "行驶油费").get(2));
		assertEquals("0￥", row(main, "车险").get(1));
	}

	@Test
	public void yearWithoutCostsShowsNoShares() {
		Activity main = login();
		// the screen's query is answered at once, so what it shows is the answer's
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Screens.click(main, R.id.cost_stat);
		assertEquals("0￥", row(main, "洗车").get(1));
		assertEquals("0.0%", row(main, "洗车").get(2));
	}

	@Test
	public void addCostWithPickedKindAndDateThenYearAndListShowIt() {
		Activity main = login();
		open(main, R.id.cost_stat, "0￥");
		// On the year screen, menu item 0 opens the add form; on the form it saves.
		menu(main, 0);
		assertEquals("添加花费", main.getTitle());
		Screens.click(main, R.id.costType);
		Dialog type = dialog(main, "type");
		type.findViewById(R.id.park).performClick();
		ok(type);
		assertEquals("停车", text(main, R.id.costTypeValue));
		Screens.click(main, R.id.costDate);
		Dialog date = dialog(main, "date");
		((DatePicker) date.findViewById(R.id.datepicker)).updateDate(Integer.parseInt(YEAR), Calendar.JANUARY, 2);
		ok(date);
		assertEquals(YEAR + "-01-02", text(main, R.id.costDateValue));
		// Saving without an amount is refused with a toast, and nothing is stored.
		menu(main, 0);
		assertEquals("请填写花费金额", ShadowToast.getTextOfLatestToast());
		assertTrue(costs(mDemo).isEmpty());
		Screens.type(main, R.id.costMoneyValue, "35.5");
		menu(main, 0);
		// The year's row shows 35.5 rounded to 36, while the kind's list shows 35.5 and the date
		// in the long form.
		Screens.waitFor(() -> "年度花费".equals(String.valueOf(main.getTitle())) && row(main, "停车").contains("36￥"));
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		tap(main, "停车");
		Screens.waitFor(() -> Screens.texts(main).contains("35.5￥"));
		assertTrue(Screens.texts(main).contains(YEAR + "年1月2日"));
	}

	@Test
	public void editAndDeleteACostFromItsKindsList() {
		cost(mDemo, "traffic", YEAR + "-01-03", 20.0);
		cost(mDemo, "traffic", YEAR + "-01-04", 45.0);
		// A record from last year, kept out of this year's 65 (20 + 45) and out of the list.
		cost(mDemo, "traffic", (Integer.parseInt(YEAR) - 1) + "-12-30", 70.0);
		Activity main = login();
		open(main, R.id.cost_stat, "65￥");
		tap(main, "过路费");
		Screens.waitFor(() -> Screens.texts(main).contains("45￥"));
		assertEquals("过路费历史记录", main.getTitle());
		// the list holds this year's records, as the year's figures do
		assertFalse(Screens.texts(main).contains("70￥"));
		tap(main, "45￥");
		assertEquals("编辑花费", main.getTitle());
		Screens.type(main, R.id.costMoneyValue, "50");
		menu(main, 0);
		Screens.waitFor(() -> Screens.texts(main).contains("50￥"));
		// Index 1 is the 45 record, now 50.0; after 20 is deleted, 50 and last year's 70 remain,
		// so the size is 2.
		assertEquals(50.0, costs(mDemo).get(1).get("amount"));
		tap(main, "20￥");
		Screens.click(main, R.id.deleteButton);
		Screens.waitFor(() -> !Screens.texts(main).contains("20￥") && Screens.texts(main).contains("50￥"));
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(2, costs(mDemo).size());
	}

	@Test
	public void costListPagesByLoadingMoreAndStartsOverOnPull() {
		for (int i = 1; i <= 12; i++) {
			// Twelve washes of 11 to 22 on February 1st to 12th: 12 × 10 + 78 = 198 for the year.
			cost(mDemo, "wash", String.format("%s-02-%02d", YEAR, i), 10.0 + i);
		}
		Activity main = login();
		open(main, R.id.cost_stat, "198￥");
		tap(main, "洗车");
		// newest first, ten a page
		Screens.waitFor(() -> Screens.texts(main).contains("22￥"));
		// The first page holds 22 down to 13, so 12 and 11 appear only on the second.
		assertFalse(Screens.texts(main).contains("12￥"));
		more(main);
		Screens.waitFor(() -> rows(main) == 12);
		scroll(main, -1);
		assertTrue(Screens.texts(main).contains("12￥"));
		// A second load finds nothing more: the button text returns and the count stays at 12.
		more(main);
		Screens.waitFor(() -> Screens.texts(main).contains("查看更多"));
		assertEquals(12, rows(main));
		// A new newest record added straight on the backend; the pull reloads from the first page,
		// showing 99 and ten rows again.
		cost(mDemo, "wash", YEAR + "-02-28", 99.0);
		scroll(main, 0);
		pull(main);
		Screens.waitFor(() -> Screens.texts(main).contains("99￥"));
		assertEquals(10, rows(main));
	}

	@Test
	public void mileageChartShowsTheMonthAndADaysTrips() {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		long midnight = today.getTimeInMillis();
		// Two trips today, 12 km in 1800 s and 18 km in 900 s, with 1.2 L and 1.5 L: 30 km for the
		// day.
		upload(mDemo, trip(midnight + 3600000, 1800, 12, 1.2, 0.2), trip(midnight + 7200000, 900, 18, 1.5, 0.1));
		Activity main = login();
		open(main, R.id.mileage_stat, "30.0");
		assertEquals("里程统计", main.getTitle());
		// the day's point as the chart reports a touch on it
		CharViewPager pager = (CharViewPager) main.findViewById(R.id.pager_view);
		((ChartPagerAdapter) pager.getAdapter()).onChartFocused(new float[] { today.get(Calendar.DAY_OF_MONTH), 30 });
		assertEquals("30.0 KM", text(main, R.id.day_detail));
		Screens.click(main, R.id.day_layout);
		Screens.waitFor(() -> Screens.texts(main).contains("行驶里程: 12.00KM"));
		// Day totals: 30 km, and 2.7 L × 7.5 = 20.25 in cost; the first trip's 12 km in half an
		// hour gives 24 km/h.
		assertEquals("30.00", text(main, R.id.mileage));
		assertEquals("20.25", text(main, R.id.cost));
		assertTrue(Screens.texts(main).contains("平均车速: 24.00KM/H"));
	}

	@Test
	public void rankingRanksOwnersOfTheCityOrAll() throws Exception {
		long now = System.currentTimeMillis();
		User beijing = register("13900000001", "北京");
		User shanghai = register("13900000002", "上海");
		mDemo.mProfile.put("city", Backend.b64("北京"));
		// One trip each: Beijing 50 km on 4 L, Shanghai 100 km on 12 L, demo 30 km on 3 L.
		upload(beijing, trip(now - 60000, 3600, 50, 4, 0));
		upload(shanghai, trip(now - 60000, 3600, 100, 12, 0));
		upload(mDemo, trip(now - 60000, 3600, 30, 3, 0));
		Activity main = login();
		open(main, R.id.mileage_stat, "30.0");
		menu(main, 1);
		Screens.click(main, R.id.rangeCity);
		Screens.waitFor(() -> "共2位车友".equals(text(main, R.id.totalUser)));
		// In the city only the demo and Beijing count, and 50 > 30 puts the demo second; across
		// all, Shanghai's 100 puts it third.
		assertEquals("2", text(main, R.id.myIndex));
		assertEquals("30.00km", text(main, R.id.myScore));
		Screens.click(main, R.id.rangeAll);
		Screens.waitFor(() -> "共3位车友".equals(text(main, R.id.totalUser)));
		assertEquals("3", text(main, R.id.myIndex));
		// fuel: the fewest litres per 100 km come first (demo 10, Beijing 8, Shanghai 12)
		Screens.click(main, R.id.gallon);
		Screens.waitFor(() -> "10.00L".equals(text(main, R.id.myScore)));
		assertEquals("2", text(main, R.id.myIndex));
		// Row `"1"` is the first-ranked line; its fourth text is Beijing's 8.00L.
		assertEquals("8.00L", row(main, "1").get(3));
	}

	@Test
	public void reportsListEndedWeeksAndOpenTheirPage() throws Exception {
		long now = System.currentTimeMillis();
		// The trips 15 and 30 days ago lie in ended weeks; the trip a minute ago falls in the
		// current one.
		upload(mDemo, trip(now - 15 * DAY, 3600, 40, 4, 0), trip(now - 30 * DAY, 3600, 25, 2, 0), trip(now - 60000, 600, 5, 1, 0));
		Activity main = login();
		open(main, R.id.monthreview, "40.0");
		assertEquals("周期报告", main.getTitle());
		// this week has not ended: two reports, newest first
		assertEquals(2, rows(main));
		// The texts at 1 and 3 are the period's bounds, which make up the opened page's title.
		List<String> first = row(main, "1");
		tap(main, "40.0");
		assertEquals(first.get(1) + "至" + first.get(3) + "简报", main.getTitle());
		String url = web(main).getLastLoadedUrl();
		// The report is unread until its page is fetched; `get` loads the URL as the web view
		// would, after which the backend has it marked read.
		assertEquals("0", CostMethods.reviews(mDemo).get(0).get("isread"));
		assertTrue(get(url).contains("行驶里程：40.0 KM"));
		assertEquals("1", CostMethods.reviews(mDemo).get(0).get("isread"));
	}

	@Test
	public void tappingTheReportsHeaderWhileItRefreshesOpensNothing() {
		upload(mDemo, trip(System.currentTimeMillis() - 15 * DAY, 3600, 40, 4, 0));
		Activity main = login();
		open(main, R.id.monthreview, "40.0");
		// The pull puts the loading text in the header row, which is tapped while it shows.
		pull(main);
		// the library's header is a row of the list, so a tap on it reaches the screen as row 0
		tap(main, "正在加载...");
		assertEquals("周期报告", main.getTitle());
		Screens.waitFor(() -> Screens.texts(main).contains("下拉刷新"));
		// After the refresh, the one ended week's report is the only row.
		assertEquals(1, rows(main));
	}

	@Test
	public void inboxPagesServerMessagesAndOpensOneWithTheToken() throws Exception {
		for (int i = 1; i <= 11; i++) {
			// Eleven messages plus a welcome one: ten rows on the first page, twelve after the
			// second loads.
			CostMethods.postMessage(mBackend, "通知" + i, "内容" + i);
		}
		Activity main = login();
		open(main, R.id.inbox, "通知11");
		assertEquals(10, rows(main));
		more(main);
		Screens.waitFor(() -> rows(main) == 12);
		scroll(main, -1);
		assertTrue(Screens.texts(main).contains("欢迎使用爱车管家"));
		scroll(main, 0);
		tap(main, "通知11");
		assertEquals("通知11", main.getTitle());
		String url = web(main).getLastLoadedUrl();
		// The page request carries the user's access token as its Authorization header.
		assertEquals(AppUser.mAccessToken, web(main).getLastAdditionalHttpHeaders().get("Authorization"));
		assertTrue(get(url).contains("内容11"));
	}

	@Test
	public void telLinkInAPageAsksBeforeCalling() {
		Activity main = login();
		open(main, R.id.inbox, "欢迎使用爱车管家");
		tap(main, "欢迎使用爱车管家");
		// the page's link, as the web view hands it to the screen
		web(main).getWebViewClient().shouldOverrideUrlLoading((WebView) main.findViewById(R.id.myWebView), "tel:4008001234");
		Screens.idle(0);
		Dialog ask = dialog(main, "alert");
		// Nothing is started until the dialog is confirmed; then comes an `ACTION_CALL` intent for
		// the same tel: URI.
		assertTrue(texts(ask.getWindow().getDecorView()).contains("确定拨打电话:4008001234"));
		assertEquals(null, shadowOf(main).peekNextStartedActivity());
		ok(ask);
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4008001234", call.getDataString());
	}

	@Test
	public void shareSendsScreenshotToAChatAndPageLinkToTheTimeline() {
		Activity main = login();
		// On the main screen the share sends a screenshot as an image to a chat session; on a
		// page, the timeline share sends the page's URL.
		menu(main, 0);
		dialog(main, "share").findViewById(R.id.weixin).performClick();
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.sLastReq;
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		assertTrue(req.message.mediaObject instanceof WXImageObject);
		open(main, R.id.inbox, "欢迎使用爱车管家");
		tap(main, "欢迎使用爱车管家");
		String url = web(main).getLastLoadedUrl();
		menu(main, 0);
		dialog(main, "share").findViewById(R.id.pengyouquan).performClick();
		req = (SendMessageToWX.Req) WXAPIFactory.sLastReq;
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		assertEquals(url, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
	}

	// ---- helpers

	private static Activity login() {
		return Screens.login(AccountMethods.DEMO_MOBILE, AccountMethods.DEMO_PASSWORD);
	}

	/** Presses the dialog's positive button. */
	private static void ok(Dialog dialog) {
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle(0);
	}

	/** The cost records the stand-in keeps. */
	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> costs(User user) {
		// The list is created on first use in the user's data map, so records added here and by
		// the app share it.
		if (!user.mData.containsKey("costs")) {
			user.mData.put("costs", new ArrayList<Map<String, Object>>());
		}
		return (List<Map<String, Object>>) user.mData.get("costs");
	}

	private static void cost(User user, String type, String date, double amount) {
		Map<String, Object> record = new HashMap<String, Object>();
		// Ids run 1000, 1001, … in the order records are added for this user.
		record.put("id", String.valueOf(1000 + costs(user).size()));
		record.put("type", type);
		record.put("date", date);
		record.put("location", "");
		record.put("amount", amount);
		costs(user).add(record);
	}

	/** One trip in the form OBDService uploads (TripRecord.toString). */
	private static String trip(long start, int seconds, double km, double litres, double idleLitres) {
		// Space-separated fields: the start stamp in seconds twice, duration, km, litres, fixed
		// readings, an empty dtc and the idle litres after `ig=`.
		long stamp = start / 1000;
		return stamp + " " + stamp + " " + seconds + ".0 " + km + " " + litres + " 13.8 90.0 2000.0 60.0 6.0 80.0 60.0 0 0 0 0 0 0 dtc= ig=" + idleLitres;
	}

	/** Stands in for the device: uploads trips as OBDService does. */
	private void upload(User user, String... trips) {
		try {
			// Several trips go in one call joined by `"++"`, sent to the user's own address; any
			// failure fails the test.
			new XMLRPCClient(user.crmAddress()).call("mobile.obd_commit_trip", String.join("++", trips));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Registers another owner through the cloud's own methods. */
	@SuppressWarnings("unchecked")
	private User register(String mobile, String city) throws Exception {
		XMLRPCClient cloud = new XMLRPCClient(Backend.HOST + "/xmlrpc");
		// The SMS call's answer holds the `authCode` that registration needs.
		Map<String, Object> sms = (Map<String, Object>) cloud.call("mobile.request_sms_auth", mobile, "");
		cloud.call("mobile.register_by_mobile", mobile, "secret", sms.get("authCode"), "");
		User user = mBackend.findUser(mobile);
		user.mProfile.put("city", Backend.b64(city));
		return user;
	}

	/** The page at url, as the web view would load it. */
	private static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// The whole page is read and decoded as UTF-8, and try-with-resources closes the
			// stream.
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	private static ShadowWebView web(Activity activity) {
		return shadowOf((WebView) activity.findViewById(R.id.myWebView));
	}

	/** Taps a car-centre row and waits for the screen it opens to show text. */
	private static void open(Activity main, int row, String text) {
		Screens.click(main, row);
		Screens.waitFor(() -> Screens.texts(main).contains(text));
	}

	private static Dialog dialog(Activity main, String tag) {
		// The dialog fragments belong to the child manager of the fragment in `fragmentcontent`;
		// idling first commits pending shows, and a missing tag makes `getDialog` throw
		// `NullPointerException`.
		Fragment tab = ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.fragmentcontent);
		Screens.idle(0);
		return ((DialogFragment) tab.getChildFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The shown views under view that test accepts, in layout order. */
	private static List<View> views(View view, Predicate<View> test) {
		List<View> out = new ArrayList<View>();
		// A view that is not VISIBLE is skipped together with its whole subtree, so hidden rows
		// and gone layouts never match.
		if (view.getVisibility() == View.VISIBLE) {
			if (test.test(view)) {
				out.add(view);
			}
			for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
				out.addAll(views(((ViewGroup) view).getChildAt(i), test));
			}
		}
		return out;
	}

	private static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		// Only text views that hold some text count.
		for (View shown : views(view, v -> v instanceof TextView && ((TextView) v).length() > 0)) {
			out.add(((TextView) shown).getText().toString());
		}
		return out;
	}

	private static View find(Activity activity, String text) {
		// The first match in layout order; no match makes `get(0)` throw.
		return views(activity.getWindow().getDecorView(), v -> v instanceof TextView && text.equals(((TextView) v).getText().toString())).get(0);
	}

	/** Taps the view that shows text: its list row, or the nearest clickable view holding it. */
	private static void tap(Activity activity, String text) {
		View view = find(activity, text);
		// Climbs until the view is a direct child of a `ListView` or has its own click listener.
		while (!(view.getParent() instanceof ListView) && !view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		if (view.getParent() instanceof ListView) {
			ListView list = (ListView) view.getParent();
			// A list row goes through `performItemClick` with its adapter position, which counts
			// header rows too, so a header tap arrives as row 0.
			list.performItemClick(view, list.getPositionForView(view), 0);
		} else {
			view.performClick();
		}
		Screens.idle(0);
	}

	/** The texts of the list row, else of the layout line, that shows text. */
	private static List<String> row(Activity activity, String text) {
		View line = find(activity, text);
		// Climbs to the direct child of the `ListView` that holds the text; with no list the climb
		// reaches the root, and the texts of the matched view's parent are taken instead.
		while (line.getParent() instanceof View && !(line.getParent() instanceof ListView)) {
			line = (View) line.getParent();
		}
		return texts(line.getParent() instanceof ListView ? line : (View) find(activity, text).getParent());
	}

	/** The data rows of the screen's list. */
	private static int rows(Activity activity) {
		ListView list = (ListView) activity.findViewById(R.id.xListView);
		// The adapter count includes the list's header and footer views, so these are subtracted
		// to leave data rows.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Scrolls the screen's list to its top (0) or its end (-1). */
	private static void scroll(Activity activity, int end) {
		// Twenty scrolls of 200 px, 4000 px in all: down for -1, up otherwise.
		for (int i = 0; i < 20; i++) {
			((ListView) activity.findViewById(R.id.xListView)).scrollListBy(end < 0 ? 200 : -200);
		}
		Screens.idle(100);
	}

	/** Scrolls the list to its end and taps "查看更多" there. */
	private static void more(Activity activity) {
		scroll(activity, -1);
		tap(activity, "查看更多");
	}

	/** Pulls the list down past its header and lets go; the header shows the refresh until its answer is taken in. */
	private static void pull(Activity activity) {
		View list = activity.findViewById(R.id.xListView);
		long t = SystemClock.uptimeMillis();
		// All events share one time; the finger goes down at y 10, moves from 40 to 400 in steps
		// of 30 and lifts at 400.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 40; y <= 400; y += 30) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
	}

	/** Taps the index-th item of the action bar's menu. */
	private static void menu(Activity activity, int index) {
		// Menu items are found among visible views by the simple class name `ActionMenuItemView`.
		views(activity.getWindow().getDecorView(), v -> v.getClass().getSimpleName().equals("ActionMenuItemView")).get(index).performClick();
		Screens.idle(0);
	}
}
