/*
 * Runs the OBD section against ObdDevice, whose Link class is installed as a Robolectric shadow,
 * and against the Backend, with a per-test user holding an SN entry. Robolectric never runs
 * OBDService by itself. runService drains the application's queue of started-service intents and
 * hands each one meant for OBDService to a single controller, and the local waitFor keeps doing
 * this while it polls. Most tests plug in a device, log in, open the section, pick the one adapter
 * offered from the state icon's dialog and wait for the trip figures. They then check a pager
 * page, the trips the backend received or the local trip table.
 */
package com.renvodor.carservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.xmlrpc.android.XMLRPCClient;

import com.renvodor.RenvodorApplication;
import com.renvodor.carservice.ui.CommonSubFragment;
import com.renvodor.carservice.ui.carcenter.FragmentCarState;
import com.renvodor.dbEngine.TripRecordDbAdapter;
import com.renvodor.entity.AppUser;
import com.renvodor.entity.TripRecord;
import com.renvodor.obd.OBDService;
import com.renvodor.standin.AccountMethods;
import com.renvodor.standin.Backend;
import com.renvodor.standin.Backend.User;
import com.renvodor.standin.ObdDevice;
import com.renvodor.standin.ObdMethods;
import com.renvodor.util.DateUtil;

/** The OBD section against the adapter stand-in (ObdDevice) and the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ObdDevice.Link.class)
public class ObdTest {

	private Backend mBackend;
	private User mUser;
	/**
	 * Created on the first OBDService intent and reused for later ones; set back to null after a
	 * destroy, so the next intent builds a new service.
	 */
	private ServiceController<OBDService> mService;

	@Before
	public void setUp() {
		mBackend = Backend.start();
		mBackend.reset();
		// A fresh user per test; the demo test looks up the demo account instead.
		mUser = mBackend.newUser("13900000010", "secret1");
		AccountMethods.seed(mUser, "车主");
		mUser.mData.put("SN", "OBD12345");
	}

	@After
	public void tearDown() {
		// Disconnects, then drains the queue, so any intents the disconnect queued reach the
		// service before the next test.
		RenvodorApplication.getInstance().disconnectBluetoothDevice(false);
		runService();
	}

	/** Hands each intent the app sends to OBDService to the service, as the system would. */
	private void runService() {
		Intent intent;
		// getNextStartedService removes each intent it returns, so the loop ends once the queue is
		// empty; intents for other services are dropped.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(OBDService.class.getName())) {
				if (mService == null) {
					mService = Robolectric.buildService(OBDService.class).create();
				}
				// Every command goes to the same instance with flags and startId of 0, as it would
				// to a running service.
				mService.withIntent(intent).startCommand(0, 0);
			}
		}
	}

	/** Screens.waitFor, running the service meanwhile, three rounds long (the demo alone takes ten seconds). */
	private void waitFor(BooleanSupplier done) {
		// Up to three rounds, none at all once done holds. A round that times out inside
		// Screens.waitFor throws AssertionError, which is swallowed so the next round can start.
		for (int i = 0; i < 3 && !done.getAsBoolean(); i++) {
			try {
				Screens.waitFor(() -> {
					runService();
					return done.getAsBoolean();
				});
			} catch (AssertionError e) {
				// not yet: wait another round
			}
		}
		// Fails only after the last round, on one final check.
		assertTrue("timed out waiting", done.getAsBoolean());
	}

	/**
	 * Depth-first, pre-order: the view itself is tested first, then each child subtree in turn;
	 * the first match wins, and null means none matched.
	 */
	private static View find(View view, Predicate<View> test) {
		if (test.test(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static View text(Activity activity, String text) {
		// Matches the whole text exactly; callers use a null result to mean that the text is not
		// shown.
		return find(activity.getWindow().getDecorView(),
				v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
	}

	private static String text(Activity main, int id) {
		// Throws ClassCastException or NullPointerException when the id is missing or is not a
		// TextView.
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** Opens the OBD section from the main screen's menu. */
	private static Activity openObd(Activity main) {
		// The ray-menu item with id 2 is the OBD one; performClick fires its listener without
		// opening the menu first.
		find(main.findViewById(R.id.ray_menu), v -> v instanceof ImageView && v.getId() == 2).performClick();
		Screens.idle(0);
		return main;
	}

	private static ImageView stateIcon(Activity main) {
		// The state icon is found by its content description, not by an id.
		return (ImageView) find(main.getWindow().getDecorView(), v -> "连接状态".equals(v.getContentDescription()));
	}

	private static int iconShown(Activity main) {
		// The shadow reports the drawable resource the icon was created from, so states compare as
		// R.drawable ids.
		return shadowOf(stateIcon(main).getDrawable()).getCreatedFromResId();
	}

	/** Taps the state icon and picks the first adapter offered; answers the names offered. */
	private List<String> pickAdapter(Activity main) {
		stateIcon(main).performClick();
		Screens.idle(0);
		// The picker is the latest dialog shown, and its only ListView is the adapter list.
		ListView list = (ListView) find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(),
				v -> v instanceof ListView);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(String.valueOf(list.getAdapter().getItem(i)));
		}
		// Clicks position 0 with no row view, which still reaches the item-click listener.
		list.performItemClick(null, 0, 0);
		Screens.idle(0);
		return names;
	}

	private Activity connect(ObdDevice device) {
		// Plugged in before login, so the adapter is offered when the state icon is tapped.
		device.plugIn();
		Activity main = openObd(Screens.login(mUser.mMobile, mUser.mPassword));
		// Exactly one adapter must be offered: this device.
		assertEquals(Arrays.asList(ObdDevice.NAME), pickAdapter(main));
		waitFor(() -> tripShown(main));
		return main;
	}

	/** The dashboard has left the check for the current trip's figures. */
	private static boolean tripShown(Activity main) {
		// The duration leaves zero only once trip figures arrive, which tells a filled trip layout
		// from an empty one.
		return main.findViewById(R.id.trip_layout).getVisibility() == View.VISIBLE
				&& !text(main, R.id.duration).equals("00:00:00");
	}

	private static void swipeTo(Activity main, int page) {
		((ViewPager) main.findViewById(R.id.pager_view)).setCurrentItem(page);
		// In the tests below, page 1 holds the realtime graphs and page 2 the extra readings.
		Screens.idle(0);
	}

	@Test
	public void connectsToThePairedAdapterAndKeepsItAsDefault() {
		Activity main = connect(new ObdDevice());

		// The connected state reaches obd_state_3; the address is then kept both in the
		// application and in the device preferences.
		waitFor(() -> iconShown(main) == R.drawable.obd_state_3);
		assertEquals(ObdDevice.ADDRESS, RenvodorApplication.getInstance().mDefaultBluetoothAddress);
		assertEquals(ObdDevice.ADDRESS, main.getSharedPreferences("device", 0).getString("bluetoothAddress", null));
	}

	@Test
	public void dashboardShowsTheCheckThenTheTripAndOpensTheFaults() {
		// One code in each fault list gives the two faults the check reports.
		Activity main = connect(new ObdDevice().faults(Arrays.asList("P0300"), Arrays.asList("P0171")));

		assertEquals("发现2处异常", text(main, R.id.process));
		assertEquals(View.VISIBLE, main.findViewById(R.id.trip_layout).getVisibility());
		// the engine has run some ten minutes at about 48 km/h
		assertTrue(text(main, R.id.duration).matches("00:1\\d:\\d\\d"));
		assertTrue(Float.parseFloat(text(main, R.id.mileage)) > 5);
		assertTrue(text(main, R.id.voltage).startsWith("13."));
		assertEquals("90", text(main, R.id.temperature));
		float cost = Float.parseFloat(text(main, R.id.cost));
		// Cost is the fuel figure times 7.5, within 0.4: a fuel reading of 2.0 needs a cost
		// between 14.6 and 15.4.
		assertEquals(Float.parseFloat(text(main, R.id.gallon)) * 7.5f, cost, 0.4f);
		// both gauges are filled from the bottom of their outline in the normal colour (13.x V and 90℃ stay under the warning)
		for (int gauge : new int[] { R.id.battery, R.id.thermometer }) {
			Bitmap level = ((BitmapDrawable) ((ImageView) main.findViewById(gauge)).getDrawable()).getBitmap();
			// Samples the middle column three pixels above the bottom edge, inside the filled part
			// of each gauge.
			assertEquals(main.getResources().getColor(R.color.green), level.getPixel(level.getWidth() / 2, level.getHeight() - 3));
		}

		// Tapping the check result opens the fault view, which has an ectValue field.
		main.findViewById(R.id.process).performClick();
		Screens.idle(0);
		assertNotNull(main.findViewById(R.id.ectValue));
	}

	@Test
	public void realtimeGraphsFollowTheCar() {
		Activity main = connect(new ObdDevice());
		swipeTo(main, 1);

		// The rpm text reads "0" until realtime data arrives.
		waitFor(() -> !text(main, R.id.rpm_text).equals("0"));
		assertTrue(Integer.parseInt(text(main, R.id.rpm_text)) > 900);
		assertTrue(Integer.parseInt(text(main, R.id.vss_text)) > 0);
		assertTrue(Float.parseFloat(text(main, R.id.mpg_text)) > 0);
	}

	@Test
	public void realtimeFuelOfAMapBasedCarIsCorrectedLikeItsRate() {
		Activity main = connect(new ObdDevice().mapBased());
		swipeTo(main, 1);

		waitFor(() -> !text(main, R.id.rpm_text).equals("0"));
		// mOBDState holds the latest state read from the device.
		TripRecord state = RenvodorApplication.getInstance().mOBDState;
		// litres per 100 km from the same corrected rate the state holds
		assertEquals(state.gph * 100 / state.vss, Float.parseFloat(text(main, R.id.mpg_text)), 0.5f);
	}

	@Test
	public void extraReadingsShowVersionProtocolAndRanges() {
		Activity main = connect(new ObdDevice());
		swipeTo(main, 2);

		// The protocol and version come from the device; the range text comes from the readings
		// list.
		waitFor(() -> text(main, ObdDevice.PROTOCOL) != null);
		assertNotNull(text(main, ObdDevice.VERSION));
		assertNotNull(text(main, "200～300"));
		((ListView) main.findViewById(R.id.state_list)).setSelection(13);
		// Rows lower in the list are laid out only after the scroll above, so their texts are
		// waited for.
		waitFor(() -> text(main, "101") != null);
		List<String> texts = Screens.texts(main);
		assertTrue(texts.contains("车外环境温度") && texts.contains("24"));
		assertTrue(texts.contains("-30～30") && texts.contains("2.5"));
	}

	@Test
	public void demoAccountRunsTheDemoDevice() {
		// The demo account, whose device runs without anything plugged in.
		mUser = mBackend.findUser(AccountMethods.DEMO_MOBILE);
		Activity main = openObd(Screens.login(mUser.mMobile, mUser.mPassword));

		waitFor(() -> tripShown(main));
		assertEquals("发现2处异常", text(main, R.id.process));
		assertEquals(R.drawable.obd_state_3, iconShown(main));
		// The demo device runs at 3000 rpm or more.
		assertTrue(Integer.parseInt(text(main, R.id.rpm_text)) >= 3000);
		swipeTo(main, 2);
		waitFor(() -> text(main, "KW1281") != null);
		assertNotNull(text(main, "iDriveLink B200 V1.0"));
		// For this account the picker offers only the demo device.
		assertEquals(Arrays.asList("OBD-DEMO"), pickAdapter(main));
	}

	@Test
	public void tripsAreKeptAndUploaded() {
		// 5728 s of driving in all, more than the hour before the device's clock
		ObdDevice device = new ObdDevice().recordTrip(7.3).recordTrip(44.6).recordTrip(18.2);
		// The three trips recorded before connecting are read after the check and uploaded.
		Activity main = connect(device);

		assertEquals("车辆体检正常", text(main, R.id.process));
		waitFor(() -> ObdMethods.trips(mUser).size() == 3);
		// Uploaded trips are no longer held by the device.
		assertEquals(0, device.tripsKept());
		// Index 2 is the last trip recorded, 18.2 km long.
		Map<String, Object> trip = ObdMethods.trips(mUser).get(2);
		assertEquals(18.2, (Double) trip.get("distance"), 0.01);
		assertEquals(1456.0, (Double) trip.get("duration"), 0.01);
		// the best fuel rate 5.4 at the best speed 62 km/h, per 100 km
		assertEquals(5.4 * 100 / 62, (Double) trip.get("optMPG"), 0.01);
		// each has ended before the upload, after the one before it
		long end = System.currentTimeMillis() / 1000;
		// Walks back from the newest trip: each must end by the next one's start, and the newest
		// by the time taken above. For example, a stamp of 1000 with a duration of 300 needs the
		// next stamp to be at least 1300.
		for (int i = 2; i >= 0; i--) {
			trip = ObdMethods.trips(mUser).get(i);
			assertTrue((Long) trip.get("tripStamp") + (Double) trip.get("duration") <= end);
			end = (Long) trip.get("tripStamp");
		}
		// The local table empties once the upload has finished.
		waitFor(() -> TripRecordDbAdapter.getTripRecord(AppUser.mUsername, 10).isEmpty());
	}

	@Test
	public void stoppedServiceEndsTheConnection() {
		Activity main = connect(new ObdDevice());
		waitFor(() -> iconShown(main) == R.drawable.obd_state_3);

		// Destroying the service drops the connection; mService is cleared so that runService
		// builds a fresh service for later intents.
		mService.destroy();
		mService = null;
		waitFor(() -> iconShown(main) == R.drawable.obd_state_1);
	}

	@Test
	public void adapterThatDoesNotAnswerEndsInConnectFailed() {
		ObdDevice device = new ObdDevice().plugIn();
		// Plugged in and then unplugged, so the adapter is offered but never answers.
		device.unplug();
		Activity main = openObd(Screens.login(mUser.mMobile, mUser.mPassword));
		pickAdapter(main);

		waitFor(() -> "蓝牙连接断开：无法连接该蓝牙设备".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(R.drawable.obd_state_1, iconShown(main));
		// A connection that fails is never kept as the default address.
		assertNull(RenvodorApplication.getInstance().mDefaultBluetoothAddress);
	}

	@Test
	public void dashboardSaysNotConnectedBeforeAnAdapterIsPicked() {
		Activity main = openObd(Screens.login(mUser.mMobile, mUser.mPassword));

		// Before any adapter is picked, the check reports no connection.
		assertEquals("未连接车内网络", text(main, R.id.process));
	}

	@Test
	public void bluetoothTurnedOnConnectsOnceAndOnlyWhileTheSectionShows() {
		// the adapter that connected last time
		RenvodorApplication.getInstance().setDefaultBluetoothAddress(ObdDevice.ADDRESS);
		Activity main = openObd(Screens.login(mUser.mMobile, mUser.mPassword));
		// Item 1 switches to car centre, leaving the OBD section.
		main.findViewById(R.id.ray_menu).findViewById(1).performClick();
		// Off the section, Bluetooth coming on starts no connection.
		assertEquals(0, connectsOnBluetoothOn());
		openObd(main);
		// Back on the section, it starts exactly one.
		assertEquals(1, connectsOnBluetoothOn());
	}

	/** Turns Bluetooth on as the system reports it; answers how many connections the app then starts. */
	private static int connectsOnBluetoothOn() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		Screens.idle(0);
		int connects = 0;
		// Drains the queue without running the service, counting the started intents whose action
		// is connect.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			connects += "connect".equals(i.getAction()) ? 1 : 0;
		}
		return connects;
	}

	@Test
	public void uploadedTripIsNotUploadedAgain() {
		// One 10 km trip, uploaded before the car is parked.
		ObdDevice device = new ObdDevice().recordTrip(10);
		Activity main = connect(device);
		waitFor(() -> ObdMethods.trips(mUser).size() == 1);

		// the car is parked: the connection breaks, then the next drive adds a trip
		device.unplug();
		// Waits for the disconnect toast, so the second connection starts from a broken one.
		waitFor(() -> "蓝牙连接断开：无法连接该蓝牙设备".equals(ShadowToast.getTextOfLatestToast()));
		// The next drive adds a 20 km trip, and the device is plugged back in before the adapter
		// is picked again.
		device.recordTrip(20).plugIn();
		pickAdapter(main);
		waitFor(() -> ObdMethods.trips(mUser).size() >= 2
				&& TripRecordDbAdapter.getTripRecord(AppUser.mUsername, 10).isEmpty());

		assertEquals(2, ObdMethods.trips(mUser).size());
		assertEquals(20.0, (Double) ObdMethods.trips(mUser).get(1).get("distance"), 0.01);
		// Two commit calls in all, one per trip, so the first trip was not sent again after
		// reconnecting.
		assertEquals(2, Collections.frequency(mBackend.mCalls, "mobile.obd_commit_trip"));
	}

	@Test
	public void monthlyCheckOfTheUploadedTrips() throws Exception {
		// Stamped a minute in the past.
		long start = System.currentTimeMillis() / 1000 - 60;
		// Committed straight over XML-RPC. The summary below follows from it: 1.0 of fuel over
		// 12.5 km gives 1.0 × 100 / 12.5 = 8.0 per 100 km, and the 13.9 and 88 averages and the
		// P0300 code reappear.
		new XMLRPCClient(mUser.crmAddress()).call("mobile.obd_commit_trip", "800000 " + start
				+ " 960.0 12.5 1.0 13.9 88.0 2100.0 62.0 5.4 90.0 96.0 2 1 0 1 1 0 dtc=P0300 ig=0.05");
		Activity main = Screens.login(mUser.mMobile, mUser.mPassword);
		// FragmentCarState is opened by nothing in the app: open it from the car centre as its caller would
		Fragment root = ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.fragmentcontent);
		CommonSubFragment carCenter = (CommonSubFragment) root.getChildFragmentManager()
				.findFragmentById(R.id.subfragmentcontent);
		// Pushes the car-state screen onto car centre's child container, with the application's
		// current car state.
		carCenter.addToBackStack(FragmentCarState.newInstance("车况诊断", RenvodorApplication.getInstance().mCarState));
		Screens.idle(0);
		// The button is found by its label; a missing label would throw NullPointerException here.
		text(main, "月度自检").performClick();
		Screens.idle(0);

		waitFor(() -> text(main, "1、 本月行驶12.5公里，共1次行程\n2、 平均油耗8.0升/百公里\n3、 电瓶平均电压13.9V，正常\n"
				+ "4、 冷却液平均温度88℃，正常\n5、 发现故障码P0300，请尽快检修\n6、 急加速1次，急减速1次\n") != null);
		// The control is found by its content description.
		find(main.getWindow().getDecorView(), v -> "自检".equals(v.getContentDescription())).performClick();
		// The expected line uses DateUtil's short date format for today.
		String today = "上次自检日期:" + DateUtil.mFormatDateGeneralShort.format(new Date());
		waitFor(() -> text(main, today) != null);
		// The backend records the check as a Date.
		assertTrue(mUser.mData.get("lastMonthlyCheck") instanceof Date);
	}

	@Test
	public void tripsAreKeptAfterTheDatabaseUpgrade() {
		// a database of the version before the idle-gallon column
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath("renvodor.db"), null);
		// The trip table without the idle-gallon column, so opening the app's database must run
		// the upgrade.
		old.execSQL("CREATE TABLE triprecord (id INTEGER primary key autoincrement, stamp text, tripuser text,"
				+ " isupload text, upload_stamp text, hardware_stamp text, trip_stamp text, duration text,"
				+ " distance text, gallon text, avg_voltage text, avg_ect text, opt_rpm text, opt_vss text,"
				+ " opt_mpg text, max_vss text, idle_duration text, acc1 text, acc2 text, acc3 text, dec1 text,"
				+ " dec2 text, dec3 text, dtc text)");
		old.execSQL("CREATE TABLE inbox (id INTEGER)");
		// Version 4 marks this as the old schema the upgrade starts from.
		old.setVersion(4);
		old.close();

		TripRecord trip = new TripRecord(800000, 1700000000, 960, 12.5f, false, 1f, 13.9f, 88, 2100, 62, 5.4f, 90,
				96, 2, 1, 0, 1, 1, 0, "", 0.05f);
		// A result other than -1 means the row was stored.
		assertTrue(TripRecordDbAdapter.keepTripRecord(trip) != -1);
		// The last constructor argument, 0.05, must come back from the new column.
		assertEquals(0.05f, TripRecordDbAdapter.getTripRecord(AppUser.mUsername, 10).get(0).idleGallon, 0.001f);
	}
}
