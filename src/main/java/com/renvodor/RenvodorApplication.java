package com.renvodor;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.renvodor.common.CarState;
import com.renvodor.common.CrashReport;
import com.renvodor.common.MaintainInfo;
import com.renvodor.common.OBDExtra;
import com.renvodor.common.UserInfo;
import com.renvodor.common.Version;
import com.renvodor.dbEngine.DatabaseHelper;
import com.renvodor.entity.AppConfig;
import com.renvodor.entity.AppUser;
import com.renvodor.entity.Car;
import com.renvodor.entity.ComparatorEntity;
import com.renvodor.entity.Platform;
import com.renvodor.entity.TripRecord;
import com.renvodor.obd.OBDBroadcastReceiver;
import com.renvodor.obd.OBDService;
import com.renvodor.open.YNote.YNoteRPC;
import com.renvodor.push.PushBroadcastReceiver;
import com.renvodor.util.CarBrandUtil;
import com.renvodor.util.StringUtil;
import com.renvodor.util.TypefaceUtil;

import java.io.File;
import java.util.Date;
import java.util.Map;

import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;

/**
 * Application singleton: sets up the app-wide configuration, keeps the login session (persisted
 * in SharedPreferences so a restart restores it), caches the latest car and OBD state, and wraps
 * the OBD service and the local broadcasts.
 */
public class RenvodorApplication extends Application {
	private static final String TAG = "RenvodorApplication";

	private static final String PREFS_SESSION = "session";
	private static final String PREFS_DEVICE = "device";
	private static final String PREFS_CRASH = "crash";

	private static final String KEY_GEXIN_ID = "gexinID";
	private static final String KEY_BLUETOOTH_ADDRESS = "bluetoothAddress";

	private static final String METHOD_COMMIT_CRASH_REPORT = "mobile.commit_crash_report";

	// Car values before any session is restored, used again when the session is cleared.
	private static final float DEFAULT_FUEL_PRICE = Car.mFuelPrice;
	private static final float DEFAULT_DISPLACEMENT = Car.mDisplacement;

	private static final Object CRASH_LOCK = new Object();

	private static RenvodorApplication sInstance;

	/** Whether the splash has run in this process */
	public boolean mHasStarted = false;
	/** Latest car state from the server */
	public CarState mCarState = new CarState();
	public MaintainInfo mMaintainInfo = new MaintainInfo();
	/** An update found by AppUpdateService and not yet shown */
	public volatile Version mNewVersion;

	/* Cached OBD readings, written by OBDService */
	public TripRecord mOBDState = new TripRecord();
	public OBDExtra mOBDExtra = new OBDExtra();
	public String[] mOBDDTC = new String[0];
	public String mOBDProtocol;
	public String mOBDVersion;
	public int mOBDCheckProcess = 0;
	/** One of OBDService.CONNECT_STATE_* */
	public int mConnectState = OBDService.CONNECT_STATE_DISCONNECTED;
	/** Address of the OBD adapter that last connected, may be null */
	public String mDefaultBluetoothAddress;

	/** Folder, with a trailing separator, where the camera writes the avatar photo */
	public String mAvatarPath;

	private DatabaseHelper mDatabaseHelper;
	private byte[] mAvatar;

	public static RenvodorApplication getInstance() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// getInstance returns null until this line runs.
		sInstance = this;

		// The instances below are dropped; each is built only for what its constructor does.
		// Platform, for one, fills its static device fields.
		new AppConfig(this);
		new Platform(this);
		new ComparatorEntity();
		new CarBrandUtil(this);
		TypefaceUtil.mDigitalTypeface = Typeface.MONOSPACE;
		// logout relies on YNoteRPC.getInstance(); it is constructed here, ahead of any logout.
		new YNoteRPC(this);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

		mDatabaseHelper = new DatabaseHelper(this);

