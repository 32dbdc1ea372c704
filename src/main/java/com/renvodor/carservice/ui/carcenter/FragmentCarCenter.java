/*
 * Shows a car dashboard: it builds the screen, opens a detail fragment for each tapped tile, and
 * fills mileage, maintenance, diagnostics, engine temperature, voltage, drive score and ranking
 * sliders from a CarState. onCreateView caches view references, and onActivityCreated wires
 * listeners and shows the plate and brand from the static Car fields. onStart replays any pending
 * push message and asks mSimpleRPC for fresh state, which arrives in onCarState and is drawn by
 * updateView. The push receiver is registered in onResume and unregistered in onStop, and the
 * pending message lives in the static GexinMsgReceiver.mUnReadMessage shared with the push code.
 */
package com.renvodor.carservice.ui.carcenter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renvodor.RenvodorApplication;
import com.renvodor.carservice.R;
import com.renvodor.carservice.ui.CommonRPCFragment;
import com.renvodor.carservice.ui.history.FragmentHistoryChart;
import com.renvodor.carservice.ui.personal.FragmentSetCar;
import com.renvodor.carservice.ui.widget.FragmentAlertShare;
import com.renvodor.common.CarState;
import com.renvodor.common.InboxMessage;
import com.renvodor.entity.AppUser;
import com.renvodor.entity.Car;
import com.renvodor.push.GexinMsgReceiver;
import com.renvodor.util.AniUtil;
import com.renvodor.util.CarBrandUtil;
import com.renvodor.util.StringUtil;
import com.renvodor.util.TypefaceUtil;
import com.renvodor.widget.PercentSlider;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Acts as the click listener for every tile, so each clickable view's id must have a case in
 * onClick to do anything. The view fields are set in onCreateView and are only usable while the
 * fragment has a view.
 */
public class FragmentCarCenter extends CommonRPCFragment implements View.OnClickListener, Animation.AnimationListener, ViewTreeObserver.OnGlobalLayoutListener {
	private View mMileageView;
	private View mMaintainView;
	private View mStateView;
	private View mMonthReview;
	private View mRemainView;
	private View mMileageStatView;
	private View mMPGStatView;
	private View mCostStatView;
	private View mMileageFlashView;
	private View mMaintainFlashView;
	private View mCheckFlashView;
	private ImageView mBrandView;
	private ImageView mDTCImage;
	private TextView mDTCTextView;
	private View mWeizhangView;
	private View mInboxView;
	private TextView mMileageUpdateTimeTextView;
	private TextView mCarNo;
	private TextView mCurrentMileageTextView;
	private TextView mNextMaintainMileageTextView;
	private TextView mNextMaintainDaysTextView;
	private TextView mDayMileageTextView;
	private TextView mMPGTextView;
	private TextView mYearCostTextView;
	private TextView mWeizhangTextView;
	private TextView mMonthReviewTextView;
	private TextView mNotificationTextView;
	private TextView mInboxTextView;
	private TextView mECTTextView;
	private TextView mVoltageTextView;
	private TextView mDriveScoreTextView;
	private PercentSlider mMileageSlider;
	private PercentSlider mMPGSlider;
	private PercentSlider mCostSlider;
	
	/**
	 * Patterns give a two-digit year, month and day, the first also with hours and minutes;
	 * Locale.CHINA fixes the symbols used.
	 */
	private SimpleDateFormat mTimeFormat = new SimpleDateFormat("yy/MM/dd HH:mm", Locale.CHINA);
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("yy/MM/dd", Locale.CHINA);
	
	private int mImageLayoutWidth = 0;
	
	/**
	 * Sets the title through setTitle, so the title comes from the caller rather than from
	 * arguments in a Bundle.
	 */
	public static FragmentCarCenter newInstance(String title) {
		FragmentCarCenter f = new FragmentCarCenter();
		f.setTitle(title);
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.carcenter_main, container, false);

		mBrandView = (ImageView) view.findViewById(R.id.brand);
		mCarNo = (TextView) view.findViewById(R.id.carno);
		mDTCImage = (ImageView)view.findViewById(R.id.dtcImg);
		
		mMileageView = view.findViewById(R.id.mileage_layout);
		mMaintainView = view.findViewById(R.id.maintain);
		mStateView = view.findViewById(R.id.state);
		mMileageStatView = view.findViewById(R.id.mileage_stat);
		mMPGStatView = view.findViewById(R.id.mpg_stat);
		mCostStatView = view.findViewById(R.id.cost_stat);
		mMonthReview = view.findViewById(R.id.monthreview);
		mWeizhangView = view.findViewById(R.id.weizhang);
		mRemainView = view.findViewById(R.id.remain);
		mInboxView = view.findViewById(R.id.inbox);
		mMileageFlashView = view.findViewById(R.id.mileage_setting);
		mMaintainFlashView = view.findViewById(R.id.right_arrow_maintain);
		mCheckFlashView = view.findViewById(R.id.right_arrow_check);
		
