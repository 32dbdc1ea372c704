/*
 * Broadcast receiver whose SDK base class sees every broadcast first. Any non-null intent then
 * starts the OBD service. Boot and unlock broadcasts only add a log line. A connectivity change
 * uploads trip records and crash reports and checks the app version, but only while the network is
 * available.
 */
package com.renvodor;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.renvodor.util.NetworkUtil;
import com.renvodor.version.AppUpdateService;
import com.igexin.sdk.SdkReceiver;

/**
 * Starts the OBD service on every received broadcast and uploads pending data
 * when the network becomes available.
 */
public class StartReceiver extends SdkReceiver {
	private static final String TAG = "StartReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base receiver handles the broadcast before the app's own work.
		super.onReceive(context, intent);

		if (intent != null) {
			RenvodorApplication.getInstance().startOBDService();
			if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
				Log.v(TAG, "开机自动启动.....");
			} else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
				Log.v(TAG, "锁屏自动启动.....");
			} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {// 网络发生改变
				Log.v(TAG, "网络状态改变自动启动.....");
				// A change to a disconnected state only logs, so uploads wait for the next
				// connectivity broadcast that finds the network up.
				if (NetworkUtil.isNetworkAvailable(context)) {// 网络可用上传行车日志
					RenvodorApplication.getInstance().uploadTripRecord();
					RenvodorApplication.getInstance().uploadCrashReport();
					AppUpdateService.checkVersion(context);
				}
			}
		}
	}

}
