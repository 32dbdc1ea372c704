/*
 * Shows one day's driving history: totals for mileage, fuel and cost at the top, and a list with
 * one row per trip below it. newInstance puts the date in the arguments and onCreate reads it
 * back. onActivityCreated then titles the screen with the date, binds the list adapter and asks
 * mSimpleRPC for that date's trips, unless a report is already held. onDayTrip stores an arriving
 * report in mDayTrip, the one field that both initViews and the inner adapter read. A share menu
 * item captures the fragment's view as a bitmap and hands it to a share dialog.
 */
package com.renvodor.carservice.ui.history;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renvodor.carservice.R;
import com.renvodor.carservice.ui.CommonRPCFragment;
import com.renvodor.carservice.ui.widget.FragmentAlertShare;
import com.renvodor.common.DayTripInfo;

import java.math.BigDecimal;

public class FragementHistoryDay extends CommonRPCFragment{
	
	private String mDateString;
	/**
	 * Null until onDayTrip delivers a report. While it is null, the header shows the layout's text
	 * and the list is empty.
	 */
	private DayTripInfo mDayTrip;
	private ListView mDetailListView;
	private TextView mMileageTextView;
	private TextView mMPGTextView;
	private TextView mGallonTextView;
	private TextView mCostTextView;
	private TextView mIdleGallonTextView;
	private TextView mIdleCostTextView;
	private ProgressBar mProgressBar;
	
	
	private TripListViewAdapter mTripListViewAdapter;
	