		// getExternalFilesDir gives null when shared storage is unavailable; internal storage is
		// used instead.
		File avatarDir = getExternalFilesDir(null);
		if (avatarDir == null) {
			avatarDir = getFilesDir();
		}
		// The trailing separator lets callers append just a file name.
		mAvatarPath = avatarDir.getAbsolutePath() + File.separator;

		SharedPreferences device = getSharedPreferences(PREFS_DEVICE, MODE_PRIVATE);
		// Empty string until the push client reports an id through onReceiveClientID.
		AppUser.mGexinID = device.getString(KEY_GEXIN_ID, "");
		// Null until an adapter has connected; a stored null removes the key, which also reads
		// back as null.
		mDefaultBluetoothAddress = device.getString(KEY_BLUETOOTH_ADDRESS, null);
		// Runs after the static car defaults were captured at class load, so the DEFAULT_* values
		// are the ones from before any session.
		restoreSession();

		// Installed last: a crash in the setup above reaches only the previous handler.
		installCrashHandler();
	}

	/* ---------------- session ---------------- */

	/**
	 * Records the answer of a login or registration. Runs on a worker thread, and the caller's
	 * next call goes to AppUser.mCRMAddress, so everything is set before returning.
	 */
	public void loginManagement(String crmAddress, String uid, String account,
			String accessToken, String sn, String ynoteId) {
		AppUser.mCRMAddress = crmAddress;
		AppUser.mUsername = uid;
		AppUser.mAccount = account;
		AppUser.mAccessToken = accessToken;
		AppUser.mHardwareSerial = sn;
		// Bound exactly when the server gave a non-empty serial; the same rule applies to YNote
		// below.
		AppUser.isBindHardware = !StringUtil.isEmpty(sn);
		AppUser.mYNoteID = ynoteId;
		AppUser.isBindYNote = !StringUtil.isEmpty(ynoteId);
		// AppConfig fills the demo account from the demo mobile number.
		AppUser.mIsDemo = !StringUtil.isEmpty(account) && account.equals(AppConfig.mDemoAccount);
		// Persisted at once, so a process restart, which runs restoreSession again, keeps this
		// account.
		saveSession();
	}

	/**
	 * Result of binding an OBD adapter: the account may move to another CRM server.
	 */
	public void bindHardware(String crmAddress, String sn) {
		AppUser.mCRMAddress = crmAddress;
		AppUser.mHardwareSerial = sn;
		AppUser.isBindHardware = true;
		saveSession();
	}

	public void bindYNote(String ynoteId) {
		AppUser.mYNoteID = ynoteId;
		AppUser.isBindYNote = true;
		saveSession();
	}

	/**
	 * Takes over the profile and car of the logged-in user and marks the session logged in. The
	 * account data set by loginManagement is kept.
	 */
	public void login(UserInfo user) {
		AppUser.mNickName = user.mNickName;
		AppUser.mSign = user.mSign;
		AppUser.mCity = user.mCity;
		AppUser.mGender = user.mGender;
		AppUser.mBirthday = user.mBirthday;
		mAvatar = user.mAvatar;

		Car.mCarNo = user.mCarNo;
		Car.mVIN = user.mVIN;
		Car.mEngineNo = user.mEngineNo;
		Car.mBrand = user.mBrand;
		Car.mModel = user.mModel;
		Car.mTrim = user.mTrim;
		Car.mDisplacement = user.mDisplacement;
		Car.mFuelType = user.mFuelType;
		Car.mCapacity = user.mCapacity;
		Car.mFuelPrice = user.mFuelPrice;
		Car.mMPG = user.mMPG;
		Car.mScore = user.mScore;

		// Runs after the profile and car fields are set and before saveSession, so the stored copy
		// includes what AppUser.login changes.
		AppUser.login(AppUser.mUsername, AppUser.mCredential);
		saveSession();
	}

	/**
	 * Ends the session: the stored session is removed, the account, profile and car go back to
	 * their defaults, the cached car state is dropped and the OBD device is disconnected.
	 */
	public void logout() {
		AppUser.logout();
		// Clearing first makes restoreSession below act as a reset: each field gets its default.
		getSharedPreferences(PREFS_SESSION, MODE_PRIVATE).edit().clear().commit();
		restoreSession();
		// Car state and maintenance info are dropped here because restoreSession does not touch
		// them.
		mCarState = new CarState();
		mMaintainInfo = new MaintainInfo();
		YNoteRPC.getInstance().resetClient();
		disconnectBluetoothDevice(false);
	}

	/**
	 * Called after the server accepted the profile; the avatar is PNG bytes or null.
	 */
	public void commitUser(String nickName, String city, String gender, Date birthday,
			String sign, byte[] avatar) {
		AppUser.mNickName = nickName;
		AppUser.mCity = city;
		AppUser.mGender = gender;
		AppUser.mBirthday = birthday;
		AppUser.mSign = sign;
		mAvatar = avatar;
		saveSession();
	}

	/**
	 * Called after the server accepted the car; brand, model and trim are display labels.
	 */
	public void commitCar(String carNo, String engineNo, String vin, String brand, String model,
			String trim, String fuelType, float fuelPrice, float capacity, float displacement,
			float mpg) {
		Car.mCarNo = carNo;
		Car.mEngineNo = engineNo;
		Car.mVIN = vin;
		Car.mBrand = brand;
		Car.mModel = model;
		Car.mTrim = trim;
		Car.mFuelType = fuelType;
		Car.mFuelPrice = fuelPrice;
		Car.mCapacity = capacity;
		Car.mDisplacement = displacement;
		Car.mMPG = mpg;
		saveSession();
	}

	/**
	 * Push client id from Getui; it is sent with every login.
	 */
	public void onReceiveClientID(String cid) {
		AppUser.mGexinID = cid;
		getSharedPreferences(PREFS_DEVICE, MODE_PRIVATE).edit().putString(KEY_GEXIN_ID, cid)
				.commit();
	}

	/**
	 * The user's avatar, or null when there is none.
	 */
	public Bitmap getAvatar() {
		// Read once, so a concurrent commitUser or login cannot swap the array between the check
		// and the decode.
		byte[] avatar = mAvatar;
		if (avatar == null || avatar.length == 0) {
			return null;
		}
		// decodeByteArray gives null when the bytes are not a decodable image.
		return BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
	}

	/**
	 * Synchronized with restoreSession, so a save and a load never interleave field by field.
	 */
	private synchronized void saveSession() {
		SharedPreferences.Editor e = getSharedPreferences(PREFS_SESSION, MODE_PRIVATE).edit();
		e.putBoolean("isLogin", AppUser.isLogin);
		e.putString("CRMAddress", AppUser.mCRMAddress);
		e.putString("username", AppUser.mUsername);
		e.putString("account", AppUser.mAccount);
		e.putString("credential", AppUser.mCredential);
		e.putString("accessToken", AppUser.mAccessToken);
		e.putString("hardwareSerial", AppUser.mHardwareSerial);
		e.putBoolean("isBindHardware", AppUser.isBindHardware);
		e.putString("YNoteID", AppUser.mYNoteID);
		e.putBoolean("isBindYNote", AppUser.isBindYNote);
		e.putBoolean("isDemo", AppUser.mIsDemo);

		e.putString("nickName", AppUser.mNickName);
		e.putString("sign", AppUser.mSign);
		e.putString("city", AppUser.mCity);
		e.putString("gender", AppUser.mGender);
		// -1 stands for no birthday; restoreSession maps it back to null.
		e.putLong("birthday", AppUser.mBirthday == null ? -1 : AppUser.mBirthday.getTime());
		// NO_WRAP here must match the flag used for decoding in restoreSession.
		e.putString("avatar", mAvatar == null ? null : Base64.encodeToString(mAvatar,
				Base64.NO_WRAP));

		e.putString("carNo", Car.mCarNo);
		e.putString("VIN", Car.mVIN);
		e.putString("engineNo", Car.mEngineNo);
		e.putString("brand", Car.mBrand);
		e.putString("model", Car.mModel);
		e.putString("trim", Car.mTrim);
		e.putString("fuelType", Car.mFuelType);
		// The key must be spelled exactly as restoreSession reads it; changing only one side loses
		// the stored displacement.
		e.putFloat("displanment", Car.mDisplacement);
		e.putFloat("capacity", Car.mCapacity);
		e.putFloat("fuelPrice", Car.mFuelPrice);
		e.putFloat("MPG", Car.mMPG);
		e.putInt("score", Car.mScore);
		// Uses commit, not apply, so the write is on disk when this returns.
		e.commit();
	}

	/**
	 * Loads the stored session; with none stored every field gets its default.
	 */
	private synchronized void restoreSession() {
		SharedPreferences p = getSharedPreferences(PREFS_SESSION, MODE_PRIVATE);
		// Defaults are empty strings for username, account and credential, null for other text,
		// false for flags, and 0 for numbers other than displacement and fuel price.
		AppUser.isLogin = p.getBoolean("isLogin", false);
		AppUser.mCRMAddress = p.getString("CRMAddress", null);
		AppUser.mUsername = p.getString("username", "");
		AppUser.mAccount = p.getString("account", "");
		AppUser.mCredential = p.getString("credential", "");
		AppUser.mAccessToken = p.getString("accessToken", null);
		AppUser.mHardwareSerial = p.getString("hardwareSerial", null);
		AppUser.isBindHardware = p.getBoolean("isBindHardware", false);
		AppUser.mYNoteID = p.getString("YNoteID", null);
		AppUser.isBindYNote = p.getBoolean("isBindYNote", false);
		AppUser.mIsDemo = p.getBoolean("isDemo", false);

		AppUser.mNickName = p.getString("nickName", null);
		AppUser.mSign = p.getString("sign", null);
		AppUser.mCity = p.getString("city", null);
		AppUser.mGender = p.getString("gender", null);
		long birthday = p.getLong("birthday", -1);
		AppUser.mBirthday = birthday == -1 ? null : new Date(birthday);
		String avatar = p.getString("avatar", null);
		mAvatar = avatar == null ? null : Base64.decode(avatar, Base64.NO_WRAP);

		Car.mCarNo = p.getString("carNo", null);
		Car.mVIN = p.getString("VIN", null);
		Car.mEngineNo = p.getString("engineNo", null);
		Car.mBrand = p.getString("brand", null);
		Car.mModel = p.getString("model", null);
		Car.mTrim = p.getString("trim", null);
		Car.mFuelType = p.getString("fuelType", null);
		Car.mDisplacement = p.getFloat("displanment", DEFAULT_DISPLACEMENT);
		Car.mCapacity = p.getFloat("capacity", 0);
		Car.mFuelPrice = p.getFloat("fuelPrice", DEFAULT_FUEL_PRICE);
		Car.mMPG = p.getFloat("MPG", 0);
		Car.mScore = p.getInt("score", 0);
	}

	/* ---------------- database ---------------- */

	/**
	 * The shared database, with one reference taken for the caller; the caller's close() gives it
	 * back without closing the database under other threads.
	 */
	public synchronized SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		db.acquireReference();
		return db;
	}

	/* ---------------- local broadcasts ---------------- */

	public void sendLocalBroadcast(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public void registerPushBroadcastReceiver(PushBroadcastReceiver receiver) {
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
				receiver.getBroadcastFilter());
	}

	public void unregisterPushBroadcastReceiver(PushBroadcastReceiver receiver) {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
	}

	public void registerOBDBroadcastReceiver(OBDBroadcastReceiver receiver) {
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
				receiver.getBroadcastFilter());
	}

	public void unregisterOBDBroadcastReceiver(OBDBroadcastReceiver receiver) {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
	}

	/* ---------------- OBD service ---------------- */

	public void startOBDService() {
		OBDService.start(this);
	}

	public void connectBluetoothDevice(String address) {
		OBDService.connectBluetoothDevice(this, address);
	}

	public void connectDemoDevice() {
		OBDService.connectDemoDevice(this);
	}

	/**
	 * @param closeAdapter also switch the Bluetooth adapter off
	 */
	public void disconnectBluetoothDevice(boolean closeAdapter) {
		OBDService.disconnectBluetoothDevice(this, closeAdapter);
	}

	/**
	 * Remembers the adapter that connected, for auto-connect after a restart.
	 */
	public void setDefaultBluetoothAddress(String address) {
		mDefaultBluetoothAddress = address;
		getSharedPreferences(PREFS_DEVICE, MODE_PRIVATE).edit()
				.putString(KEY_BLUETOOTH_ADDRESS, address).commit();
	}

	public void uploadTripRecord() {
		OBDService.uploadTripRecord(this);
	}

	/* ---------------- crash reports ---------------- */

	/**
	 * Keeps a report of every uncaught exception, then hands it on to the handler that was there
	 * before.
	 */
	private void installCrashHandler() {
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// A handler of an earlier instance is replaced, not chained.
		if (previous instanceof CrashHandler) {
			previous = ((CrashHandler) previous).mPrevious;
		}
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this, previous));
	}

	static class CrashHandler implements Thread.UncaughtExceptionHandler {
		private final RenvodorApplication mApplication;
		private final Thread.UncaughtExceptionHandler mPrevious;

		CrashHandler(RenvodorApplication application, Thread.UncaughtExceptionHandler previous) {
			mApplication = application;
			mPrevious = previous;
		}

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			try {
				// Any failure while keeping the report is logged and swallowed, so the previous
				// handler still gets the exception.
				mApplication.keepCrashReport(ex);
			} catch (Throwable t) {
				Log.e(TAG, "Cannot keep crash report", t);
			}
			// Without a previous handler, nothing more happens to the exception here.
			if (mPrevious != null) {
				mPrevious.uncaughtException(thread, ex);
			}
		}
	}

	private void keepCrashReport(Throwable ex) throws JsonProcessingException {
		CrashReport report = new CrashReport(this, ex);
		report.uid = AppUser.mUsername;
		// Serialized before taking the lock, so the lock is held only for the write.
		String json = new ObjectMapper().writeValueAsString(report);
		synchronized (CRASH_LOCK) {
			SharedPreferences p = getSharedPreferences(PREFS_CRASH, MODE_PRIVATE);
			// The crash time in milliseconds is the key, and a taken key is bumped by one. If 1000
			// and 1001 are taken, the key becomes 1002, so reports from the same millisecond don't
			// overwrite each other.
			long key = System.currentTimeMillis();
			while (p.contains(String.valueOf(key))) {
				key++;
			}
			// Uses commit, not apply, so the report is stored before the previous handler runs,
			// which may end the process.
			p.edit().putString(String.valueOf(key), json).commit();
		}
	}

	/**
	 * Sends every kept crash report on a worker thread and deletes each one the server accepted.
	 * The first failure ends the round; the rest wait for the next call.
	 */
	public void uploadCrashReport() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (CRASH_LOCK) {
					SharedPreferences p = getSharedPreferences(PREFS_CRASH, MODE_PRIVATE);
					// getAll gives no order, so reports are not sent oldest first.
					for (Map.Entry<String, ?> entry : p.getAll().entrySet()) {
						try {
							new XMLRPCClient(AppConfig.mXmlRpcHost).call(
									METHOD_COMMIT_CRASH_REPORT, String.valueOf(entry.getValue()));
						} catch (XMLRPCException e) {
							e.printStackTrace();
							// The report that failed and all those not yet sent stay stored for
							// the next round.
							return;
						}
						// Removed only after the server accepted it, so a crash mid-round resends
						// at most this one.
						p.edit().remove(entry.getKey()).commit();
					}
				}
			}
		}).start();
	}
}
