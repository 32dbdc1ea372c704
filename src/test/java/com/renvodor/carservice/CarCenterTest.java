/*
 * Exercises the car-centre screens end to end. Each test seeds a backend user's profile and data
 * map, logs in through `Screens`, then taps rows, types and reads text views while the app queries
 * the backend. Helpers build trip and violation records in the string-keyed form the backend
 * stores, and `add` appends them to a per-user list created on first use. `login` waits until the
 * application's `mCarState` object has been replaced and the main screen shows text, so dashboard
 * assertions don't race the first load. Push tests call `GexinMsgReceiver` directly.
 */
package com.renvodor.carservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.renvodor.RenvodorApplication;
import com.renvodor.obd.OBDService;
import com.renvodor.push.GexinMsgReceiver;
import com.renvodor.standin.AccountMethods;
import com.renvodor.standin.Backend;
import com.renvodor.standin.Backend.User;

/** The car centre: dashboard, mileage, maintenance plan, diagnosis, violations and reminders. */
@RunWith(RobolectricTestRunner.class)
public class CarCenterTest {

	/**
	 * Milliseconds in a day, for dating trips and mileage readings.
	 */
	private static final long DAY = 86400000L;

	private Backend backend;

	@Before
	public void setUp() throws ReflectiveOperationException {
		backend = Backend.start();
		backend.reset();
		// The support library keeps one LocalBroadcastManager per process: drop the one that still holds the
		// push receivers of the screens of earlier tests, or they take this test's push messages first.
		java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** A user who is not the demo account (the app blocks the demo's commits), with the demo's profile. */
	private User driver() {
		User user = backend.newUser("13900000001", "secret");
		// Copying the demo's profile gives the new user the same settings, while its data map
		// starts with only what the test puts there.
		user.mProfile.putAll(backend.findUser(AccountMethods.DEMO_MOBILE).mProfile);
		return user;
	}

	private static Map<String, Object> trip(long millis, double distance, double ect, double voltage, String dtc) {
		Map<String, Object> trip = new HashMap<String, Object>();
		// The trip stamp is in seconds and every field is a string; fuel is a tenth of the
		// distance, so 30 km gives 3.0.
		trip.put("tripStamp", String.valueOf(millis / 1000));
		trip.put("distance", String.valueOf(distance));
		trip.put("gallon", String.valueOf(distance / 10));
		trip.put("avgECT", String.valueOf(ect));
		trip.put("avgVoltage", String.valueOf(voltage));
		trip.put("dtc", dtc);
		return trip;
	}

	private static void add(User user, String key, Map<String, Object> record) {
		// The list is created on first use, so a record can be added under a key the user never
		// had.
		if (!user.mData.containsKey(key)) {
			user.mData.put(key, new ArrayList<Map<String, Object>>());
		}
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> list = (List<Map<String, Object>>) user.mData.get(key);
		list.add(record);
	}

	private static Map<String, Object> violation(String time, String address) {
		Map<String, Object> record = new HashMap<String, Object>();
		record.put("time", time);
		record.put("address", address);
		// Every violation carries the same action, a fine of 200 and 3 points, which
		// `violationsAndTheirDetail` reads back.
		record.put("action", "违反禁令标志指示");
		record.put("money", "200");
		record.put("mark", "3");
		return record;
	}

	/** Logs in and waits for the dashboard's car state. */
	private Activity login(User user) {
		// The car state from before login is kept so the wait can tell, by reference, when the app
		// has replaced it.
		final Object before = RenvodorApplication.getInstance().mCarState;
		final Activity main = Screens.login(user.mMobile, user.mPassword);
		Screens.waitFor(() -> RenvodorApplication.getInstance().mCarState != before && !Screens.texts(main).isEmpty());
		Screens.idle(500);
		return main;
	}

	private static void waitText(final Activity activity, final String text) {
		Screens.waitFor(() -> Screens.texts(activity).contains(text));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void tapRow(Activity activity, int listId, int position) {
		AbsListView list = (AbsListView) activity.findViewById(listId);
		// Idling first lets the list lay out its rows; `getChildAt` counts only laid-out children,
		// so the position must be on screen.
		Screens.idle(100);
		list.performItemClick(list.getChildAt(position), position, 0);
		Screens.idle(500);
	}

	/** A push message as the Getui SDK hands it to the app. */
	private static void push(String target) {
		Intent intent = new Intent();
		Bundle extras = new Bundle();
		// Action 10001 and a JSON payload in bytes form the message the receiver reads; only
		// `target` varies, naming the screen to open.
		extras.putInt("action", 10001);
		extras.putByteArray("payload", ("{\"title\":\"t\",\"text\":\"x\",\"target\":\"" + target + "\",\"url\":\"\"}").getBytes());
		intent.putExtras(extras);
		// The receiver is called directly with the application as context, not through a
		// broadcast, so it runs at once on the test thread.
		new GexinMsgReceiver().onReceive(RenvodorApplication.getInstance(), intent);
		Screens.idle(500);
	}

	private static DialogFragment dialog(FragmentActivity activity, String tag) {
		// Dialogs are shown from child fragment managers, so each top-level fragment's children
		// are searched for the tag; null entries are skipped, and no match fails the test.
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f != null && f.getChildFragmentManager().findFragmentByTag(tag) != null) {
				return (DialogFragment) f.getChildFragmentManager().findFragmentByTag(tag);
			}
		}
		throw new AssertionError("no dialog " + tag);
	}

	@Test
	public void dashboardShowsTheCarState() {
		User user = driver();
		user.mData.put("SN", "OBD0001");
		user.mData.put("mileage", Double.valueOf(12000));
		user.mData.put("mileageTime", new java.util.Date(System.currentTimeMillis() - 2 * DAY));
		// Two trips after the 12000 reading of two days ago: 12000 + 30 + 20 = 12050 is the
		// expected mileage, and 2950 is 15000 − 12050.
		add(user, "trips", trip(System.currentTimeMillis() - DAY, 30, 90, 13.5, ""));
		// The newer trip supplies the dashboard's temperature 96, voltage 13.9 and the two fault
		// codes counted in the dtc text.
		add(user, "trips", trip(System.currentTimeMillis() - 3600000, 20, 96, 13.9, "P0300,P0420"));
		add(user, "weizhang", violation("2014-03-01 08:00", "长安街"));
		Activity main = login(user);

		waitText(main, "12050");
		assertEquals("您的爱车存在  2  处异常", text(main, R.id.dtc));
		assertEquals("96℃", text(main, R.id.ect_value));
		assertEquals("13.9V", text(main, R.id.voltage_value));
		assertEquals("2950", text(main, R.id.maintain_mileage));
		assertEquals("1", text(main, R.id.weizhang_text));
	}

	@Test
	public void mileageTypedByHandIsCommittedAndShown() {
		User user = driver();
		final Activity main = login(user);
		Screens.click(main, R.id.mileage_layout);
		Screens.type(main, R.id.mileage_value, "23456");
		Screens.click(main, R.id.confirm);

		// Once committed, the screen shows the value, removes the input field, and the backend
		// holds 23456.0.
		Screens.waitFor(() -> "23456".equals(text(main, R.id.mileage)));
		assertNull(main.findViewById(R.id.mileage_value));
		assertEquals(23456.0, ((Number) user.mData.get("mileage")).doubleValue(), 0);
	}

	@Test
	public void emptyMileageIsRefused() {
		User user = driver();
		Activity main = login(user);
		Screens.click(main, R.id.mileage_layout);
		Screens.type(main, R.id.mileage_value, "");
		Screens.click(main, R.id.confirm);

		// The blank value is refused with a toast; the input stays shown and no mileage is stored.
		Screens.waitFor(() -> "请输入当前里程".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(main.findViewById(R.id.mileage_value).isShown());
		assertFalse(user.mData.containsKey("mileage"));
	}

	@Test
	public void maintenancePlanForTheCar() {
		User user = driver();
		// Brand, series and trim give the app a car model whose maintenance plan it shows.
		user.mProfile.put("carBrand", Backend.b64("大众"));
		user.mProfile.put("carSerial", Backend.b64("速腾"));
		user.mProfile.put("carTrim", Backend.b64("1.6L 手动"));
		user.mData.put("mileage", Double.valueOf(12000));
		user.mData.put("mileageTime", new java.util.Date());
		final Activity main = login(user);
		Screens.click(main, R.id.maintain);

		// The car stands before the next step of the plan (15k), whose items the list shows.
		waitText(main, "15000");
		assertEquals("车型标准保养建议", main.getTitle().toString());
		assertTrue(Screens.texts(main).contains("机油滤清器"));
		// With mileage 12000 and the next step at 15000, the next value is 15000 − 12000 = 3000.
		assertEquals("2000", text(main, R.id.last));
		assertEquals("3000", text(main, R.id.next));

		// Back from another section the road is built anew and the car stands at the same place.
		Screens.click(main, 2);
		Screens.click(main, 1);
		waitText(main, "15000");
	}

	@Test
	public void maintainWithoutCarOpensCarSettings() {
		// The demo account is used as a user without a car, so the maintain row leads to car
		// settings instead.
		Activity main = login(backend.findUser(AccountMethods.DEMO_MOBILE));
		Screens.click(main, R.id.maintain);
		assertEquals("车辆设置", main.getTitle().toString());
	}

	@Test
	public void pushTargetsOpenTheirScreens() {
		Activity main = login(backend.findUser(AccountMethods.DEMO_MOBILE));
		// Each target switches the main screen, which the activity title shows right after the
		// push.
		push("weizhang");
		assertEquals("违章查询", main.getTitle().toString());
		push("chewu");
		assertEquals("车务提醒", main.getTitle().toString());
		// The push skips the car check of the maintain row.
		push("maintain");
		assertEquals("车型标准保养建议", main.getTitle().toString());
	}

	@Test
	public void diagnosisExplainsEachFaultCode() {
		User user = driver();
		user.mData.put("SN", "OBD0001");
		// P0300 has a known explanation and P1234 is the second code; the detail shows P0300 first
		// and P1234 after grid cell 8 is tapped, and the backend's `obd_query_dtc` must have been
		// called.
		add(user, "trips", trip(System.currentTimeMillis() - 3600000, 20, 96, 13.9, "P0300,P1234"));
		final Activity main = login(user);
		Screens.click(main, R.id.state);

		Screens.waitFor(() -> text(main, R.id.detail).contains("故障码:P0300"));
		assertTrue(text(main, R.id.detail).contains("检测到随机/多个气缸失火"));
		tapRow(main, R.id.grid, 8);
		assertTrue(text(main, R.id.detail).contains("故障码:P1234"));
		assertTrue(backend.mCalls.contains("mobile.obd_query_dtc"));
	}

	@Test
	public void healthyCarNeedsNoDiagnosisQuery() {
		Activity main = login(backend.findUser(AccountMethods.DEMO_MOBILE));
		// The demo user has no fault codes, so the screen shows its healthy text without calling
		// `obd_query_dtc`.
		Screens.click(main, R.id.state);
		assertEquals("车况诊断", main.getTitle().toString());
		assertEquals("未发现异常", text(main, R.id.detail));
		assertFalse(backend.mCalls.contains("mobile.obd_query_dtc"));
	}

	@Test
	public void violationsAndTheirDetail() {
		User user = driver();
		// Two violations; row 1 is the second, so its address and time must show in the detail.
		add(user, "weizhang", violation("2014-03-01 08:00", "长安街"));
		add(user, "weizhang", violation("2014-04-02 18:30", "西单北大街"));
		Activity main = login(user);
		Screens.click(main, R.id.weizhang);

		waitText(main, "您有2条违章");
		tapRow(main, R.id.wzlist, 1);
		assertEquals("违章明细", main.getTitle().toString());
		assertEquals("西单北大街", text(main, R.id.address));
		assertEquals("2014-04-02 18:30", text(main, R.id.time));
		assertEquals("3", text(main, R.id.mark));
		assertEquals("200", text(main, R.id.money));
	}

	@Test
	public void violationsDealtWithLeaveTheListOnTheNextQuery() {
		User user = driver();
		add(user, "weizhang", violation("2014-03-01 08:00", "长安街"));
		Activity main = login(user);
		Screens.click(main, R.id.weizhang);
		waitText(main, "您有1条违章");

		// Removing the list on the backend marks the violations dealt with; after the page queries
		// again, it must show 0 and none of the action text.
		user.mData.remove("weizhang");
		// Back from another section the page asks again.
		Screens.click(main, 2);
		Screens.click(main, 1);
		waitText(main, "您有0条违章");
		Screens.idle(100);
		assertFalse(Screens.texts(main).contains("违反禁令标志指示"));
	}

	@Test
	public void reminderDatePickedIsCommittedAndShown() {
		// The picker reads Robolectric's clock and the app the JVM's: set them alike, as on a device.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		User user = driver();
		// A reminder already set, whose date shows once the list has its answer.
		Map<String, Object> carCheck = new HashMap<String, Object>();
		carCheck.put("date", "2099-01-01");
		// `Map.of` is immutable, so it is copied into a `HashMap`: the app's commit adds a
		// `driveLicenseCheck` entry to this map.
		user.mData.put("remind", new HashMap<String, Object>(Map.of("carCheck", carCheck)));
		FragmentActivity main = (FragmentActivity) login(user);
		Screens.click(main, R.id.remain);
		// Only `carCheck` has a date; other rows show the not-enabled text.
		waitText(main, "2099-01-01");
		assertTrue(Screens.texts(main).contains("该项提醒功能未开启"));

		// Row 1 is the reminder stored under `driveLicenseCheck`, as the check at the end shows.
		tapRow(main, R.id.remind_list, 1);
		AlertDialog picker = (AlertDialog) dialog(main, "alert").getDialog();
		// The date is set ten days ahead of today through the picker's `updateDate`; `Calendar`'s
		// zero-based month is passed as it is.
		Calendar due = Calendar.getInstance();
		due.add(Calendar.DAY_OF_MONTH, 10);
		((DatePicker) picker.findViewById(R.id.datepicker)).updateDate(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The same yyyy-MM-dd form the list shows and the backend stores under
		// `driveLicenseCheck`.
		String date = new java.text.SimpleDateFormat("yyyy-MM-dd").format(due.getTime());
		waitText(main, date);
		@SuppressWarnings("unchecked")
		Map<String, Map<String, Object>> reminds = (Map<String, Map<String, Object>>) user.mData.get("remind");
		assertEquals(date, reminds.get("driveLicenseCheck").get("date"));
	}

	@Test
	public void reminderDetailAndAlertSwitchedOff() {
		User user = driver();
		Map<String, Object> remind = new HashMap<String, Object>();
		// A `carCheck` date five days ahead, so the dashboard's reminder count must be 1.
		remind.put("date", new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(System.currentTimeMillis() + 5 * DAY)));
		Map<String, Object> reminds = new HashMap<String, Object>();
		reminds.put("carCheck", remind);
		user.mData.put("remind", reminds);
		Activity main = login(user);
		assertEquals("1", text(main, R.id.remain_text));
		Screens.click(main, R.id.remain);
		waitText(main, (String) remind.get("date"));

		tapRow(main, R.id.remind_list, 0);
		assertEquals("车辆年检提醒", text(main, R.id.info_title));
		assertTrue(text(main, R.id.info_notes).contains("交强险保单"));
		// Switching the alert off sets `off` to true in this same map, which the backend holds,
		// and hides the button.
		Screens.click(main, R.id.unable);
		Screens.waitFor(() -> Boolean.TRUE.equals(remind.get("off")));
		Screens.waitFor(() -> main.findViewById(R.id.unable).getVisibility() == View.GONE);
	}
}