		mMileageSlider = (PercentSlider) view.findViewById(R.id.mileageSlider);
		mMPGSlider = (PercentSlider) view.findViewById(R.id.mpgSlider);
		mCostSlider = (PercentSlider) view.findViewById(R.id.costSlider);
		
		mCurrentMileageTextView = (TextView)view.findViewById(R.id.mileage);
		// The digital font goes on both the mileage number and its unit label so the two match.
		TypefaceUtil.setDigitalFonts(mCurrentMileageTextView);
		TypefaceUtil.setDigitalFonts(view.findViewById(R.id.km));
		
		mMileageUpdateTimeTextView = (TextView)view.findViewById(R.id.maintain_time);
		mNextMaintainMileageTextView = (TextView) view.findViewById(R.id.maintain_mileage);
		mNextMaintainDaysTextView = (TextView) view.findViewById(R.id.maintain_days);

		mDayMileageTextView = (TextView) view.findViewById(R.id.mileage_stat_text);
		mMPGTextView = (TextView) view.findViewById(R.id.mpg_stat_text);
		mYearCostTextView = (TextView) view.findViewById(R.id.cost_stat_text);
		mWeizhangTextView = (TextView)view.findViewById(R.id.weizhang_text);
		mMonthReviewTextView = (TextView)view.findViewById(R.id.monthreview_text);
		mNotificationTextView = (TextView)view.findViewById(R.id.remain_text);
		mInboxTextView = (TextView)view.findViewById(R.id.inbox_text);
		
		mECTTextView = (TextView) view.findViewById(R.id.ect_value);
		mVoltageTextView = (TextView) view.findViewById(R.id.voltage_value);
		mDriveScoreTextView = (TextView) view.findViewById(R.id.drivescore_value);
		
		mDTCTextView = (TextView) view.findViewById(R.id.dtc);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Without this call onCreateOptionsMenu would not run and the share icon would not appear.
		setHasOptionsMenu(true);
		mMileageView.setOnClickListener(this);
		mMaintainView.setOnClickListener(this);
		mStateView.setOnClickListener(this);
		mMileageStatView.setOnClickListener(this);
		mMPGStatView.setOnClickListener(this);
		mCostStatView.setOnClickListener(this);
		mMonthReview.setOnClickListener(this);
		mWeizhangView.setOnClickListener(this);
		mRemainView.setOnClickListener(this);
		mInboxView.setOnClickListener(this);
		mBrandView.setOnClickListener(this);
		
		// Makes the three hint arrows flash to draw the eye to the settings tiles.
		AniUtil.setFlashAni(mMileageFlashView);
		AniUtil.setFlashAni(mMaintainFlashView);
		AniUtil.setFlashAni(mCheckFlashView);
		
		// Only null counts as "no plate set"; an empty plate string is shown as an empty label.
		// The brand check below treats both null and empty as missing and falls back to the
		// generic icon.
		if (Car.mCarNo == null) {
			mCarNo.setText("请设置车辆");
		} else {
			mCarNo.setText(Car.mCarNo);
		}
		if (Car.mBrand == null || Car.mBrand.isEmpty()) {
			mBrandView.setImageResource(R.drawable.icon_brand);
		} else {
			mBrandView.setImageBitmap(CarBrandUtil.getBrandImage(Car.mBrand));
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The item has an empty title and only an icon; onOptionsItemSelected does not check the
		// item, so any menu selection starts a share.
		MenuItem item = menu.add("");
		item.setIcon(R.drawable.icon_share);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Turns on the drawing cache of the fragment's root view and shares that bitmap, i.e. a
		// screenshot of the dashboard as it is drawn now.
		View v = getView();
		v.setDrawingCacheEnabled(true);
		Bitmap bm = v.getDrawingCache();
		FragmentAlertShare.newImageInstance(bm).show(getSupportFragmentManager(), "share");
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
		// A push message that came in while the fragment was stopped is handled first, which may
		// open its target screen right away.
		if (GexinMsgReceiver.mUnReadMessage != null) {
			onReceiveMessage(GexinMsgReceiver.mUnReadMessage);
		}
		// Requests fresh car state; the screen is redrawn when the result is delivered to
		// onCarState.
		mSimpleRPC.queryCarState();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The receiver is live from resume until stop, so push messages reach onReceiveMessage
		// only in that window.
		RenvodorApplication.getInstance().registerPushBroadcastReceiver(mPushBroadcastReceiver);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		RenvodorApplication.getInstance().unregisterPushBroadcastReceiver(mPushBroadcastReceiver);
	}
	
	@Override
	public void onNativeBack() {
		// Redraws from the state cached on the application object, without a new query.
		updateView(RenvodorApplication.getInstance().mCarState, true);
	}

