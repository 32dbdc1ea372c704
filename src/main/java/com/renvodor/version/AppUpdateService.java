/*
 * Runs in the background to check once a day over XML-RPC for a newer app version, post a
 * notification when one exists, and on request download the package to external storage and open
 * the installer. The static helpers start the service; onStartCommand runs a version check when a
 * day has passed since the stamp saved in the "VERSION" preferences, and starts a download thread
 * when the intent carries ACTION_DOWNLOAD and a URL. Both runnables use their own threads and
 * share the service fields: the single notification object, the update file and the mIsDownLoading
 * flag. A download counts as complete only if bytes arrived and the archive's signatures match the
 * installed app's; otherwise a failure notice offers a retry through the same download action.
 */
package com.renvodor.version;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.renvodor.RenvodorApplication;
import com.renvodor.carservice.R;
import com.renvodor.carservice.ui.main.ActivityStart;
import com.renvodor.common.Version;
import com.renvodor.entity.AppConfig;
import com.renvodor.entity.Platform;
import com.renvodor.rpc.SimpleRPC;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;

public class AppUpdateService extends Service {
	private static final String TAG = "AppUpdateService";
	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int.
	 */
	public static final int CHECKE_CYCLE = 24 * 60 * 60 * 1000;

	/**
	 * Wall-clock time of the last successful check, loaded from preferences and written by the
	 * check thread; 0 means no check yet, so the first start always checks.
	 */
	private long mLastCheckStamp = 0;
	private SharedPreferences mSharedPreferences;
	private CheckVersionRunnable mCheckVersionRunnable;
	private NotificationManager mUpdateNotificationManager;
	public final static int NOTIFICATION_ID = 1;
	private Notification mUpdateNotification = null;
	private File mUpdateDir = null;
	private File mUpdateFile = null;
	public static String DOWNLOAD_DIR = "app/download/";
	public static String ACTION_DOWNLOAD = "download";
	public static String ACTION_INSTALL = "install";
	public static String DOWNLOAD_FILE = "Car360.apk";
	/**
	 * Volatile because onStartCommand sets it on the main thread and the download thread clears
	 * it.
	 */
	private volatile boolean mIsDownLoading = false;
	private AppDownloadRunnable mAppDownloadRunnable;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		mSharedPreferences = getSharedPreferences("VERSION", Context.MODE_PRIVATE);
		mLastCheckStamp = mSharedPreferences.getLong("LastCheckStamp", 0);
		Log.d(TAG, "mLastCheckStamp: " + mLastCheckStamp);
		mUpdateNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mCheckVersionRunnable = new CheckVersionRunnable();
		// Every notify method reuses this one object and posts it under the same tag and id,
		// overwriting ticker, defaults, flags and content, so the last state posted is the one
		// shown.
		mUpdateNotification = new Notification();
		mUpdateNotification.icon = R.drawable.push;
		mUpdateDir = new File(Environment.getExternalStorageDirectory(),DOWNLOAD_DIR);
		mUpdateFile = new File(mUpdateDir.getPath(), DOWNLOAD_FILE);
		// Each creation of the service discards any earlier download and leaves an empty file; if
		// creation fails, mUpdateFile becomes null and onStartCommand then refuses downloads.
		if(!mUpdateDir.exists())
			mUpdateDir.mkdirs();
		if(mUpdateFile.exists())
			mUpdateFile.delete();
		try {
			mUpdateFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			mUpdateFile = null;
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.d(TAG, "AppUpdateService onStart");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "AppUpdateService onStartCommand");
		// With a stamp of 0 the check always runs; with a stamp from 10:00 one day, a start at
		// 09:59 the next day is skipped. This runs before the action is handled, so a download
		// request can also trigger a check, and start() ignores the call while a check thread is
		// alive.
		if (System.currentTimeMillis() > (mLastCheckStamp + CHECKE_CYCLE)) {
			mCheckVersionRunnable.start();
		}
		// START_STICKY lets the system restart the service with a null intent, which then only
		// gets the time-gated check.
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_DOWNLOAD)) {
				Log.d(TAG, "action: " + ACTION_DOWNLOAD);
				// The flag is set on the main thread before the thread starts, so repeated
				// download intents during a transfer are ignored.
				if ((mUpdateDir != null && mUpdateFile != null)&&!mIsDownLoading) {
					mIsDownLoading = true;
					notifyStartDownLoad();
					String url = intent.getStringExtra("URL");
					mAppDownloadRunnable = new AppDownloadRunnable(url);
					mAppDownloadRunnable.start();
				}
			}
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Starts the service without an action, so only the once-a-day check can happen.
	 */
	public static ComponentName checkVersion(Context context) {
		Intent intent = new Intent(context, AppUpdateService.class);
		return context.startService(intent);
	}

	public static ComponentName downLoadNewFile(Context context, String url) {
		Intent intent = new Intent(context, AppUpdateService.class);
		intent.setAction(ACTION_DOWNLOAD);
		intent.putExtra("URL", url);
		return context.startService(intent);
	}

	class CheckVersionRunnable implements Runnable {

		private Thread mThread = null;

		public CheckVersionRunnable() {
		}

		/**
		 * Synchronized together with start(), so a new thread is created only when the previous
		 * one has finished.
		 */
		public synchronized boolean isRunning() {
			return (mThread != null) && mThread.isAlive();
		}

		public synchronized void start() {
			if (!isRunning()) {
				mThread = new Thread(this);
				mThread.start();
			}
		}

		@Override
		public void run() {
			// call server api
			XMLRPCClient mClient = new XMLRPCClient(AppConfig.mXmlRpcHost);
			try {
				// The stamp is saved only after the call and the Version parse succeed; an
				// XMLRPCException leaves it unchanged, so the next start retries.
				Object object = mClient.call(SimpleRPC.mRPCMethodArray.get(SimpleRPC.METHOD_CHECK_VERSION).mName);
				Version version = new Version(object);
				Log.d(TAG, "Version code " + version.mVersionCode + ",platform " + Platform.mVersionCode );
				// save lastcheck time
				mLastCheckStamp = System.currentTimeMillis();
				SharedPreferences.Editor editor = mSharedPreferences.edit();
				editor.putLong("LastCheckStamp", mLastCheckStamp);
				editor.commit();

				// get result,compare version
				if (version.mVersionCode > Platform.mVersionCode) {
					// need download
					if(!mIsDownLoading){
						// Skipped while downloading so the progress notice is not replaced; the
						// version is kept on the application object for other screens.
						notifyNewVersion(version);
						RenvodorApplication.getInstance().mNewVersion = version;
					}
				} else {
					// Cancels whatever state the shared notification shows, since every state uses
					// the same tag and id.
					mUpdateNotificationManager.cancel(AppUpdateService.class.getSimpleName(), NOTIFICATION_ID);
				}
			} catch (XMLRPCException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Tapping opens ActivityStart with the Version as an extra; FLAG_UPDATE_CURRENT replaces the
	 * extras of an existing PendingIntent with request code 0, and FLAG_AUTO_CANCEL removes the
	 * notice on tap.
	 */
	private void notifyNewVersion(Version version) {
		mUpdateNotification.tickerText = "发现新版本" + AppConfig.mLabelName;
		mUpdateNotification.defaults = Notification.DEFAULT_ALL;
		mUpdateNotification.flags = Notification.FLAG_AUTO_CANCEL;
		Intent updateIntent = new Intent(getApplicationContext(), ActivityStart.class);
		updateIntent.putExtra("action", "test!!!");
		updateIntent.putExtra("version", version);
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, updateIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// 设置通知栏显示内容
		mUpdateNotification.setLatestEventInfo(getApplicationContext(), AppConfig.mLabelName + "发现新版本", "点击查看更新内容",
				pendingIntent);
		// 发出通知
		mUpdateNotificationManager.notify(AppUpdateService.class.getSimpleName(), NOTIFICATION_ID, mUpdateNotification);
	}

	/**
	 * No content intent; FLAG_NO_CLEAR keeps the user from swiping the notice away while
	 * connecting.
	 */
	private void notifyStartDownLoad() {
		mUpdateNotification.tickerText = "开始下载新版本" + AppConfig.mLabelName;
		mUpdateNotification.defaults = Notification.DEFAULT_ALL;
		mUpdateNotification.flags = Notification.FLAG_NO_CLEAR;
		mUpdateNotification.setLatestEventInfo(getApplicationContext(), AppConfig.mLabelName + "开始下载新版本", "正在连接资源", null);
		mUpdateNotificationManager.notify(AppUpdateService.class.getSimpleName(), NOTIFICATION_ID, mUpdateNotification);
	}

	/**
	 * Defaults 0 and a null ticker keep the repeated progress updates silent.
	 */
	private void notifyDownLoadProgress(int progress) {
		mUpdateNotification.tickerText = null;
		mUpdateNotification.defaults = 0;
		mUpdateNotification.flags = Notification.FLAG_NO_CLEAR;
		Intent updateIntent = new Intent(getApplicationContext(), ActivityStart.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mUpdateNotification.setLatestEventInfo(getApplicationContext(), "下载新版本" + AppConfig.mLabelName , "已下载: " + progress + "%", pendingIntent);
		mUpdateNotificationManager.notify(AppUpdateService.class.getSimpleName(), NOTIFICATION_ID, mUpdateNotification);
	}
	
	/**
	 * Tapping this notice opens the package installer for the downloaded file.
	 */
	private void notifyDownLoadCompletely(){
		mUpdateNotification.tickerText = "已下载新版本" + AppConfig.mLabelName;
		mUpdateNotification.defaults = Notification.DEFAULT_ALL;
		mUpdateNotification.flags = Notification.FLAG_NO_CLEAR;
		Uri uri = Uri.fromFile(mUpdateFile);
		Intent updateIntent = new Intent(Intent.ACTION_VIEW);
		updateIntent.setDataAndType(uri, "application/vnd.android.package-archive");
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, updateIntent, 0);
		mUpdateNotification.setLatestEventInfo(getApplicationContext(), "已下载新版本" + AppConfig.mLabelName , "点击安装新版本", pendingIntent);
		mUpdateNotificationManager.notify(AppUpdateService.class.getSimpleName(), NOTIFICATION_ID, mUpdateNotification);
	}
	
	/**
	 * The retry PendingIntent goes back to this service with ACTION_DOWNLOAD and the same URL, so
	 * a tap re-enters the download path in onStartCommand.
	 */
	private void notifyDownLoadFailed(String url){
		mUpdateNotification.tickerText = "下载新版本" + AppConfig.mLabelName + "失败";
		mUpdateNotification.defaults = Notification.DEFAULT_ALL;
		mUpdateNotification.flags = Notification.FLAG_NO_CLEAR;
		Intent updateIntent = new Intent(getApplicationContext(), AppUpdateService.class);
		updateIntent.setAction(ACTION_DOWNLOAD);
		updateIntent.putExtra("URL", url);
		PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mUpdateNotification.setLatestEventInfo(getApplicationContext(), "下载新版本" + AppConfig.mLabelName + "失败", "点击重新下载" , pendingIntent);
		mUpdateNotificationManager.notify(AppUpdateService.class.getSimpleName(), NOTIFICATION_ID, mUpdateNotification);
	}

	class AppDownloadRunnable implements Runnable {

		/** 线程变量 */
		private Thread mThread = null;
		private String mUrl;

		/** 构造函数 */
		public AppDownloadRunnable(String url) {
			mUrl = url;
		}

		/**
		 * 判断线程是否在运行
		 * 
		 * @return 线程是否在运行
		 */
		public synchronized boolean isRunning() {
			return (mThread != null) && mThread.isAlive();
		}

		/** 开始 */
		public synchronized void start() {
			if (!isRunning()) {
				mThread = new Thread(this);
				mThread.start();
			}
		}

		@Override
		public void run() {
			// Stays 0 when the download throws, writes no bytes or fails the signature check; any
			// of these ends in the failure notice below.
			long updateTotalSize = 0;
			try {
				updateTotalSize = downloadUpdateFile(mUrl, mUpdateFile);
				// 只安装与本应用同一证书签名的安装包，否则按下载失败处理
				if (updateTotalSize > 0 && !isSignedAsThisApp(mUpdateFile)) {
					updateTotalSize = 0;
				}
				if (updateTotalSize > 0) {
					notifyDownLoadCompletely();
					// 自动安装apk
					Intent installIntent = new Intent();
					installIntent.setAction(Intent.ACTION_VIEW);
					installIntent.setDataAndType(Uri.fromFile(mUpdateFile), "application/vnd.android.package-archive");
					installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// A Service has no task of its own, so FLAG_ACTIVITY_NEW_TASK set above is
					// required for this start.
					AppUpdateService.this.startActivity(installIntent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Cleared on success and failure alike, before the retry notice, so a tap on retry can
			// start a new download.
			mIsDownLoading = false;
			if (updateTotalSize <= 0) {
				notifyDownLoadFailed(mUrl);
			}

		}

		/**
		 * getPackageArchiveInfo returns null for a file it cannot parse, which gives false;
		 * Arrays.equals compares the two signature arrays element by element in order.
		 */
		private boolean isSignedAsThisApp(File apk) throws Exception {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return archive != null && Arrays.equals(archive.signatures, installed.signatures);
		}

		/**
		 * Returns the number of bytes written. getContentLength gives -1 when the length is
		 * unknown, which turns off progress notices.
		 */
		private long downloadUpdateFile(String downloadUrl, File saveFile) throws Exception {
			int downloadCount = 0;
			int currentSize = 0;
			long totalSize = 0;
			int updateTotalSize = 0;
			HttpURLConnection httpConnection = null;
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				URL url = new URL(downloadUrl);
				httpConnection = (HttpURLConnection) url.openConnection();
				httpConnection.setRequestProperty("User-Agent", "PacificHttpClient");
				if (currentSize > 0) {
					httpConnection.setRequestProperty("RANGE", "bytes=" + currentSize + "-");
				}
				httpConnection.setConnectTimeout(10000);
				httpConnection.setReadTimeout(20000);
				updateTotalSize = httpConnection.getContentLength();
				// Any code other than 200 throws, and run() treats it as a failed download.
				if (httpConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new Exception("fail!");
				}
				is = httpConnection.getInputStream();
				// Opened without append, so each attempt overwrites the previous contents.
				fos = new FileOutputStream(saveFile, false);
				byte buffer[] = new byte[4096];
				int readsize = 0;
				while ((readsize = is.read(buffer)) > 0) {
					fos.write(buffer, 0, readsize);
					totalSize += readsize;
					// 为了防止频繁的通知导致应用吃紧，百分比增加10才通知一次
					if (updateTotalSize > 0 && ((downloadCount == 0) || (int) (totalSize * 100 / updateTotalSize) - 10 > downloadCount)) {
						downloadCount += 10;
						AppUpdateService.this.notifyDownLoadProgress((int) (totalSize * 100 / updateTotalSize));
					}
				}
			} finally {
				if (httpConnection != null) {
					httpConnection.disconnect();
				}
				if (is != null) {
					is.close();
				}
				if (fos != null) {
					fos.close();
				}
			}
			return totalSize;
		}

	}

}
