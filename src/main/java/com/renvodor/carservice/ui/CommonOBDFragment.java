package com.renvodor.carservice.ui;

import android.app.Activity;

import com.renvodor.RenvodorApplication;
import com.renvodor.common.InboxMessage;
import com.renvodor.common.OBDExtra;
import com.renvodor.entity.TripRecord;
import com.renvodor.obd.OBDBroadcastReceiver;

/**
 * Sub-fragment that receives OBD broadcasts only while resumed; every callback is empty here and
 * subclasses override the ones they use.
 */
public class CommonOBDFragment extends CommonSubFragment 
	implements OBDBroadcastReceiver.OBDBroadcastListener {
	private OBDBroadcastReceiver mOBDBroadcastReceiver;

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Created on attach so the receiver exists before the first onResume.
        mOBDBroadcastReceiver = new OBDBroadcastReceiver(this);
    }
    
	@Override
    public void onResume() {
        super.onResume();
        // Paired with unregistering in onPause, so updates stop while the fragment is paused and
        // are not delivered to a hidden view.
        RenvodorApplication.getInstance().registerOBDBroadcastReceiver(mOBDBroadcastReceiver);
    }
    
    @Override
    public void onPause() {
    	RenvodorApplication.getInstance().unregisterOBDBroadcastReceiver(mOBDBroadcastReceiver);
        super.onPause();
    }

    @Override
	public void onUploadTrip() {
		// Should override in subclass
	}
	
    @Override
    public void onReceiveMessage(InboxMessage msg) {
    	// Might be override in subclass
    }
    
    @Override
	public void onReceiveOBDExtra(OBDExtra extra) {
		// Should override in subclass
	}

	@Override
	public void onReceiveOBDDTC(String[] dtcList) {
		// Should override in subclass
	}

	@Override
	public void onReceiveOBDState(TripRecord trip) {
		// Should override in subclass
	}

	@Override
	public void onReceiveCheckProcess(int progress) {
		// Should override in subclass
	}

	@Override
	public void onReceiveTripProcess(long tripStamp,
			long current, long total) {
		// Should override in subclass 
	}

	@Override
	public void onReceiveStateChange(int state, int reason) {
		// Should override in subclass
	}

	@Override
	public void onReceiveOBDProtocol(String protocol) {
		// Should override in subclass
	}

	@Override
	public void onReceiveOBDVersion(String version) {
		// Should override in subclass
	}
}
