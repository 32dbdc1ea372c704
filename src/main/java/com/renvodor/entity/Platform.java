package com.renvodor.entity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.DisplayMetrics;

/**
 * Device facts in static fields; constructing an instance fills them from the given Context.
 */
public class Platform {
	/** Screen width in pixels */
	public static int mWidth;
	/** Screen height in pixels */
	public static int mHeight;
	/** Device identifier sent with SMS and password requests (ANDROID_ID) */
	public static String mDeviceToken;
	/** versionCode of the installed app */
	public static int mVersionCode;

	public Platform(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Taken once at construction, in the orientation of that moment; a later rotation does not
		// update them.
		mWidth = dm.widthPixels;
		mHeight = dm.heightPixels;
		mDeviceToken = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		try {
			mVersionCode = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// On failure mVersionCode keeps its earlier value, which is 0 if it was never set.
			e.printStackTrace();
		}
	}
}