	static FragementHistoryDay newInstance(String date){
		FragementHistoryDay f = new FragementHistoryDay();
		
		Bundle args = new Bundle();
		args.putString("date", date);
		f.setArguments(args);
		
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		
		// The adapter is built here, before any view exists, so onDayTrip can notify it even if a
		// report arrives before the list is bound.
		mTripListViewAdapter = new TripListViewAdapter();
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Stays null when no arguments were set. In that case no query is sent, and the activity
		// title is set to null.
		mDateString = getArguments() != null ? getArguments().getString("date") : null;

	}
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.history_day, container, false);
		
		mMileageTextView =(TextView) v.findViewById(R.id.mileage);
		mMPGTextView = (TextView) v.findViewById(R.id.mpg);
		mGallonTextView = (TextView) v.findViewById(R.id.gallon);
		mCostTextView = (TextView) v.findViewById(R.id.cost);
		mIdleGallonTextView = (TextView) v.findViewById(R.id.idleGallon);
		mIdleCostTextView = (TextView) v.findViewById(R.id.idleCost);
		mDetailListView = (ListView) v.findViewById(R.id.detail_list);
		mProgressBar = (ProgressBar) v.findViewById(R.id.progressbar);
		
		System.out.println("FragementHistoryDay:onCreateView");
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		getActivity().setTitle(mDateString);
		
		mDetailListView.setAdapter(mTripListViewAdapter);
		
		// Sends the query only when a date is known and no report is held yet. If the view is
		// rebuilt while mDayTrip survives, the stored report is reused instead of being fetched
		// again.
		if (mDateString != null && mDayTrip == null) {			
			mSimpleRPC.queryTripByDate(mDateString);
		}
		
		// Fills the header for a report that arrived before the views existed, because onDayTrip
		// skips initViews while the fragment is not visible.
		if (mDayTrip != null) {
			initViews(mDayTrip);
		}
		
		System.out.println("FragementHistoryDay:onActivityCreated");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The item has an empty title, so only the share icon identifies it.
        MenuItem item = menu.add("");
        item.setIcon(R.drawable.icon_share);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        View v = getView();
        // Enabling the drawing cache lets getDrawingCache return a bitmap of the whole fragment
        // view as it is currently drawn, header and list together.
        v.setDrawingCacheEnabled(true);
        Bitmap bm = v.getDrawingCache();

        FragmentAlertShare.newImageInstance(bm).show(getSupportFragmentManager(), "share");
        return true;
    }
    /**
     * Each total is rounded half-up to two decimals. For example, 3.14159 is shown as 3.14 and
     * 0.125 as 0.13.
     */
    private void initViews(DayTripInfo dayReport)
	{
		mMileageTextView.setText(String.valueOf(new BigDecimal(dayReport.mMileage).setScale(2, BigDecimal.ROUND_HALF_UP)));
		mMPGTextView.setText(String.valueOf(new BigDecimal(dayReport.mMPG).setScale(2, BigDecimal.ROUND_HALF_UP)));
		mGallonTextView.setText(String.valueOf(new BigDecimal(dayReport.mGallon).setScale(2, BigDecimal.ROUND_HALF_UP)));
		mCostTextView.setText(String.valueOf(new BigDecimal(dayReport.mCost).setScale(2, BigDecimal.ROUND_HALF_UP)));
		mIdleGallonTextView.setText(String.valueOf(new BigDecimal(dayReport.mIdleGallon).setScale(2, BigDecimal.ROUND_HALF_UP)));
		mIdleCostTextView.setText(String.valueOf( new BigDecimal(dayReport.mIdleCost).setScale(2, BigDecimal.ROUND_HALF_UP)));
	}

	@Override
	public void onDayTrip(DayTripInfo report) {
		mDayTrip = report;
		// The list is refreshed even when the fragment is hidden, so rows are ready as soon as it
		// is shown.
		mTripListViewAdapter.notifyDataSetChanged();
		// isVisible guards against writing to text views that may not be set up yet;
		// onActivityCreated fills them later.
		if(mDayTrip !=null && isVisible()){
			initViews(mDayTrip);
		}
	}
	
	
	
	/**
	 * Reads the enclosing fragment's mDayTrip directly, so notifyDataSetChanged is enough to show
	 * a new report.
	 */
	class TripListViewAdapter extends BaseAdapter{

		TripViewHolder mTripViewHolder;
		
		@Override
		public int getCount() {
			
			// Reporting zero rows while mDayTrip is null means the list asks getView for no rows,
			// which is why getView does not check for null.
			return mDayTrip != null ? mDayTrip.mTrips.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mDayTrip != null ? mDayTrip.mTrips.get(position): null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// Every row is disabled, so the trip list displays data only and rows do not react to
			// taps.
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A new holder is created only for a freshly inflated row. Recycled rows carry
				// their holder in the view's tag, so the findViewById lookups run once per row
				// view.
				mTripViewHolder = new TripViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.history_day_item, null);
				mTripViewHolder.mCornerView = (ImageView)convertView.findViewById(R.id.corner);
				mTripViewHolder.mPositionView = (TextView)convertView.findViewById(R.id.position);
				mTripViewHolder.mDurationView = (TextView)convertView.findViewById(R.id.duration);
				mTripViewHolder.mMileageView = (TextView)convertView.findViewById(R.id.mileage);
				mTripViewHolder.mSpeedView = (TextView)convertView.findViewById(R.id.speed);
				mTripViewHolder.mIdleGallonView = (TextView)convertView.findViewById(R.id.idleGallon);
				mTripViewHolder.mGallonView = (TextView)convertView.findViewById(R.id.gallon);
				mTripViewHolder.mMPGView = (TextView)convertView.findViewById(R.id.mpg);
				mTripViewHolder.mIdleCostView = (TextView)convertView.findViewById(R.id.idleCost);
				mTripViewHolder.mCostView = (TextView)convertView.findViewById(R.id.cost);
				mTripViewHolder.mVssView = (TextView)convertView.findViewById(R.id.vss);
				mTripViewHolder.mVoltageView = (TextView)convertView.findViewById(R.id.voltage);
				mTripViewHolder.mECTView = (TextView)convertView.findViewById(R.id.ect);			
				convertView.setTag(mTripViewHolder);
			}else {
				mTripViewHolder = (TripViewHolder) convertView.getTag();
			}
			
			DayTripInfo.TripInfo item = mDayTrip.mTrips.get(position);
			//position
			mTripViewHolder.mPositionView.setText(String.valueOf(position+1));
			
			//corner
			if(position % 2 == 0){
				mTripViewHolder.mCornerView.setBackgroundResource(R.drawable.cellleftcorner1);
			}else {
				mTripViewHolder.mCornerView.setBackgroundResource(R.drawable.cellleftcorner2);
			}
			
			mTripViewHolder.mDurationView.setText("从 " + item.mStartTime + " 至 " + item.mStopTime + "  共计 " + item.mDuration);
			mTripViewHolder.mMileageView.setText("行驶里程: " + new BigDecimal(item.mMileage).setScale(2, BigDecimal.ROUND_HALF_UP) + "KM");
			mTripViewHolder.mSpeedView.setText("平均车速: " + new BigDecimal(item.mSpeed).setScale(2, BigDecimal.ROUND_HALF_UP) + "KM/H");

			mTripViewHolder.mIdleGallonView.setText("怠速燃油: " + new BigDecimal(item.mIdleGallon).setScale(2, BigDecimal.ROUND_HALF_UP) + "L");
			mTripViewHolder.mGallonView.setText("总燃油: " + new BigDecimal(item.mGallon).setScale(2, BigDecimal.ROUND_HALF_UP) + "L");
			mTripViewHolder.mMPGView.setText("油耗: " + new BigDecimal(item.mMPG).setScale(2, BigDecimal.ROUND_HALF_UP) + "L/100KM");

			mTripViewHolder.mIdleCostView.setText("怠速油费: " + new BigDecimal(item.mIdleCost).setScale(2, BigDecimal.ROUND_HALF_UP) + "￥");
			mTripViewHolder.mCostView.setText("总油费: " + new BigDecimal(item.mCost).setScale(2, BigDecimal.ROUND_HALF_UP) + "￥");

			// Peak speed is rounded half-up to a whole number, so 87.5 is shown as 88. Every other
			// value on the row keeps two decimals.
			mTripViewHolder.mVssView.setText("峰值车速："+new BigDecimal(item.mVss).setScale(0, BigDecimal.ROUND_HALF_UP)+"KM/H");
			mTripViewHolder.mVoltageView.setText("电压: " + new BigDecimal(item.mAvgVoltage).setScale(2, BigDecimal.ROUND_HALF_UP) + "V");
			mTripViewHolder.mECTView.setText("峰值水温: " + new BigDecimal(item.mPeakEct).setScale(2, BigDecimal.ROUND_HALF_UP) + "度");
			
			return convertView;
		}
		
		/**
		 * Caches one row's child views. Instances are stored as the row view's tag.
		 */
		class TripViewHolder{
			ImageView mCornerView;
			TextView mPositionView;
			TextView mDurationView;
			TextView mMileageView;
			TextView mSpeedView;
			TextView mIdleGallonView;
			TextView mGallonView;
			TextView mMPGView;
			TextView mIdleCostView;
			TextView mCostView;
			TextView mVssView;
			TextView mVoltageView;
			TextView mECTView;
		}
		
	}

}
