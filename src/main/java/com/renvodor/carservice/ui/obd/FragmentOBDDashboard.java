/*
 * Dashboard for the OBD link that shows either a check panel with vehicle-check progress or a trip
 * panel with distance, times, voltage, temperature, fuel use, cost and score. The base-class
 * callbacks feed it. Stage codes change the check text and, at completion, the panel. Trip records
 * fill the figures, and fault-code lists set both the summary text and what a tap opens. onStart
 * replays the application's cached connection state so a reattached view matches the link at once.
 * Tapping the summary pushes a fault-code screen onto the parent fragment's back stack.
 */
package com.renvodor.carservice.ui.obd;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvodor.RenvodorApplication;
import com.renvodor.carservice.R;
import com.renvodor.carservice.ui.CommonOBDFragment;
import com.renvodor.carservice.ui.CommonSubFragment;
import com.renvodor.carservice.ui.carcenter.FragmentDTC;
import com.renvodor.entity.Car;
import com.renvodor.entity.TripRecord;
import com.renvodor.obd.OBDService;
import com.renvodor.util.AniUtil;
import com.renvodor.util.DateUtil;
import com.renvodor.util.StringUtil;
import com.renvodor.util.TypefaceUtil;
import com.renvodor.widget.FilledMeasureView;

import java.util.Date;

public class FragmentOBDDashboard extends CommonOBDFragment implements OnClickListener {

	private TextView mMileageTextView;
	private TextView mDurationTextView;
	private TextView mIdleTextView;
	private TextView mVoltageTextView;
	private TextView mTempTextView;
	/**
	 * The last check text, kept so a reconnect can show it again while the check is still running.
	 */
	private String mCheckString;
	private TextView mCheckTextView;
	private ImageView mRightImageView;
	private TextView mSpeedTextView;
	private TextView mGallonTextView;
	private TextView mCostTextView;
	private TextView mMPGTextView;
	private TextView mScoreTextView;
	private FilledMeasureView mVoltageMeasureView;
	private FilledMeasureView mTempMeasureView;
	
