/*
 * Displays live trip data as three grid gauges and three text readouts, with two images set
 * flashing once the activity exists. onCreateView binds every view, onActivityCreated starts the
 * animations, and OBD callbacks then flow through onReceiveOBDState into updateView, which gives
 * each grid a derived average and a current reading. The grids are cleared when the connection is
 * disconnected, checked on start through the application's shared connect state and again on each
 * onReceiveStateChange.
 */
package com.renvodor.carservice.ui.obd;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvodor.RenvodorApplication;
import com.renvodor.carservice.R;
import com.renvodor.carservice.ui.CommonOBDFragment;
import com.renvodor.entity.TripRecord;
import com.renvodor.obd.OBDService;
import com.renvodor.util.AniUtil;
import com.renvodor.util.StringUtil;
import com.renvodor.util.TypefaceUtil;
import com.renvodor.widget.GridView;

public class FragmentOBDRealtime extends CommonOBDFragment {
	private ImageView mLeftImageView;
	private ImageView mRightImageView;
	private GridView mMPGGridView;
	private GridView mSpeedGridView;
	private GridView mRPMGridView;
	
	private TextView mMPGTextView;
	private TextView mSpeedTextView;
	private TextView mRPMTextView;
	
	/**
	 * Latest readings cached by onReceiveOBDState; updateView prints these to the text views, so
	 * they must be set before it runs.
	 */
	private float mMPG;
	private int mSpeed;
	private int mRPM;
	
	public FragmentOBDRealtime() {
		super();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.obd_realtime, container, false);
		TypefaceUtil.setDigitalFonts(view);
		
		mRightImageView = (ImageView) view.findViewById(R.id.light_right);
		mLeftImageView = (ImageView) view.findViewById(R.id.light_left);
		
		mMPGGridView = (GridView) view.findViewById(R.id.mpg);
		mSpeedGridView = (GridView) view.findViewById(R.id.speed);
		mRPMGridView = (GridView) view.findViewById(R.id.rpm);
		
		mMPGTextView = (TextView) view.findViewById(R.id.mpg_text);
		mSpeedTextView = (TextView) view.findViewById(R.id.vss_text);
		mRPMTextView = (TextView) view.findViewById(R.id.rpm_text);
		return view;
	}
		
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The images are bound in onCreateView, which runs before this callback, so both are
		// non-null here.
		AniUtil.setFlashAni(mLeftImageView);
		AniUtil.setFlashAni(mRightImageView);
	}
	
	@Override
	public void onStart() {
		System.out.println("fragment onStart");
		// 0: not connected
		if (RenvodorApplication.getInstance().mConnectState == OBDService.CONNECT_STATE_DISCONNECTED){
			mMPGGridView.clear();
			mSpeedGridView.clear();
			mRPMGridView.clear();
		}
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}	

	private void updateView(TripRecord data){
			// Average fuel use per 100 distance units: for gallon 6 and distance 200 this is 6 /
			// (200 / 100) = 3. A distance of zero or below shows 0 instead.
			if (data.distance > 0){
				mMPGGridView.updateData(data.gallon/(data.distance/100), data.mpg);
			}else{
				mMPGGridView.updateData(0, data.mpg);
			}
			// Average speed is distance divided by duration, scaled by 3600; a duration of zero or
			// below shows 0 instead.
			if (data.duration > 0){
				mSpeedGridView.updateData(data.distance/data.duration * 3600,data.vss);
			}else{
				mSpeedGridView.updateData(0, data.vss);
			}
			// The RPM grid gets -1 where the other grids get a derived average.
			mRPMGridView.updateData(-1.0f,data.rpm);
			
			// Each grid is redrawn after its data changes.
			mMPGGridView.invalidate();
			mSpeedGridView.invalidate();
			mRPMGridView.invalidate();
			mMPGTextView.setText(StringUtil.obdValueOf(mMPG));
			mSpeedTextView.setText(StringUtil.obdValueOf(mSpeed));
			mRPMTextView.setText(StringUtil.obdValueOf(mRPM));
	}
	@Override
	public void onReceiveOBDState(TripRecord data) {
		// The casts truncate speed and RPM to whole numbers for the text readouts only; the grids
		// still receive the unrounded values from data.
		mMPG = data.mpg;
		mSpeed = (int) data.vss;
		mRPM = (int) data.rpm;
		updateView(data);		
	}
	@Override
	public void onReceiveStateChange(int state,int reason){
		switch(state){
		// Only disconnection has an effect; every other state leaves the grids as they are.
		case OBDService.CONNECT_STATE_DISCONNECTED:
			mMPGGridView.clear();
			mSpeedGridView.clear();
			mRPMGridView.clear();
			break;
			
			default:
				break;
		}
		
	}
	


	
}
