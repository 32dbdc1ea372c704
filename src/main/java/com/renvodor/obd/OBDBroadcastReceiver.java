/*
 * Carries OBD readings and connection events to a listener as local broadcast Intents. Each static
 * get...Intent factory starts from newIntent, which sets the shared action and a kind number, and
 * then adds that kind's extras. onReceive reads the kind back and calls the listener method for
 * it, unpacking the same extras. The kind numbers and key names are the contract between the two
 * sides, so a new kind needs its constant, its factory, its case in onReceive and its listener
 * method. Receivers are registered with getBroadcastFilter, as
 * RenvodorApplication.registerOBDBroadcastReceiver does.
 */
package com.renvodor.obd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.renvodor.common.OBDExtra;
import com.renvodor.entity.TripRecord;

import java.io.Serializable;

/**
 * Delivers the OBD service's local broadcasts to one listener. Every broadcast uses one action;
 * an int extra tells its kind.
 */
public class OBDBroadcastReceiver extends BroadcastReceiver {

	/**
	 * The filter below matches this action, so a registered receiver gets every kind and onReceive
	 * sorts them out.
	 */
	private static final String OBD_BROADCAST = "com.renvodor.broadcast.obd";
	private static final String KEY_KIND = "kind";

	/**
	 * Kind numbers start at 1, so an Intent without the kind extra reads as 0, falls to default
	 * and reaches no listener method.
	 */
	private static final int KIND_UPLOAD_TRIP = 1;
	private static final int KIND_STATE_CHANGE = 2;
	private static final int KIND_OBD_EXTRA = 3;
	private static final int KIND_CHECK_PROCESS = 4;
	private static final int KIND_OBD_STATE = 5;
	private static final int KIND_TRIP_PROCESS = 6;
	private static final int KIND_OBD_DTC = 7;
	private static final int KIND_OBD_PROTOCOL = 8;
	private static final int KIND_OBD_VERSION = 9;

	/**
	 * Each factory and its case in onReceive must use the same key, or the listener gets the
	 * default value instead of the sent one.
	 */
	private static final String KEY_STATE = "state";
	private static final String KEY_REASON = "reason";
	private static final String KEY_EXTRA = "extra";
	private static final String KEY_PROCESS = "process";
	private static final String KEY_TRIP = "trip";
	private static final String KEY_TRIP_STAMP = "tripStamp";
	private static final String KEY_CURRENT = "current";
	private static final String KEY_TOTAL = "total";
	private static final String KEY_DTC = "dtc";
	private static final String KEY_PROTOCOL = "protocol";
	private static final String KEY_VERSION = "version";

	/**
	 * One static filter object serves every instance, so any change to it affects all receivers
	 * registered with it afterwards.
	 */
	public static IntentFilter mIntentFilter = new IntentFilter(OBD_BROADCAST);
	/**
	 * onReceive calls this without a null check, so the constructor must get a non-null listener.
	 */
	public OBDBroadcastListener mOBDBroadcastListener;

	public IntentFilter getBroadcastFilter() {
		return mIntentFilter;
	}

	public interface OBDBroadcastListener {
		void onUploadTrip();

		void onReceiveOBDExtra(OBDExtra extra);

		void onReceiveOBDDTC(String[] dtcList);

		void onReceiveOBDState(TripRecord trip);

		void onReceiveCheckProcess(int progress);

		/**
		 * tripStamp is in seconds; current of total trip records have been read.
		 */
		void onReceiveTripProcess(long tripStamp, long current, long total);

		/**
		 * state is one of OBDService.CONNECT_STATE_*, reason one of OBDService.DISCONNECT_*.
		 */
		void onReceiveStateChange(int state, int reason);

		void onReceiveOBDProtocol(String protocol);

		void onReceiveOBDVersion(String version);
	}

	/**
	 * Every factory goes through here, so the action and the kind are always set together.
	 */
	private static Intent newIntent(int kind) {
		Intent intent = new Intent(OBD_BROADCAST);
		intent.putExtra(KEY_KIND, kind);
		return intent;
	}

	public static Intent getStateChangeIntent(int state, int reason) {
		Intent intent = newIntent(KIND_STATE_CHANGE);
		intent.putExtra(KEY_STATE, state);
		intent.putExtra(KEY_REASON, reason);
		return intent;
	}