	private View mCheckLayout;
	private View mTripLayout;
	/**
	 * Starts empty so a tap before any fault report opens nothing.
	 */
	private String[] mDTCs = new String[0];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.obd_dashboard, container, false);
		// Digital fonts are applied to the whole inflated tree before its views are looked up.
		TypefaceUtil.setDigitalFonts(view);
		mCheckTextView = (TextView) view.findViewById(R.id.process);
		mMileageTextView = (TextView) view.findViewById(R.id.mileage);
		mDurationTextView = (TextView) view.findViewById(R.id.duration);
		mIdleTextView = (TextView) view.findViewById(R.id.idle);
		mVoltageTextView = (TextView) view.findViewById(R.id.voltage);
		mTempTextView = (TextView) view.findViewById(R.id.temperature);
		mRightImageView = (ImageView) view.findViewById(R.id.light_right);
		mMPGTextView = (TextView) view.findViewById(R.id.mpg);
		mSpeedTextView = (TextView) view.findViewById(R.id.speed);
		mGallonTextView = (TextView) view.findViewById(R.id.gallon);
		mCostTextView = (TextView) view.findViewById(R.id.cost);
		mScoreTextView = (TextView) view.findViewById(R.id.score);
		mVoltageMeasureView = (FilledMeasureView) view.findViewById(R.id.battery);
		mTempMeasureView = (FilledMeasureView) view.findViewById(R.id.thermometer);
		
		mCheckLayout = view.findViewById(R.id.car3d);		
		mTripLayout = view.findViewById(R.id.trip_layout);		

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Starts the flashing animation on the right light and makes the check text tappable.
		AniUtil.setFlashAni(mRightImageView);
		mCheckTextView.setOnClickListener(this);
	}


	@Override
	public void onStart() {
		super.onStart();
		// Passes error 0 because no error code is known here. Only the disconnected and connected
		// states change the view.
		onReceiveStateChange(RenvodorApplication.getInstance().mConnectState, 0);
	}

	private void updateCheckView(String str) {
		mCheckString = str;
		mCheckTextView.setText(mCheckString);
	}

	@Override
	public void onReceiveOBDDTC(String[] dtcs) {
		// dtcs must not be null, since its length is read. An empty list shows the
		// vehicle-check-normal text; otherwise the count is shown, so 3 codes give "found 3
		// faults".
		mDTCs = dtcs;
		if (mDTCs.length < 1) {
			updateCheckView("车辆体检正常");
		} else {
			updateCheckView("发现" + mDTCs.length + "处异常");			
		}
	}

	@Override
	public void onReceiveOBDState(TripRecord trip) {
		// Refreshes the fault summary from the application's cached codes before filling in the
		// figures.
		onReceiveOBDDTC(RenvodorApplication.getInstance().mOBDDTC);
		mMileageTextView.setText(StringUtil.obdValueOf(trip.distance));
		// Splits the count into hh:mm:ss. For example, 3725 gives 01:02:05: 3725/3600 = 1, then
		// 125/60 = 2, then 125%60 = 5. The idle time below follows the same steps.
		mDurationTextView.setText(String.format("%02d:%02d:%02d", (int)(trip.duration / 3600.0f), (int)(trip.duration % 3600.0f) / 60, (int)trip.duration % 3600 % 60));
		mIdleTextView.setText(String.format("%02d:%02d:%02d", (int)trip.idleDuration / 3600, (int)(trip.idleDuration % 3600.0f) / 60, (int)trip.idleDuration % 3600 % 60));
		mVoltageTextView.setText(StringUtil.obdValueOf(trip.vol, 1));
		mVoltageMeasureView.setFilledValue(trip.vol);
		mTempTextView.setText(StringUtil.obdValueOf((int)trip.ect));
		mTempMeasureView.setFilledValue(trip.ect);
		float gallon = trip.gallon;
		// A zero or negative distance shows a placeholder instead of dividing by zero. Otherwise
		// this is fuel per 100 distance units, so 6 over 75 gives 6 / 0.75 = 8.0.
		if (trip.distance <= 0) {
			mMPGTextView.setText("-.--");
		} else {
			float mpg = gallon / (trip.distance / 100.0f);
			mMPGTextView.setText(StringUtil.obdValueOf(mpg));
		}
		// Distance per unit of duration, scaled by 3600. When duration is zero the field keeps its
		// last value.
		if (trip.duration > 0) {
			mSpeedTextView.setText(StringUtil.obdValueOf(trip.distance / trip.duration * 3600));
		}
		mGallonTextView.setText(StringUtil.obdValueOf(gallon));
		// Cost is the fuel price times the fuel used on this trip.
		mCostTextView.setText(StringUtil.obdValueOf(Car.mFuelPrice * gallon));
		mScoreTextView.setText(StringUtil.obdValueOf(trip.mScore));
	}

	@Override
	public void onReceiveCheckProcess(int process) {
		// Each stage code shows its progress text. Completion swaps the check panel for the trip
		// panel, and unknown codes change nothing.
		switch (process) {
		case OBDService.CHECK_VERSION:  
			updateCheckView("检查硬件版本...");
			break;
		case OBDService.CHECK_DP:
			updateCheckView("扫描通讯协议...");
			break;
		case OBDService.CHECK_RT:
			updateCheckView("同步硬件时钟...");
			break;
		case OBDService.CHECK_RPM:
            updateCheckView("检查RPM信息...");
			break;
		case OBDService.CHECK_DTCS:
			updateCheckView("扫描故障码...");
			break;
		case OBDService.CHECK_PENDING_DTCS:
			updateCheckView("扫描未决故障码...");
			break;
		case OBDService.CHECK_TRIP:
			updateCheckView("扫描行驶记录...");
			break;
		case OBDService.CHECK_COMPLETED:
			// check finished: show the trip data
			mCheckLayout.setVisibility(View.GONE);
			mTripLayout.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	@Override
	public void onReceiveTripProcess(long time, long current, long total) {
		// time is in seconds, so it is scaled to milliseconds for Date. The text shows the
		// record's date and its position, for example (3/10).
		Date date = new Date(time * 1000L);
		updateCheckView("行驶记录:" + DateUtil.mFormatGeneralShort.format(date) +"(" + current + "/" + total + ")");
	}

	@Override
	public void onReceiveStateChange(int state, int error) {
		switch (state) {
		// State 0 resets the view to the check panel and shows the cached trip data, then the
		// not-connected text over the fault summary that the trip data shows.
		case OBDService.CONNECT_STATE_DISCONNECTED: 
			mCheckLayout.setVisibility(View.VISIBLE);
			mTripLayout.setVisibility(View.GONE);
			onReceiveOBDState(RenvodorApplication.getInstance().mOBDState);
			updateCheckView("未连接车内网络");
			break;
		case OBDService.CONNECT_STATE_CONNECTED:
			// A check that finished before this view started shows the trip panel and the current
			// summary straight away. Otherwise the last stage text is shown again.
			if (RenvodorApplication.getInstance().mOBDCheckProcess
					== OBDService.CHECK_COMPLETED) {
				onReceiveCheckProcess(OBDService.CHECK_COMPLETED);
				onReceiveOBDDTC(RenvodorApplication.getInstance().mOBDDTC);
			} else {
				updateCheckView(mCheckString);
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
        // Opens the fault-code screen only when codes exist. The cast requires the parent fragment
        // to be a CommonSubFragment, which holds the nested back stack that the new screen joins.
        if (mDTCs != null && mDTCs.length >= 1) {
        	FragmentDTC f = FragmentDTC.newInstance("", mDTCs);
            ((CommonSubFragment)getParentFragment()).addToBackStack(f);
        }
	}
}
