/*
 * Stand-in for com.igexin.sdk.SdkReceiver of the Getui push SDK, the receiver that wakes the push
 * service. There is no push service here, so it does nothing.
 */
package com.igexin.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SdkReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
