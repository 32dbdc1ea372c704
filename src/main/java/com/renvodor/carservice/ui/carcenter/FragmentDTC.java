/*
 * Shows a car-status screen: readings and trend arrows taken from the application's shared
 * CarState, plus a grid of fault-code sections. onCreate builds the adapter and timer,
 * onCreateView binds every view, and onActivityCreated fills the readings, clears the section
 * lists and, if codes were passed in the arguments, asks mSimpleRPC to look them up. The results
 * come back through onDTCInfo. It sorts each detail into keyword sections, refreshes the grid and
 * picks the first section that has codes. After 300 ms a timer task posts to a handler that fakes
 * a tap on that cell, and onItemClick writes the section's codes as HTML into the detail text
 * view.
 */
package com.renvodor.carservice.ui.carcenter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renvodor.RenvodorApplication;
import com.renvodor.carservice.R;
import com.renvodor.carservice.ui.CommonRPCFragment;
import com.renvodor.carservice.ui.widget.FragmentWebView;
import com.renvodor.common.CarState;
import com.renvodor.common.DTCInfo;
import com.renvodor.entity.AppConfig;
import com.renvodor.entity.AppUser;
import com.renvodor.util.StringUtil;
import com.renvodor.widget.ScaleImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

/**
 * Real grid taps and the timer's simulated tap both go through this fragment's onItemClick, so the
 * detail text is built in one place.
 */
public class FragmentDTC extends CommonRPCFragment implements AdapterView.OnItemClickListener {
	private GridView mGridView;
	private SectionAdapter mSectionAdapter;
	private TextView mDTCTextView;

	// 车辆信息成员
	public TextView mECTValue;
	public ImageView mECTChangeIcon;
	public TextView mECTChangeValue;

	public TextView mVoltageValue;
	public ImageView mVoltageChangeIcon;
	public TextView mVoltageChangeValue;

	public TextView mDriveScoreValue;
	public ImageView mDriveScoreChangeIcon;
	public TextView mDriveScoreChangeValue;

	// 开车习惯成员
	public TextView mTDValue;
	public ImageView mTDChangeIcon;
	public TextView mTDChangeValue;

	public TextView mACCValue;
	public ImageView mACCChangeIcon;
	public TextView mACCChangeValue;

	public TextView mDECValue;
	public ImageView mDECChangeIcon;
	public TextView mDECChangeValue;

	public TextView mVSSValue;
	public ImageView mVSSChangeIcon;
	public TextView mVSSChangeValue;

	public TextView mIdleValue;
	public ImageView mIdleChangeIcon;
	public TextView mIdleChangeValue;

	/**
	 * Grid index of the section to auto-select once results arrive. It starts at 0 and is kept
	 * unchanged when no section holds any code.
	 */
	private int mSelectedPosition = 0;

	/**
	 * Grid order follows this list's order. sortDTC uses the last entry as the catch-all for codes
	 * that match no keyword, so that entry must stay last.
	 */
	private List<DTCSection> mDTCSections = new ArrayList<DTCSection>();

	/**
	 * Created in onCreate and cancelled in onDetach. Cancelling drops any pending auto-select task
	 * so it cannot fire after the fragment leaves its activity.
	 */
	private Timer mTimer;

	/**
	 * One grid cell per section. Fault codes are grouped by finding mKeyword inside a code's text,
	 * while mName is only the label shown in the cell.
	 */
	class DTCSection {
		public List<DTCInfo.DTCDetail> mList = new ArrayList<DTCInfo.DTCDetail>();
		public String mName;
		public int mIcon;
		public String mKeyword;

		/**
		 * name is only shown in the cell and keyword is only used for matching, so the two may
		 * differ.
		 */
		public DTCSection(String name, String keyword, int icon) {
			mName = name;
			mIcon = icon;
			mKeyword = keyword;
		}
	}

	/**
	 * Builds the nine fixed sections. The seventh and eighth have a keyword that differs from
	 * their label. The last one is the fallback bucket, and its own keyword can still match a code
	 * directly.
	 */
	public FragmentDTC() {
		mDTCSections.add(new DTCSection("机油", "机油", R.drawable.component_0));
		mDTCSections.add(new DTCSection("冷却液", "冷却液", R.drawable.component_1));
		mDTCSections.add(new DTCSection("火花塞", "火花塞", R.drawable.component_2));
		mDTCSections.add(new DTCSection("滤清器", "滤清器", R.drawable.component_3));
		mDTCSections.add(new DTCSection("变速箱", "变速箱", R.drawable.component_4));
		mDTCSections.add(new DTCSection("气缸", "气缸", R.drawable.component_5));
		mDTCSections.add(new DTCSection("燃油空气", "燃油", R.drawable.component_6));
		mDTCSections.add(new DTCSection("尾气检测", "排放控制", R.drawable.component_7));
		mDTCSections.add(new DTCSection("其他异常", "其他异常", R.drawable.component_8));
	}

