/*
 * Shows a fixed 14-row table of engine readings, where each row's name, unit, range, range unit
 * and current value sit at the same index in five parallel arrays. onReceiveOBDExtra copies the
 * version and protocol strings held by the application, plus the formatted fields of an OBDExtra,
 * into mStateValues. It then asks the adapter to rewrite only the visible rows in place. A
 * disconnect state swaps in a fresh copy of the defaults. The adapter is also the list's scroll
 * listener, and it skips these in-place refreshes while the list is moving.
 */
package com.renvodor.carservice.ui.obd;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvodor.RenvodorApplication;
import com.renvodor.carservice.R;
import com.renvodor.carservice.ui.CommonOBDFragment;
import com.renvodor.common.OBDExtra;
import com.renvodor.obd.OBDService;
import com.renvodor.util.AniUtil;
import com.renvodor.util.StringUtil;
import com.renvodor.util.TypefaceUtil;

public class FragmentOBDExtra extends CommonOBDFragment {
	private static final String TAG = "FragmentOBDExtra";
	
	private Context mContext;
	
	private ListView mStateListView;
	private ImageView mLeftImageView;

	/**
	 * Every array below must keep this length of 14, because getCount reads only this one and
	 * getView indexes all five with the same position.
	 */
	private final String[] mStateNames = { "版本信息", "通讯协议", "发动机负荷", "点火提前角", "燃油压力",
			"节气门开度", "进气压力", "进气流速", "进气温度", "车外环境气压", "车外环境温度", "长期燃油修正",
			"油门踏板位置", "油箱油位"};

	private final String[] mStateUnits = { "", "", "", "°", "KPR", "", "G/S",
			"KPR", "°", "KPR", "°", "", "", ""};
	
	private final String[] mStateRegions = {"", "", "0～100", "5～60", "200～300", "0～100",
		"2～50", "30～80", "30～50", "", "", "-30～30", "0～100", "0～100"};
	
	private final String[] mStateRegionUnits = { "", "", "%", "°", "KPR", "%", "G/S",
			"KPR", "°C", "-/-", "-/-", "%", "%", "%"};

	private String[] mDefaultStateValues = { "","", "0.0", "0.0", "0.0", "0.0",
			"0.0", "0", "0", "0", "0", "0.0", "0.0","0.0"};
	
	/**
	 * A copy, so that filling in live readings never changes the defaults; onReceiveStateChange
	 * relies on that when it clones them again.
	 */
	private String[] mStateValues = mDefaultStateValues.clone();
	
