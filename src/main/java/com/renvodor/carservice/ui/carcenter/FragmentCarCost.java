/*
 * Shows the current year's car costs as a pie chart plus one row per spending category with its
 * amount and share, and lets the user open a category or add a new cost. onStart asks the server
 * through mSimpleRPC for this year's totals, and onCarCost fills the chart and rows from the eight
 * amounts. onCarCostCommit repeats the same query, so the figures refresh after an edit is saved.
 * Views are looked up in onCreateView and wired in onActivityCreated, so listeners attach only
 * once the layout fields are set.
 */
package com.renvodor.carservice.ui.carcenter;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renvodor.carservice.R;
import com.renvodor.carservice.ui.CommonRPCFragment;
import com.renvodor.carservice.ui.history.FragmentHistoryChart;
import com.renvodor.widget.BingTu;

public class FragmentCarCost extends CommonRPCFragment implements View.OnClickListener{
	/**
	 * Builds the fragment with only a title; the cost figures are fetched later, in onStart.
	 */
	public static FragmentCarCost newInstance(String title){
		FragmentCarCost f = new FragmentCarCost();
		f.setTitle(title);
		return f;
	}
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		// The item has an empty title and shows only the add icon. It is the fragment's sole menu
		// item, so onOptionsItemSelected needs no id check.
		MenuItem item = menu.add("");
		item.setIcon(R.drawable.icon_add);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Passing null data makes the editor start from a blank CarCostData, which it treats as a
		// new record.
		addToBackStack(FragmentCarCostEdit.newInstance("添加花费", null));
		return true;
	}
	/**
	 * Pie chart view; it receives all eight category amounts in the same order as onCarCost's
	 * parameters.
	 */
	public BingTu mBingTu;
	/**
	 * Clickable category rows, each matched by view id in onClick. The two fuel rows lead to a
	 * chart and the rest lead to a record list.
	 */
	public View mIdleGallon;
	public View mDriveGallon;
	public View mWash;
	public View mPark;
	public View mInsurance;
	public View mMaintain;
	public View mWeizhang;
	public View mTraffic;
	
	/**
	 * Amount labels, set by onCarCost as the whole number followed by the currency sign.
	 */
	public TextView mIdleGallonValue;
	public TextView mDriveGallonValue;
	public TextView mWashValue;
	public TextView mParkValue;
	public TextView mInsuranceValue;
	public TextView mMaintainValue;
	public TextView mWeizhangValue;
	public TextView mTrafficValue;
	/**
	 * Share labels with one decimal place, each showing its amount as a percentage of the sum of
	 * all eight.
	 */
	public TextView mIdleGallonPercent;
	public TextView mDriveGallonPercent;
	public TextView mWashPercent;
	public TextView mParkPercent;
	public TextView mInsurancePercent;
	public TextView mMaintainPercent;
	public TextView mWeizhangPercent;
	public TextView mTrafficPercent;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.carcenter_cost, container, false);
		mBingTu = (BingTu)view.findViewById(R.id.bingtu);
		
		
		mIdleGallon = view.findViewById(R.id.idleGallon);
		mDriveGallon = view.findViewById(R.id.driveGallon);
		mWash = view.findViewById(R.id.wash);
		mPark = view.findViewById(R.id.park);
		mInsurance = view.findViewById(R.id.insurance);
		mMaintain = view.findViewById(R.id.maintain);
		mWeizhang = view.findViewById(R.id.weizhang);
		mTraffic = view.findViewById(R.id.traffic);
		
		mIdleGallonValue = (TextView)view.findViewById(R.id.idleGallonValue);
		mDriveGallonValue = (TextView)view.findViewById(R.id.driveGallonValue);
		mWashValue = (TextView)view.findViewById(R.id.washValue);
		mParkValue = (TextView)view.findViewById(R.id.parkValue);
		mInsuranceValue = (TextView)view.findViewById(R.id.insuranceValue);
		mMaintainValue = (TextView)view.findViewById(R.id.maintainValue);
		mWeizhangValue = (TextView)view.findViewById(R.id.weizhangValue);
		mTrafficValue = (TextView)view.findViewById(R.id.trafficValue);
		
		mIdleGallonPercent = (TextView)view.findViewById(R.id.idleGallonPercent);
		mDriveGallonPercent = (TextView)view.findViewById(R.id.driveGallonPercent);
		mWashPercent = (TextView)view.findViewById(R.id.washPercent);
		mParkPercent = (TextView)view.findViewById(R.id.parkPercent);
		mInsurancePercent = (TextView)view.findViewById(R.id.insurancePercent);
		mMaintainPercent = (TextView)view.findViewById(R.id.maintainPercent);
		mWeizhangPercent = (TextView)view.findViewById(R.id.weizhangPercent);
		mTrafficPercent = (TextView)view.findViewById(R.id.trafficPercent);
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Enables the add item built in onCreateOptionsMenu.
		setHasOptionsMenu(true);
		mIdleGallon.setOnClickListener(this);
		mDriveGallon.setOnClickListener(this);
		mWash.setOnClickListener(this);
		mPark.setOnClickListener(this);
		mInsurance.setOnClickListener(this);
		mMaintain.setOnClickListener(this);
		mWeizhang.setOnClickListener(this);
		mTraffic.setOnClickListener(this);
	}
	@Override
	public void onStart(){
		super.onStart();
		// Only the current year is requested, so the screen always shows figures for this year.
		Time t = new Time();
		t.setToNow();
		mSimpleRPC.queryCarCost(String.valueOf(t.year));
	}
	@Override
	public void onCarCost(int idleGallon, int driveGallon, int wash, int park, int insurance, 
			int maintain, int weizhang,
			int traffic){
		// The values are passed straight through, so the chart and the rows show the same numbers.
		mBingTu.initValues(idleGallon, driveGallon, wash, park, insurance, 
				maintain, weizhang, traffic);
		
		mIdleGallonValue.setText(String.format("%d￥", idleGallon));
		mDriveGallonValue.setText(String.format("%d￥", driveGallon));
		mWashValue.setText(String.format("%d￥", wash));
		mParkValue.setText(String.format("%d￥", park));
		mInsuranceValue.setText(String.format("%d￥", insurance));
		mMaintainValue.setText(String.format("%d￥", maintain));
		mWeizhangValue.setText(String.format("%d￥", weizhang));
		mTrafficValue.setText(String.format("%d￥", traffic));
		
		// If every category is zero, the total is taken as 1, so each share shows 0.0% rather than
		// 0.0/0. An int sum of very large amounts can overflow and produce negative or wrong shares.
		int total = Math.max(1, idleGallon + driveGallon + wash + park + insurance + 
				maintain + weizhang + traffic);
		// Example: wash 30 and park 70, with everything else 0, gives a total of 100, so wash
		// shows 30.0% and park 70.0%. The 100.0 double literal keeps this from being integer
		// division.
		mIdleGallonPercent.setText(String.format("%.1f%%", idleGallon * 100.0 / total));
		mDriveGallonPercent.setText(String.format("%.1f%%", driveGallon * 100.0 / total));
		mWashPercent.setText(String.format("%.1f%%", wash * 100.0 / total));
		mParkPercent.setText(String.format("%.1f%%", park * 100.0 / total));
		mInsurancePercent.setText(String.format("%.1f%%", insurance * 100.0 / total));
		mMaintainPercent.setText(String.format("%.1f%%", maintain * 100.0 / total));
		mWeizhangPercent.setText(String.format("%.1f%%", weizhang * 100.0 / total));
		mTrafficPercent.setText(String.format("%.1f%%", traffic * 100.0 / total));
		
	}
	@Override
	public void onCarCostCommit(){
		Time t = new Time();
		t.setToNow();
		mSimpleRPC.queryCarCost(String.valueOf(t.year));
	}
	/**
	 * Id of the most recently tapped row, kept as a public field after onClick returns.
	 */
	public int lastClickedId;
	@Override
	public void onClick(View v){
		lastClickedId = v.getId();
		String type;
		String cType;
		// type is the key sent to the server and cType is the label shown on screen. The two fuel
		// rows fall to default with empty strings, but they are sent to the chart below instead,
		// so those strings are never used.
		switch(lastClickedId){
			case R.id.wash:
				type = "wash";
				cType = "洗车";
				break;
			case R.id.park:
				type = "park";
				cType = "停车";
				break;
			case R.id.insurance:
				type = "insurance";
				cType = "车险";
				break;
			case R.id.maintain:
				type = "maintain";
				cType = "保养";
				break;
			case R.id.weizhang:
				type = "weizhang";
				cType = "违章";
				break;
			case R.id.traffic:
				type = "traffic";
				cType = "过路费";
				break;
			default:
				type = "";
				cType = "";
				break;
		}
		// Both fuel rows share one chart screen with key "cost". Every other id, including ones
		// the first switch did not name, opens the list with the type and label picked above.
		switch(v.getId()){
			case R.id.idleGallon:
			case R.id.driveGallon:
				addToBackStack(FragmentHistoryChart.newInstance("油耗花费", "cost"));
				break;
			default:
				addToBackStack(FragmentCarCostList.newInstance(type, cType));
				break;
		}
	}
}
