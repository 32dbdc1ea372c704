/*
 * Carries an InboxMessage to UI code through a broadcast. getMessageIntent packs the message under
 * one extra key with a marker flag. A receiver registered with mIntentFilter matches the action,
 * and onReceive unpacks the message for the listener given at construction.
 */
package com.renvodor.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.renvodor.common.InboxMessage;

import java.io.Serializable;

public class PushBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "PushBroadcast";
	private static final int FLAG_MESSAGE = 1;
	private static final String KEY_NEW_MESSAGE = "message";
	private static final String PUSH_BROADCAST = "com.renvodor.broadcast.push";
	public static IntentFilter mIntentFilter = new IntentFilter(PUSH_BROADCAST);
	public PushBroadcastListener mPushBroadcastListener;

	public IntentFilter getBroadcastFilter() {
		return mIntentFilter;
	}

	public interface PushBroadcastListener {
		void onReceiveMessage(InboxMessage message);
	}

	public static Intent getMessageIntent(InboxMessage message) {
		Intent intent = new Intent(PUSH_BROADCAST);
		// setFlags replaces all flags with this value, and onReceive switches on the exact flags,
		// so an intent with any further flag set would reach default and be ignored.
		intent.setFlags(FLAG_MESSAGE);
		intent.putExtra(KEY_NEW_MESSAGE, message);
		return intent;
	}

	public PushBroadcastReceiver(PushBroadcastListener listener) {
		mPushBroadcastListener = listener;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		switch (intent.getFlags()) {
		case FLAG_MESSAGE:
			Serializable serialState = intent.getSerializableExtra(KEY_NEW_MESSAGE);
			
			// instanceof already rejects null; an extra that is not an InboxMessage is dropped
			// without notice.
			if (serialState != null && serialState instanceof InboxMessage) {
				mPushBroadcastListener.onReceiveMessage((InboxMessage) serialState);
			}
			break;

		default:
			break;
		}
	}
}