	/**
	 * The codes are stored under the "dtcs" key that onActivityCreated reads back. A null or empty
	 * array skips the lookup entirely.
	 */
	public static FragmentDTC newInstance(String title, String[] dtcs) {
		FragmentDTC f = new FragmentDTC();
		f.setTitle(title);
		Bundle b = new Bundle();
		b.putStringArray("dtcs", dtcs);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSectionAdapter = new SectionAdapter();
		// The true flag makes the timer thread a daemon, so a pending task does not keep the
		// process alive.
		mTimer = new Timer(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating with attachToRoot false leaves attaching the view to the fragment framework.
		View rootView = inflater.inflate(R.layout.carcenter_dtc, container, false);
		mGridView = (GridView) rootView.findViewById(R.id.grid);
		mDTCTextView = (TextView) rootView.findViewById(R.id.detail);
		mGridView.setOnItemClickListener(this);
		mECTValue = (TextView) rootView.findViewById(R.id.ectValue);
		mECTChangeIcon = (ImageView) rootView.findViewById(R.id.ectChangeIcon);
		mECTChangeValue = (TextView) rootView.findViewById(R.id.ectChangeValue);

		mVoltageValue = (TextView) rootView.findViewById(R.id.voltageValue);
		mVoltageChangeIcon = (ImageView) rootView.findViewById(R.id.voltageChangeIcon);
		mVoltageChangeValue = (TextView) rootView.findViewById(R.id.voltageChangeValue);

		mDriveScoreValue = (TextView) rootView.findViewById(R.id.driveScoreValue);
		mDriveScoreChangeIcon = (ImageView) rootView.findViewById(R.id.driveScoreChangeIcon);
		mDriveScoreChangeValue = (TextView) rootView.findViewById(R.id.driveScoreChangeValue);

		mTDValue = (TextView) rootView.findViewById(R.id.driveTDValue);
		mTDChangeIcon = (ImageView) rootView.findViewById(R.id.driveTDChangeIcon);
		mTDChangeValue = (TextView) rootView.findViewById(R.id.driveTDChangeValue);

		mACCValue = (TextView) rootView.findViewById(R.id.driveACCValue);
		mACCChangeIcon = (ImageView) rootView.findViewById(R.id.driveACCChangeIcon);
		mACCChangeValue = (TextView) rootView.findViewById(R.id.driveACCChangeValue);

		mDECValue = (TextView) rootView.findViewById(R.id.driveDECValue);
		mDECChangeIcon = (ImageView) rootView.findViewById(R.id.driveDECChangeIcon);
		mDECChangeValue = (TextView) rootView.findViewById(R.id.driveDECChangeValue);

		mVSSValue = (TextView) rootView.findViewById(R.id.driveVSSValue);
		mVSSChangeIcon = (ImageView) rootView.findViewById(R.id.driveVSSChangeIcon);
		mVSSChangeValue = (TextView) rootView.findViewById(R.id.driveVSSChangeValue);

		mIdleValue = (TextView) rootView.findViewById(R.id.driveIdleValue);
		mIdleChangeIcon = (ImageView) rootView.findViewById(R.id.driveIdleChangeIcon);
		mIdleChangeValue = (TextView) rootView.findViewById(R.id.driveIdleChangeValue);
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The null test runs first, so StringUtil.isEmpty only sees a non-null serial. The extra
		// menu item appears only while no hardware serial is bound.
		if (AppUser.mHardwareSerial == null || StringUtil.isEmpty(AppUser.mHardwareSerial)) {	// 如果还没有绑定, 需要显示用户帮助按钮
			menu.add("iDriveLink?").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// onCreateOptionsMenu adds at most one item, so any item routed here opens the help page
		// on the back stack. Returning true marks the selection as handled.
		this.addToBackStack(FragmentWebView.newInstance("使用帮助", AppConfig.mHelpUrl, false));
		return true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The readings are a one-time snapshot taken here and are not refreshed while the screen
		// stays open.
		CarState carState = RenvodorApplication.getInstance().mCarState;
		// Each reading below follows the same pattern: show the value, then let the sign of its
		// change pick the arrow. For example, a change of -2.5 shows the down arrow and the text
		// obdValueOf(2.5, 1) + "%". A change of zero hides the arrow with INVISIBLE, which keeps
		// its layout space, and blanks the text.
		this.mECTValue.setText(String.format("%d℃", carState.mECT));
		if (carState.mECTChange > 0) {
			this.mECTChangeIcon.setImageResource(R.drawable.change_up);
			this.mECTChangeIcon.setVisibility(View.VISIBLE);
			this.mECTChangeValue.setText(StringUtil.obdValueOf(carState.mECTChange, 1) + "%");
		} else if (carState.mECTChange < 0) {
			this.mECTChangeIcon.setImageResource(R.drawable.change_down);
			this.mECTChangeIcon.setVisibility(View.VISIBLE);
			this.mECTChangeValue.setText(StringUtil.obdValueOf(-carState.mECTChange, 1) + "%");
		} else {
			this.mECTChangeIcon.setVisibility(View.INVISIBLE);
			this.mECTChangeValue.setText("");
		}

		// One decimal place, so a voltage of 12.64 shows as "12.6V".
		this.mVoltageValue.setText(String.format("%.1f", carState.mVoltage) + "V");
		if (carState.mVoltageChange > 0) {
			this.mVoltageChangeIcon.setImageResource(R.drawable.change_up);
			this.mVoltageChangeIcon.setVisibility(View.VISIBLE);
			this.mVoltageChangeValue.setText(StringUtil.obdValueOf(carState.mVoltageChange, 1) + "%");
		} else if (carState.mVoltageChange < 0) {
			this.mVoltageChangeIcon.setImageResource(R.drawable.change_down);
			this.mVoltageChangeIcon.setVisibility(View.VISIBLE);
			this.mVoltageChangeValue.setText(StringUtil.obdValueOf(-carState.mVoltageChange, 1) + "%");
		} else {
			this.mVoltageChangeIcon.setVisibility(View.INVISIBLE);
			this.mVoltageChangeValue.setText("");
		}

		this.mDriveScoreValue.setText(String.valueOf(carState.mDriveScore));
		if (carState.mDriveScoreChange > 0) {
			this.mDriveScoreChangeIcon.setImageResource(R.drawable.change_up);
			this.mDriveScoreChangeIcon.setVisibility(View.VISIBLE);
			this.mDriveScoreChangeValue.setText(StringUtil.obdValueOf(carState.mDriveScoreChange, 1) + "%");
		} else if (carState.mDriveScoreChange < 0) {
			this.mDriveScoreChangeIcon.setImageResource(R.drawable.change_down);
			this.mDriveScoreChangeIcon.setVisibility(View.VISIBLE);
			this.mDriveScoreChangeValue.setText(StringUtil.obdValueOf(-carState.mDriveScoreChange, 1) + "%");
		} else {
			this.mDriveScoreChangeIcon.setVisibility(View.INVISIBLE);
			this.mDriveScoreChangeValue.setText("");
		}

		this.mTDValue.setText(String.valueOf(carState.driveScoreTD));
		if (carState.driveScoreTDChange > 0) {
			this.mTDChangeIcon.setImageResource(R.drawable.change_up);
			this.mTDChangeIcon.setVisibility(View.VISIBLE);
			this.mTDChangeValue.setText(StringUtil.obdValueOf(carState.driveScoreTDChange, 1) + "%");
		} else if (carState.driveScoreTDChange < 0) {
			this.mTDChangeIcon.setImageResource(R.drawable.change_down);
			this.mTDChangeIcon.setVisibility(View.VISIBLE);
			this.mTDChangeValue.setText(StringUtil.obdValueOf(-carState.driveScoreTDChange, 1) + "%");
		} else {
			this.mTDChangeIcon.setVisibility(View.INVISIBLE);
			this.mTDChangeValue.setText("");
		}

		this.mACCValue.setText(String.valueOf(carState.driveScoreAcc));
		if (carState.driveScoreAccChange > 0) {
			this.mACCChangeIcon.setImageResource(R.drawable.change_up);
			this.mACCChangeIcon.setVisibility(View.VISIBLE);
			this.mACCChangeValue.setText(StringUtil.obdValueOf(carState.driveScoreAccChange, 1) + "%");
		} else if (carState.driveScoreAccChange < 0) {
			this.mACCChangeIcon.setImageResource(R.drawable.change_down);
			this.mACCChangeIcon.setVisibility(View.VISIBLE);
			this.mACCChangeValue.setText(StringUtil.obdValueOf(-carState.driveScoreAccChange, 1) + "%");
		} else {
			this.mACCChangeIcon.setVisibility(View.INVISIBLE);
			this.mACCChangeValue.setText("");
		}

		this.mDECValue.setText(String.valueOf(carState.driveScoreDec));
		if (carState.driveScoreDecChange > 0) {
			this.mDECChangeIcon.setImageResource(R.drawable.change_up);
			this.mDECChangeIcon.setVisibility(View.VISIBLE);
			this.mDECChangeValue.setText(StringUtil.obdValueOf(carState.driveScoreDecChange, 1) + "%");
		} else if (carState.driveScoreDecChange < 0) {
			this.mDECChangeIcon.setImageResource(R.drawable.change_down);
			this.mDECChangeIcon.setVisibility(View.VISIBLE);
			this.mDECChangeValue.setText(StringUtil.obdValueOf(-carState.driveScoreDecChange, 1) + "%");
		} else {
			this.mDECChangeIcon.setVisibility(View.INVISIBLE);
			this.mDECChangeValue.setText("");
		}

		this.mVSSValue.setText(String.valueOf(carState.driveScoreVss));
		if (carState.driveScoreVssChange > 0) {
			this.mVSSChangeIcon.setImageResource(R.drawable.change_up);
			this.mVSSChangeIcon.setVisibility(View.VISIBLE);
			this.mVSSChangeValue.setText(StringUtil.obdValueOf(carState.driveScoreVssChange, 1) + "%");
		} else if (carState.driveScoreVssChange < 0) {
			this.mVSSChangeIcon.setImageResource(R.drawable.change_down);
			this.mVSSChangeIcon.setVisibility(View.VISIBLE);
			this.mVSSChangeValue.setText(StringUtil.obdValueOf(-carState.driveScoreVssChange, 1) + "%");
		} else {
			this.mVSSChangeIcon.setVisibility(View.INVISIBLE);
			this.mVSSChangeValue.setText("");
		}

		this.mIdleValue.setText(String.valueOf(carState.driveScoreIdle));
		if (carState.driveScoreIdleChange > 0) {
			this.mIdleChangeIcon.setImageResource(R.drawable.change_up);
			this.mIdleChangeIcon.setVisibility(View.VISIBLE);
			this.mIdleChangeValue.setText(StringUtil.obdValueOf(carState.driveScoreIdleChange, 1) + "%");
		} else if (carState.driveScoreIdleChange < 0) {
			this.mIdleChangeIcon.setImageResource(R.drawable.change_down);
			this.mIdleChangeIcon.setVisibility(View.VISIBLE);
			this.mIdleChangeValue.setText(StringUtil.obdValueOf(-carState.driveScoreIdleChange, 1) + "%");
		} else {
			this.mIdleChangeIcon.setVisibility(View.INVISIBLE);
			this.mIdleChangeValue.setText("");
		}

		// The adapter is attached only here, after onCreateView has bound mGridView.
		this.mGridView.setAdapter(mSectionAdapter);
		// sortDTC only appends, so the lists are emptied before each new lookup. Without this,
		// running this method again would show every code twice.
		for (int i = 0; i < this.mDTCSections.size(); i++) {
			this.mDTCSections.get(i).mList.clear();
		}
		String[] dtcs = null;
    	if (this.getArguments() != null) {
    		dtcs = this.getArguments().getStringArray("dtcs");	// 取得检测到的故障码列表
    	}
    	// Only a non-empty array triggers the RPC. Its answer arrives later in onDTCInfo, so the
    	// detail text stays as laid out until then.
    	if (dtcs != null && dtcs.length >= 1) {
    		this.mSimpleRPC.queryDTC(dtcs);
    	} else {
    		this.mDTCTextView.setText("未发现异常");
    	}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.mTimer.cancel();
	}

	/**
	 * Checks each section against three text fields in order: context, Chinese definition,
	 * description. The continue stops after the first hit, so a code is added at most once per
	 * section but can land in several sections. For example, a code whose context contains the
	 * fuel keyword goes to the seventh section. If no section matches, the code falls into the
	 * last section.
	 */
	private void sortDTC(DTCInfo.DTCDetail dtcDetail) {
		boolean isMatch = false;
		for (DTCSection section : mDTCSections) {
			if (dtcDetail.mContext.contains(section.mKeyword)) {
				section.mList.add(dtcDetail);
				isMatch = true;
				continue;
			}
			if (dtcDetail.mDefineCN.contains(section.mKeyword)) {
				section.mList.add(dtcDetail);
				isMatch = true;
				continue;
			}
			if (dtcDetail.mDescription.contains(section.mKeyword)) {
				section.mList.add(dtcDetail);
				isMatch = true;
			}
		}
		//取到最后一项
		if (!isMatch) {
			// Catch-all for codes that match no section keyword.
			mDTCSections.get(mDTCSections.size() - 1).mList.add(dtcDetail);
		}
	}

	@Override
	public void onDTCInfo(TreeMap<String, DTCInfo.DTCDetail> treeMap) {
		// TreeMap iterates in key order, so codes within each section appear sorted by their map
		// key.
		Iterator<Map.Entry<String, DTCInfo.DTCDetail>> iter = treeMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, DTCInfo.DTCDetail> entry = iter.next();
			DTCInfo.DTCDetail dtcDetail = entry.getValue();
			this.sortDTC(dtcDetail);
		}
		// Redraws the cells so that sections which now hold codes get the alert background and
		// icon.
		this.mSectionAdapter.notifyDataSetChanged();
		// Chooses the first section, in grid order, that holds at least one code. If none does,
		// mSelectedPosition keeps its earlier value.
		for (int i = 0; i < this.mDTCSections.size(); i++) {
			if (this.mDTCSections.get(i).mList.size() <= 0) {
				continue;
			}
			this.mSelectedPosition = i;
			break;
		}
		DTCTimerTask timerTask = new DTCTimerTask();
		// The 300 ms delay runs after notifyDataSetChanged, before the handler looks up the grid's
		// child views.
		this.mTimer.schedule(timerTask, 300);
	}

	/**
	 * run() executes on the timer's thread. The handler is created when this task is constructed
	 * in onDTCInfo, so it is bound to that thread's looper, and onItemClick runs there instead of
	 * on the timer thread.
	 */
	class DTCTimerTask extends TimerTask {
		private DTCHandler mDTCHandler = new DTCHandler();
		public DTCTimerTask() {
		}

		@Override
		public void run() {
			// The message carries no data; handleMessage ignores its contents.
			this.mDTCHandler.sendEmptyMessage(0);
		}
		
		class DTCHandler extends Handler {
			@Override
			public void handleMessage(Message msg) {
				 // This simulates a tap on the chosen cell so that its details appear without user
				 // input. The grid's children start at its first visible cell, and a cell that is not
				 // laid out or is scrolled away has no view.
				 onItemClick(null, mGridView.getChildAt(mSelectedPosition - mGridView.getFirstVisiblePosition()),
						 mSelectedPosition, 0);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position is an index into mDTCSections. Each code becomes five labelled lines joined by
		// <br>, with a blank line between codes.
		if (this.mDTCSections.get(position).mList.size() > 0) {
			String text = "";
			for (DTCInfo.DTCDetail dtcDetail : this.mDTCSections.get(position).mList) {
				text += "故障码:" + dtcDetail.mCode
						+ "<br>故障部位:" + dtcDetail.mContext
						+ "<br>制造商:" + dtcDetail.mCar
						+ "<br>故障定义:" + dtcDetail.mDefineCN
						+ "<br>背景知识:" + dtcDetail.mDescription + "<br><br>";
			}
			// Html.fromHtml turns the <br> tags into line breaks in the text view.
			this.mDTCTextView.setText(Html.fromHtml(text));
		} else {
			this.mDTCTextView.setText("未发现异常");
		}
		// This marks the tapped or simulated cell as the only selected one in the grid.
		for (int i = 0; i < mGridView.getChildCount(); i++) {
			// Only children currently attached to the grid exist to be cleared.
			mGridView.getChildAt(i).setSelected(false);
		}
		// view is null when the simulated tap targets a cell that has no view. The text is still
		// shown, but no cell is highlighted.
		if (view != null) {
			view.setSelected(true);
		}
	}

	/**
	 * getItem returns null and getItemId returns 0 because the click handler and getView work only
	 * from the position into mDTCSections.
	 */
	private class SectionAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mDTCSections.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh view is inflated on every call and convertView is ignored. Because of this,
			// an empty section never inherits the alert background from a reused cell, so no else
			// branch is needed to reset it.
			View view = getActivity().getLayoutInflater().inflate(R.layout.carcenter_dtc_item, null);
			ScaleImageView bkView = (ScaleImageView) view.findViewById(R.id.background);
			TextView nameView = (TextView) view.findViewById(R.id.name);
			ImageView componentView = (ImageView) view.findViewById(R.id.component);
			ImageView stateView = (ImageView) view.findViewById(R.id.state);
			nameView.setText(mDTCSections.get(position).mName);
			componentView.setImageResource(mDTCSections.get(position).mIcon);

			// Sections holding codes get the alternate background and the alert icon. Empty ones
			// keep the layout's defaults.
			if (mDTCSections.get(position).mList.size() > 0) {
				bkView.setImageResource(R.drawable.dtc_section_bg_b);
				stateView.setImageResource(R.drawable.alert);
			}
			return view;
		}

	}
}