	public static Intent getOBDExtraIntent(OBDExtra extra) {
		Intent intent = newIntent(KIND_OBD_EXTRA);
		intent.putExtra(KEY_EXTRA, extra);
		return intent;
	}

	public static Intent getCheckProcessIntent(int process) {
		Intent intent = newIntent(KIND_CHECK_PROCESS);
		intent.putExtra(KEY_PROCESS, process);
		return intent;
	}

	public static Intent getOBDStateIntent(TripRecord trip) {
		Intent intent = newIntent(KIND_OBD_STATE);
		intent.putExtra(KEY_TRIP, trip);
		return intent;
	}

	/**
	 * The three values travel as longs and come back unchanged; for example, current 3 and total
	 * 10 reach onReceiveTripProcess as 3 and 10.
	 */
	public static Intent getTripProcessIntent(long tripStamp, long current, long total) {
		Intent intent = newIntent(KIND_TRIP_PROCESS);
		intent.putExtra(KEY_TRIP_STAMP, tripStamp);
		intent.putExtra(KEY_CURRENT, current);
		intent.putExtra(KEY_TOTAL, total);
		return intent;
	}

	public static Intent getOBDDTCIntent(String[] dtcs) {
		Intent intent = newIntent(KIND_OBD_DTC);
		intent.putExtra(KEY_DTC, dtcs);
		return intent;
	}

	public static Intent getOBDProtocolIntent(String protocol) {
		Intent intent = newIntent(KIND_OBD_PROTOCOL);
		intent.putExtra(KEY_PROTOCOL, protocol);
		return intent;
	}

	public static Intent getOBDVersionIntent(String version) {
		Intent intent = newIntent(KIND_OBD_VERSION);
		intent.putExtra(KEY_VERSION, version);
		return intent;
	}

	public OBDBroadcastReceiver(OBDBroadcastListener listener) {
		mOBDBroadcastListener = listener;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// Unknown kinds are ignored.
		switch (intent.getIntExtra(KEY_KIND, 0)) {
		case KIND_UPLOAD_TRIP:
			mOBDBroadcastListener.onUploadTrip();
			break;
		case KIND_STATE_CHANGE:
			// A missing state or reason reaches the listener as 0.
			mOBDBroadcastListener.onReceiveStateChange(intent.getIntExtra(KEY_STATE, 0),
					intent.getIntExtra(KEY_REASON, 0));
			break;
		// The instanceof check means a missing or wrongly typed value is dropped instead of
		// throwing a ClassCastException.
		case KIND_OBD_EXTRA: {
			Serializable extra = intent.getSerializableExtra(KEY_EXTRA);
			if (extra instanceof OBDExtra) {
				mOBDBroadcastListener.onReceiveOBDExtra((OBDExtra) extra);
			}
			break;
		}
		case KIND_CHECK_PROCESS:
			mOBDBroadcastListener.onReceiveCheckProcess(intent.getIntExtra(KEY_PROCESS, 0));
			break;
		case KIND_OBD_STATE: {
			Serializable trip = intent.getSerializableExtra(KEY_TRIP);
			if (trip instanceof TripRecord) {
				mOBDBroadcastListener.onReceiveOBDState((TripRecord) trip);
			}
			break;
		}
		case KIND_TRIP_PROCESS:
			mOBDBroadcastListener.onReceiveTripProcess(intent.getLongExtra(KEY_TRIP_STAMP, 0),
					intent.getLongExtra(KEY_CURRENT, 0), intent.getLongExtra(KEY_TOTAL, 0));
			break;
		case KIND_OBD_DTC: {
			// A missing array becomes an empty one, so onReceiveOBDDTC never gets null, unlike
			// protocol and version below, which may arrive null.
			String[] dtcs = intent.getStringArrayExtra(KEY_DTC);
			mOBDBroadcastListener.onReceiveOBDDTC(dtcs == null ? new String[0] : dtcs);
			break;
		}
		case KIND_OBD_PROTOCOL:
			mOBDBroadcastListener.onReceiveOBDProtocol(intent.getStringExtra(KEY_PROTOCOL));
			break;
		case KIND_OBD_VERSION:
			mOBDBroadcastListener.onReceiveOBDVersion(intent.getStringExtra(KEY_VERSION));
			break;
		default:
			break;
		}
	}
}