	int lastId;

	@Override
	public void onClick(View v) {
		// Each dashboard tile maps to one detail fragment pushed onto the back stack; unknown ids
		// do nothing.
		switch (v.getId()) {
			case R.id.maintain:
				// The maintenance advice needs brand, model and trim; if any is empty the user is
				// sent to the car settings screen instead.
				if (StringUtil.isEmpty(Car.mBrand) || StringUtil.isEmpty(Car.mModel) || StringUtil.isEmpty(Car.mTrim)) {
					addToBackStack(FragmentSetCar.newInstance("车辆设置"));
				} else {
					addToBackStack(FragmentMaintain.newInstance("车型标准保养建议"));
				}
				break;
			case R.id.weizhang:
				addToBackStack(FragmentWeizhang.newInstance("违章查询"));
				break;
			case R.id.state:
				// Passes the fault code array from the application's cached state, which can be
				// null.
				addToBackStack(FragmentDTC.newInstance("车况诊断", RenvodorApplication.getInstance().mCarState.mDTC));
				break;
			case R.id.mileage_layout:
				// Unlike the other tiles, mileage settings go into the fragment_mileage container
				// through the native back stack.
				addToNativeBackStack(R.id.fragment_mileage, FragmentSetMileage.newInstance("里程设置"));
				break;
			case R.id.brand:
				addToBackStack(FragmentSetCar.newInstance("车辆设置"));
				break;
			case R.id.mileage_stat:
				addToBackStack(FragmentHistoryChart.newInstance("里程统计", "mileage"));
				break;
			case R.id.mpg_stat:
				addToBackStack(FragmentHistoryChart.newInstance("油耗统计", "mpg"));
				break;
			case R.id.cost_stat:
				addToBackStack(FragmentCarCost.newInstance("年度花费"));
				break;
			case R.id.monthreview:
				addToBackStack(FragmentMonthReport.newInstance("周期报告"));
				break;
			case R.id.inbox:
				addToBackStack(FragmentCloudInbox.newInstance("消息中心"));
				break;
			case R.id.remain:
				addToBackStack(FragmentRemind.newInstance("车务提醒"));
				break;

			default:
				break;
		}
	}	

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
	
