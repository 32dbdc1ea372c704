/*
 * Drives the app's background work under Robolectric against the backend in `mBackend`: update
 * checks, downloads and installs, trip uploads, crash reports and broadcast receivers. Each test
 * sends a system broadcast and lets the main looper idle. It then hands the services the app asked
 * to start to `runServices`, which gives every queued intent to one cached `ServiceController` per
 * service class. The backend records each remote method name in `mCalls`, so tests count calls to
 * show that something ran or was skipped. Waiting goes through `Screens.waitFor`, and fixed sleeps
 * are used where a test must show that a further call does not happen.
 */
package com.renvodor.carservice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.renvodor.RenvodorApplication;
import com.renvodor.carservice.ui.account.ActivityAccount;
import com.renvodor.dbEngine.TripRecordDbAdapter;
import com.renvodor.entity.TripRecord;
import com.renvodor.obd.OBDService;
import com.renvodor.standin.AccountMethods;
import com.renvodor.standin.Backend;
import com.renvodor.standin.BackgroundMethods;
import com.renvodor.version.AppUpdateService;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

	/**
	 * Created anew in `setUp` for each test; its `mCalls` list names every remote method the app
	 * called, and tests count these to tell whether a check, upload or report happened.
	 */
	private Backend mBackend;
	private final Application mApp = RuntimeEnvironment.getApplication();
	/** The services the system has created, one each. */
	private final Map<Class<?>, ServiceController<? extends Service>> mServices = new HashMap<>();
	/** The intents the app sent to services, in order. */
	private final List<Intent> mServiceIntents = new java.util.ArrayList<>();

	@Before
	public void setUp() {
		mBackend = Backend.start();
		mBackend.reset();
	}

	@Test
	public void newVersionIsOfferedDownloadedAndInstalled() {
		// Publishes version code 11 with its release note; the dialog later must show that same
		// note as its message, so the two strings have to stay equal.
		BackgroundMethods.release(mBackend, 11, "1.1.0", "新增有道云笔记登录");
		// `0a0b` is also the certificate `downloadIsSignedWith` gives the installed app, so here
		// the signatures match and installing goes ahead.
		downloadIsSignedWith("0a0b");
		// The connectivity broadcast is what triggers the version check; the wait ends once the
		// application object holds the offered version.
		networkChanged();
		Screens.waitFor(() -> RenvodorApplication.getInstance().mNewVersion != null);
		// `substring(0, 5)` compares only the ticker's leading characters, so anything appended
		// after them does not affect the check.
		assertEquals("发现新版本", lastNotification().tickerText.toString().substring(0, 5));

		// Opening the account screen is what shows the update dialog for the version found above;
		// its title and message are checked before the positive button is pressed.
		Screens.start(ActivityAccount.class, null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("版本更新", shadowOf(dialog).getTitle().toString());
		assertEquals("新增有道云笔记登录", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the click's service start reach the queue, and `runServices` then runs it;
		// both are needed before the install intent can appear.
		Screens.idle(0);
		runServices();
		Screens.waitFor(() -> shadowOf(mApp).peekNextStartedActivity() != null);
		Intent install = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent points at the downloaded file, whose length must be 64 × 1024 = 65536
		// bytes.
		assertEquals(64 * 1024, new File(install.getData().getPath()).length());
		assertEquals("已下载新版本", lastNotification().tickerText.toString().substring(0, 6));
	}

	/** A download signed with another certificate than the app's is not installed; the failure shows. */
	@Test
	public void newVersionSignedOtherwiseIsNotInstalled() {
		BackgroundMethods.release(mBackend, 11, "1.1.0", "新增有道云笔记登录");
		// A certificate other than the app's `0a0b`, so the downloaded archive must be rejected
		// before any install is started.
		downloadIsSignedWith("0c0d");
		networkChanged();
		Screens.waitFor(() -> RenvodorApplication.getInstance().mNewVersion != null);
		Screens.start(ActivityAccount.class, null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle(0);
		runServices();
		// `String.valueOf` turns a null ticker into "null" instead of throwing; the last
		// notification must end with the failure text, and no activity may have been started.
		Screens.waitFor(() -> String.valueOf(lastNotification().tickerText).endsWith("失败"));
		assertNull(shadowOf(mApp).peekNextStartedActivity());
	}

	@Test
	public void versionIsCheckedAtMostOnceADayAndOnlyANewerOneIsOffered() throws InterruptedException {
		// the stand-in's newest release is the app's own
		networkChanged();
		// The wait ends once the stamp is under a minute old; the sleeps around the second
		// broadcast leave room for a second check, so a count of exactly 1 shows the once-a-day
		// rule held.
		Screens.waitFor(this::checked);
		Thread.sleep(300);
		networkChanged();
		Thread.sleep(300);
		assertEquals(1, Collections.frequency(mBackend.mCalls, "mobile.check_version"));
		assertNull(RenvodorApplication.getInstance().mNewVersion);

		// a day later, with only an older release on the server
		mBackend.shared("releases", (List<?>) null).clear();
		// The release list was emptied just before, so version 9, older than the app's own, is the
		// only one the server offers.
		BackgroundMethods.release(mBackend, 9, "1.0.9", "旧版本");
		// Backdating `LastCheckStamp` by the full cycle plus one second makes the next check due
		// at once.
		mApp.getSharedPreferences("VERSION", 0).edit()
				.putLong("LastCheckStamp", System.currentTimeMillis() - AppUpdateService.CHECKE_CYCLE - 1000).commit();
		// Dropping the cached controllers makes `runServices` build the service afresh, so the
		// next start goes through a new instance instead of the one left from the first check.
		mServices.clear();
		networkChanged();
		// Waits for the second call and a fresh stamp; with no newer release, the account screen
		// must then show no dialog at all.
		Screens.waitFor(() -> Collections.frequency(mBackend.mCalls, "mobile.check_version") == 2 && checked());
		Thread.sleep(300);
		Screens.start(ActivityAccount.class, null);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void bootStartsTheObdServiceAndANetworkUploadsTrips() {
		// Login starts services of its own; they are run and their intents cleared, so the size
		// check after the boot broadcast counts only what boot started.
		Screens.login(AccountMethods.DEMO_MOBILE, AccountMethods.DEMO_PASSWORD);
		runServices();
		mServiceIntents.clear();
		// A stored trip for the later network change to upload.
		keepTrip();

		mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Screens.idle(0);
		runServices();
		// Boot must start exactly one service, `OBDService`, with an intent that carries no
		// action.
		assertEquals(1, mServiceIntents.size());
		assertEquals(OBDService.class.getName(), mServiceIntents.get(0).getComponent().getClassName());
		assertNull(mServiceIntents.get(0).getAction());

		networkChanged();
		// After the network change, the demo user's trip list on the backend must hold the kept
		// trip, and a version check must also have been made.
		Screens.waitFor(() -> trips() == 1 && mBackend.mCalls.contains("mobile.check_version"));
	}

	@Test
	public void failedUploadWaitsForTheNextWakeUp() throws InterruptedException {
		Screens.login(AccountMethods.DEMO_MOBILE, AccountMethods.DEMO_PASSWORD);
		runServices();
		keepTrip();
		// the server is busy and answers the upload with a fault
		mBackend.add("mobile.obd_commit_trip", (user, p) -> {
			throw Backend.fault(503, "服务器繁忙");
		});

		networkChanged();
		Screens.waitFor(() -> mBackend.mCalls.contains("mobile.obd_commit_trip"));
		// The half-second pause gives any immediate retry a chance to show; the count must stay at
		// one until another wake-up.
		Thread.sleep(500);
		assertEquals(1, Collections.frequency(mBackend.mCalls, "mobile.obd_commit_trip"));
	}

	@Test
	public void noUploadWithoutNetwork() throws InterruptedException {
		Screens.login(AccountMethods.DEMO_MOBILE, AccountMethods.DEMO_PASSWORD);
		runServices();
		keepTrip();
		// A pending crash report as well, so the empty call log below shows that neither the trip
		// nor the report is sent.
		crash();
		// A null active network is how the app sees no connection when the broadcast arrives.
		shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Calls made during login are dropped first, so any call at all after the broadcast fails
		// the test.
		mBackend.mCalls.clear();
		networkChanged();
		Thread.sleep(500);
		Screens.idle(0);
		assertEquals(Collections.emptyList(), mBackend.mCalls);
		assertEquals(0, trips());
	}

	@Test
	public void crashIsKeptAndReportedOnce() throws InterruptedException {
		crash();
		networkChanged();
		// `crashReports` reads the reports the backend stored; exactly one must arrive, with the
		// thrown message, the package name and the app version.
		Screens.waitFor(() -> BackgroundMethods.crashReports(mBackend).size() == 1);
		Map<String, Object> report = BackgroundMethods.crashReports(mBackend).get(0);
		assertTrue(String.valueOf(report.get("crash_message")).startsWith("车况读取失败"));
		assertEquals("com.renvodor.carservice", report.get("app_name"));
		assertEquals("1.0.10", report.get("app_version"));

		// A second broadcast must not send the same report again: `commit_crash_report` stays at
		// one call.
		networkChanged();
		Thread.sleep(500);
		assertEquals(1, Collections.frequency(mBackend.mCalls, "mobile.commit_crash_report"));
	}

	@Test
	public void wechatBroadcastRegistersTheApp() {
		// The factory keeps registered ids in a static set, so it is cleared first and afterwards
		// holds only the id this broadcast registers.
		WXAPIFactory.sRegisteredAppIds.clear();
		mApp.sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
		Screens.idle(0);
		assertEquals(Collections.singleton("YOUR_WECHAT_APP_ID"), WXAPIFactory.sRegisteredAppIds);
	}

	/** The system's connectivity broadcast, and the services it has the app start. */
	private void networkChanged() {
		// Idling delivers the broadcast to the app's receivers on the main looper before the
		// services they started are run.
		mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Screens.idle(0);
		runServices();
	}

	/** Hands each intent the app sent to a service to that service, created once, as the system would. */
	@SuppressWarnings("unchecked")
	private void runServices() {
		Intent intent;
		// Drains the shadow's queue of started services, so intents queued while a service runs
		// are handled in the same loop.
		while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
			mServiceIntents.add(intent);
			try {
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				// One controller per service class: `onCreate` runs only on the first start, and
				// later intents go to `onStartCommand` of that same instance, as on a device.
				if (!mServices.containsKey(type)) {
					mServices.put(type, Robolectric.buildService(type).create());
				}
				// `startId` and `flags` are both passed as 0 for every start.
				mServices.get(type).withIntent(intent).startCommand(0, 0);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
	}

	private boolean checked() {
		// True when a check stamp was stored within the last 60 000 ms; a missing stamp reads as 0
		// and so gives false.
		return mApp.getSharedPreferences("VERSION", 0).getLong("LastCheckStamp", 0) > System.currentTimeMillis() - 60000;
	}

	/** The app is signed with certificate 0a0b; the package manager reads the download as signed with certificate. */
	private void downloadIsSignedWith(String certificate) {
		// The installed app's package info is given the `0a0b` certificate, so the archive's
		// certificate is compared against a known value.
		shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).signatures =
				new Signature[] { new Signature("0a0b") };
		PackageInfo archive = new PackageInfo();
		archive.packageName = mApp.getPackageName();
		archive.signatures = new Signature[] { new Signature(certificate) };
		// The archive info is keyed by the download path built from `AppUpdateService`'s
		// `DOWNLOAD_DIR` and `DOWNLOAD_FILE`, so a lookup of that path returns the given
		// certificate.
		shadowOf(mApp.getPackageManager()).setPackageArchiveInfo(new File(Environment.getExternalStorageDirectory(),
				AppUpdateService.DOWNLOAD_DIR + AppUpdateService.DOWNLOAD_FILE).getPath(), archive);
	}

	private Notification lastNotification() {
		List<Notification> all = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// The newest notification is the list's last; with none posted, this `get` fails.
		return all.get(all.size() - 1);
	}

	private static void keepTrip() {
		// Stores one trip record in the device database; a result of -1 fails the test.
		assertTrue(TripRecordDbAdapter.keepTripRecord(new TripRecord(800000, 1700000000, 960, 12.5f, false, 1f, 13.9f,
				88, 2100, 62, 5.4f, 90, 96, 2, 1, 0, 1, 1, 0, "", 0.05f)) != -1);
	}

	private int trips() {
		// Counts the trips the backend holds for the demo user; a missing key means none were
		// uploaded yet, so 0.
		List<?> trips = (List<?>) mBackend.findUser(AccountMethods.DEMO_MOBILE).mData.get("trips");
		return trips == null ? 0 : trips.size();
	}

	/** An exception nothing catches, on a thread of the app. */
	private static void crash() throws InterruptedException {
		// The thread has no handler of its own, so its exception goes to the process's default
		// uncaught-exception handler.
		Thread thread = new Thread(() -> {
			throw new IllegalStateException("车况读取失败");
		});
		thread.start();
		// `join` returns only after the thread has ended, and by then its uncaught exception has
		// been dispatched, so the crash is already handled when the caller goes on.
		thread.join();
	}
}