	private StateListViewAdapter mStateAdapter = new StateListViewAdapter();
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept so that getView can inflate row layouts from the host activity.
		mContext = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.obd_extra, container, false);
		mStateListView = (ListView) view.findViewById(R.id.state_list);
		mLeftImageView = (ImageView) view.findViewById(R.id.light_left);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AniUtil.setFlashAni(mLeftImageView);
		mStateListView.setAdapter(mStateAdapter);
		// The same object is adapter and scroll listener, so updateView can see mScrollState.
		mStateListView.setOnScrollListener(mStateAdapter);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Pushes the last reading the application holds, so that on start the list shows it rather
		// than the default zeros.
		onReceiveOBDExtra(RenvodorApplication.getInstance().mOBDExtra);
	}
	
	@Override
	public void onStop() {
		System.out.println("fragment onStop");
		super.onStop();
	}
	
	@Override
	public void onReceiveOBDExtra(OBDExtra extra) {
		// Rows 0 and 1 take the application's version and protocol strings as they are; rows 2 to
		// 13 are filled from the extra's fields in display order.
		mStateValues[0] = RenvodorApplication.getInstance().mOBDVersion;
		mStateValues[1] = RenvodorApplication.getInstance().mOBDProtocol;
		mStateValues[2] = StringUtil.obdValueOf(extra.mCalcLoad);
		mStateValues[3] = StringUtil.obdValueOf(extra.mTimingADV);
		mStateValues[4] = StringUtil.obdValueOf(extra.mRtFuelPress);
		mStateValues[5] = StringUtil.obdValueOf(extra.mRtThrottle);
		mStateValues[6] = StringUtil.obdValueOf(extra.mRtMAF);
		mStateValues[7] = StringUtil.obdValueOf(extra.mRtMAP);
		mStateValues[8] = StringUtil.obdValueOf(extra.mRtIAT);
		mStateValues[9] = StringUtil.obdValueOf(extra.mRtBaropress);
		mStateValues[10] = StringUtil.obdValueOf(extra.mAAT);
		mStateValues[11] = StringUtil.obdValueOf(extra.mLongTrim);
		mStateValues[12] = StringUtil.obdValueOf(extra.mPedalPos);
		mStateValues[13] = StringUtil.obdValueOf(extra.mFli);
		
		
		// Refreshes the visible rows in place instead of rebinding the whole list.
		mStateAdapter.updateView();
	}
	
	@Override
	public void onReceiveStateChange(int state, int error) {
		switch(state) {
		case OBDService.CONNECT_STATE_DISCONNECTED:
			// A new array is assigned rather than overwritten; getView and updateView read the
			// field on every call, so they pick up the new array.
			mStateValues = mDefaultStateValues.clone();
			mStateAdapter.updateView();
			break;
		default:
			//do nothing
		}
	}
	
	class StateListViewAdapter extends BaseAdapter implements OnScrollListener {
		private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
		@Override
		public int getCount() {
			return mStateNames.length;
		}

		@Override
		public Object getItem(int position) {
			// Rows have no backing item or id, and isEnabled returning false makes every row
			// unselectable.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			StateViewHolder stateViewHolder = null;
			if (convertView == null)
			{
				stateViewHolder = new StateViewHolder();

				// Inflated with no parent; the holder is stored as the tag, and updateView depends
				// on that tag when it rewrites rows later.
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.obd_extra_item, null);
				TypefaceUtil.setDigitalFonts(convertView);
				stateViewHolder.mStateNameView = (TextView) convertView
						.findViewById(R.id.name);
				stateViewHolder.mStateUnitView = (TextView) convertView
						.findViewById(R.id.unit);
				stateViewHolder.mStateRegionView = (TextView) convertView
						.findViewById(R.id.region);
				stateViewHolder.mStateRegionUnitView = (TextView) convertView
						.findViewById(R.id.region_unit);
				stateViewHolder.mStateValueView = (TextView) convertView
						.findViewById(R.id.value);
				convertView.setTag(stateViewHolder);
			}
			else
			{
				stateViewHolder = (StateViewHolder) convertView.getTag();
			}
			
			// Rows 0 and 1 show their text in the range-unit view and blank the value view. Both
			// branches set both views, because a recycled row may have been bound for the other
			// kind of row.
			if (position < 2) {
				stateViewHolder.mStateValueView.setText("");
				stateViewHolder.mStateRegionUnitView.setText(mStateValues[position]);
			} else {
				stateViewHolder.mStateValueView.setText(mStateValues[position]);
				stateViewHolder.mStateRegionUnitView.setText(mStateRegionUnits[position]);
			}
			
			stateViewHolder.mStateNameView.setText(mStateNames[position]);
			stateViewHolder.mStateUnitView.setText(mStateUnits[position]);
			stateViewHolder.mStateRegionView.setText(mStateRegions[position]);
			
			return convertView;
		}

		public void updateView() {
			Log.i(TAG, "updateView");
			// While the list scrolls, nothing is written; rows that scroll into view still bind
			// current values through getView.
			if (mScrollState == OnScrollListener.SCROLL_STATE_IDLE)
			{
				int firstPos = mStateListView.getFirstVisiblePosition();
				int lastPos = mStateListView.getLastVisiblePosition();
				
				// Child indexes count from the first visible row. With first 3 and last 8, six
				// children are walked, and child 0 is row 3.
				for (int index = 0; index < (lastPos - firstPos + 1); index++) {
					View view = mStateListView.getChildAt(index);
					if (view != null) {
						StateViewHolder stateHolder = (StateViewHolder) view.getTag();
						// Mirrors getView's split, so the version and protocol rows update their
						// range-unit view rather than the value view.
						if ((index + firstPos) < 2) {
							stateHolder.mStateRegionUnitView.setText(mStateValues[index + firstPos]);
							} else {
							stateHolder.mStateValueView.setText(mStateValues[index + firstPos]);
						}
					}
				}
			}
		}
		
		class StateViewHolder 
		{
			TextView mStateNameView;
			TextView mStateUnitView;
			TextView mStateRegionView;
			TextView mStateRegionUnitView;
			TextView mStateValueView;
		}
		

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Holds the latest state reported by the list; only SCROLL_STATE_IDLE lets updateView
			// write.
			mScrollState = scrollState;
		}
	}
}