	private void updateView(CarState state, boolean update) {
		mInboxTextView.setText(String.format("%d", state.inboxUnread));
		// The cast truncates the mileage, e.g. 12345.9 shows as "12345".
		mCurrentMileageTextView.setText(String.valueOf((int) state.mCurrentMileage));
		// A null or empty update time shows a dashed placeholder in the same layout as a real time
		// stamp.
		if (state.mMileageUpdateTime == null|| state.mMileageUpdateTime.length() < 1) {
			mMileageUpdateTimeTextView.setText("--/--/-- --:--");
		} else {
			mMileageUpdateTimeTextView.setText(state.mMileageUpdateTime);
		}
		mNextMaintainMileageTextView.setText(String.valueOf(state.mNextMaintainMileage));
		mNextMaintainDaysTextView.setText(String.valueOf(state.mNextMaintainDays));
		
		// The OK icon is the default; the branches below replace it with the alert icon where
		// needed.
		mDTCImage.setImageResource(R.drawable.check_ok);
		// Diagnostics count as never run when there is no hardware serial, no DTC time, or a time
		// containing the all-zero date "00/00/00"; then the alert icon and a "not yet checked"
		// text are shown.
		if(AppUser.mHardwareSerial == null || StringUtil.isEmpty(AppUser.mHardwareSerial) || state.mDTCUpdateTime == null || state.mDTCUpdateTime.contains("00/00/00")){
			mDTCTextView.setText("您尚未通过iDriveLink进行爱车检测");
			mDTCImage.setImageResource(R.drawable.check_alert);
		}else{
			// A null array and an empty array both mean no faults; the empty case keeps the OK
			// icon set above.
			if (state.mDTC == null){
				mDTCTextView.setText("您的爱车不存在异常");
				mDTCImage.setImageResource(R.drawable.check_ok);
			}else if (state.mDTC.length > 0) {
				// For example, three fault codes show "3" between the spaces of the message, with
				// the alert icon.
				mDTCTextView.setText("您的爱车存在  " + state.mDTC.length + "  处异常");
				mDTCImage.setImageResource(R.drawable.check_alert);
				
			} else {
				mDTCTextView.setText("您的爱车不存在异常");
			}			
		}
		mDayMileageTextView.setText(StringUtil.obdValueOf(state.mDayMileage, 1));
		mMPGTextView.setText(StringUtil.obdValueOf(state.mMPG, 2));
		mYearCostTextView.setText(StringUtil.obdValueOf(state.mYearCost, 1));
		mWeizhangTextView.setText(String.valueOf(state.mWeizhangCount));
		mMonthReviewTextView.setText(String.valueOf(state.mUnreadMonthReview));
		mNotificationTextView.setText(String.valueOf(state.mNotification));
		
		// Engine temperature above 110 is orange-red, 106 to 110 yellow, 1 to 105 blue; e.g. 108
		// shows "108℃" in yellow. Zero or below means no reading and shows a grey "--".
		if (state.mECT > 0) {
			mECTTextView.setText(String.format("%d℃", state.mECT));
			if (state.mECT > 110) {
				mECTTextView.setTextColor(Color.rgb(0xff, 0x6a, 0x3b));
			} else if (state.mECT > 105) {
				mECTTextView.setTextColor(Color.rgb(0xf4, 0xcb, 0x0f));
			} else {
				mECTTextView.setTextColor(Color.rgb(0x49, 0xac, 0xf6));
			}
		} else {
			mECTTextView.setText("--");
			mECTTextView.setTextColor(Color.GRAY);
		}
		
		// Voltage below 13 is orange-red, from 13 up to but not including 13.8 yellow, 13.8 and up
		// blue; e.g. 13.5 shows "13.5V" in yellow. Zero or below shows a grey "--".
		if (state.mVoltage > 0) {
			mVoltageTextView.setText(String.format("%.1fV", state.mVoltage));
			if (state.mVoltage < 13) {
				mVoltageTextView.setTextColor(Color.rgb(0xff, 0x6a, 0x3b));
			} else if (state.mVoltage < 13.8) {
				mVoltageTextView.setTextColor(Color.rgb(0xf4, 0xcb, 0x0f));
			} else {
				mVoltageTextView.setTextColor(Color.rgb(0x49, 0xac, 0xf6));
			}
		} else {
			mVoltageTextView.setText("--");
			mVoltageTextView.setTextColor(Color.GRAY);
		}
		
		// The drive score has no "no reading" case, so 0 shows "0分" in orange-red; below 60 is
		// orange-red, 60 to 79 yellow, 80 and up blue.
		mDriveScoreTextView.setText(String.format("%d分", state.mDriveScore));
		if (state.mDriveScore < 60) {
			mDriveScoreTextView.setTextColor(Color.rgb(0xff, 0x6a, 0x3b));
		} else if (state.mDriveScore < 80) {
			mDriveScoreTextView.setTextColor(Color.rgb(0xf4, 0xcb, 0x0f));
		} else {
			mDriveScoreTextView.setTextColor(Color.rgb(0x49, 0xac, 0xf6));
		}
		
		// Each slider animates to its ranking value in its own fixed colour, and this runs on
		// every redraw.
		mMileageSlider.startAnimate(state.mPaimingDayMileage, Color.rgb(0x3f, 0xae, 0xf0));
		mMPGSlider.startAnimate(state.mPaimingMPG, Color.rgb(0xff, 0x7a, 0x51));
		mCostSlider.startAnimate(state.mPaimingYearCost, Color.rgb(0xa6, 0xd4, 0x62));
	}

	@Override
	public void onResponse() {
	}
	
	/**
	 * The base class gets the state first; the screen is only redrawn while visible, so a hidden
	 * fragment keeps its old figures until a later state arrives or onNativeBack runs.
	 */
	@Override
	public void onCarState(CarState state) { 
		super.onCarState(state);
		if (isVisible()) {
			updateView(state, true);
		}
	}
	
	private boolean firstLoad = true;
	@SuppressLint("NewApi")
	@Override
	public void onGlobalLayout() {
	}

	/**
	 * Routes a push message to the screen named by its target. The pending message is cleared in
	 * every case, including a null or unknown target, so onStart will not replay it. An unknown
	 * target only clears it.
	 */
	@Override
	public void onReceiveMessage(InboxMessage msg) {
		if (msg.mTarget != null) {
			if (msg.mTarget.equals("maintain")) {
				GexinMsgReceiver.mUnReadMessage = null;
				addToBackStack(FragmentMaintain.newInstance("车型标准保养建议"));
			} else if (msg.mTarget.equals("weizhang")) {
				GexinMsgReceiver.mUnReadMessage = null;
				addToBackStack(FragmentWeizhang.newInstance("违章查询"));
			} else if (msg.mTarget.equals("report")) {
				GexinMsgReceiver.mUnReadMessage = null;
				addToBackStack(FragmentMonthReport.newInstance("周期报告"));
			} else if (msg.mTarget.equals("chewu")) {
				GexinMsgReceiver.mUnReadMessage = null;
				addToBackStack(FragmentRemind.newInstance("车务提醒"));
			} else if (msg.mTarget.equals("inbox")) {
				GexinMsgReceiver.mUnReadMessage = null;
				addToBackStack(FragmentCloudInbox.newInstance("消息中心"));
			}
		}
		GexinMsgReceiver.mUnReadMessage = null;
	}
}
