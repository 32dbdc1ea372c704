/*
 * Crash record that Jackson serializes under snake_case JSON names. One constructor takes every
 * value directly; the other collects them from a Throwable, the device build and the app's package
 * info. osName is "Android" for both.
 */
package com.renvodor.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CrashReport{
	@JsonProperty("app_name")
	public String appName;
	@JsonProperty("app_version")
	public String appVersion;
	@JsonProperty("os_name")
	public String osName = "Android";
	@JsonProperty("os_version")
	public String osVersion;
	@JsonProperty("mobile_model")
	public String mobileModel;
	@JsonProperty("crash_stamp")
	public long crashStamp;
	@JsonProperty("crash_message")
	public String crashMessage;
	@JsonProperty("uid")
	public String uid;

	public CrashReport(long crashStamp, String crashMessage, String mobileModel, String osVersion, String appName,
			String appVersion, String uid) {
		this.crashStamp = crashStamp;
		this.crashMessage = crashMessage;
		this.mobileModel = mobileModel;
		this.osVersion = osVersion;
		this.appName = appName;
		this.appVersion = appVersion;
		this.uid = uid;
	}

	public CrashReport(Context context, Throwable ex) {
		// Seconds since the epoch: milliseconds divided by 1000 and truncated, so 1,700 ms gives
		// 1.
		this.crashStamp = System.currentTimeMillis() / 1000L;

		StringBuffer exceptionStr = new StringBuffer();
		// The message comes first with no separator, then each stack frame on its own line; a null
		// message is appended as "null".
		exceptionStr.append(ex.getMessage());

		StackTraceElement[] elements = ex.getStackTrace();
		for (int i = 0; i < elements.length; i++) {
			exceptionStr.append(elements[i].toString() + "\n");
		}

		this.crashMessage = exceptionStr.toString();
		this.mobileModel = Build.MODEL;
		this.osVersion = Build.VERSION.RELEASE;
		this.appName = context.getPackageName();
		if(this.uid == null){
			this.uid = "";
		}

		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo;
		// If the package is not found, the trace is printed and appVersion stays null.
		try {
			packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			this.appVersion = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
