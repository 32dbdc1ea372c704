/*
 * Lists this year's cost records of one category, with pull-to-refresh and load-more paging of ten
 * records per request. startPage counts the pages received. onActivityCreated and onRefresh reset
 * it to 0 and query, and onLoadMore queries the next page. onCostList replaces the list on page 0
 * and appends otherwise. Tapping a row opens that record in the editor.
 */
package com.renvodor.carservice.ui.carcenter;

import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renvodor.carservice.R;
import com.renvodor.carservice.ui.CommonRPCFragment;
import com.renvodor.common.CarCostData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import me.maxwin.view.XListView;

public class FragmentCarCostList extends CommonRPCFragment implements XListView.IXListViewListener {
	public static FragmentCarCostList newInstance(String type, String cType){
		FragmentCarCostList f = new FragmentCarCostList();
		// cType is the on-screen label and is also shown as each row's type text; mType is the key
		// sent with each query.
		f.setTitle(cType + "历史记录");
		f.mType = new String(type);
		f.cType = new String(cType);
		return f;
	}
	private String mType;
	private String cType;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	private XListView mListView;
	private CostListAdapter mCLAdapter;
	private List<CarCostData> mCostDataList;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		mCostDataList = new ArrayList<CarCostData>();
		View view = inflater.inflate(R.layout.carcenter_costlist, container, false);
		mListView = (XListView)view.findViewById(R.id.xListView);
		mListView.setPullLoadEnable(true);
		mCLAdapter = new CostListAdapter();
		mListView.setAdapter(mCLAdapter);
		mListView.setOnItemClickListener(mCLAdapter);
		mListView.setXListViewListener(this);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		startPage = 0;
		Time t = new Time();
		t.setToNow();
		// Page size is 10, and the year is read from the clock on each call.
		mSimpleRPC.queryCostList(String.valueOf(t.year), mType, startPage, 10);
	}
	@Override
	public void onResponseFailure(){
		// Ends both spinners so the list does not stay in its loading state after a failed
		// request.
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}
	private int startPage;
	@Override
	public void onCostList(int totalCost, List<CarCostData> list){
		// Page 0 means a fresh load, so earlier records are dropped before the new ones go in.
		if(startPage == 0){
			mCostDataList.clear();
		}
		// An empty page leaves startPage where it is, so the next load-more asks for the same page
		// again.
		if(list.size() > 0){
			startPage += 1;
			mCostDataList.addAll(list);
		}
		mCLAdapter.notifyDataSetChanged();
		mListView.stopRefresh();
		mListView.stopLoadMore();
		
		Time t = new Time();
		t.setToNow();
		int year = t.year;
		int month = t.month;
		int date = t.monthDay;
		int hour = t.hour;
		int minute = t.minute;
		// Time.month counts from 0, hence month+1.
		mListView.setRefreshTime(String.format("%d-%02d-%02d %02d:%02d", 
				year, month+1, date, hour, minute));
	}
	@Override
	public void onRefresh() {
		startPage = 0;
		Time t = new Time();
		t.setToNow();
		mSimpleRPC.queryCostList(String.valueOf(t.year), mType, startPage, 10);
	}
	@Override
	public void onLoadMore() {
		Time t = new Time();
		t.setToNow();
		mSimpleRPC.queryCostList(String.valueOf(t.year), mType, startPage, 10);
	}
	
	class CostListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{
		@Override
		public int getCount() {
			return mCostDataList.size();
		}
		@Override
		public CarCostData getItem(int location) {
			return mCostDataList.get(location);
		}
		@Override
		public long getItemId(int position) {
			// Every row reports id 0; onItemClick works by position instead.
			return 0;
		}
		class ViewHolder{
			TextView mDate;
			TextView mCost;
			TextView mType;
		}
		/**
		 * Holds whichever row was bound last; it is reassigned on every getView call.
		 */
		private ViewHolder mViewHolder;
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	        // Row views are reused. A new row builds a ViewHolder and stores it as the tag, and a
	        // recycled row takes it back from the tag.
	        if (convertView == null) {
	            convertView = LayoutInflater.from(mContext).inflate(R.layout.carcenter_costlist_item, null);
	            mViewHolder = new ViewHolder();
	            mViewHolder.mDate = (TextView)convertView.findViewById(R.id.dateValue);
	            mViewHolder.mCost = (TextView)convertView.findViewById(R.id.costValue);
	            mViewHolder.mType = (TextView)convertView.findViewById(R.id.typeValue);
	            convertView.setTag(mViewHolder);
	        } else {
	        	mViewHolder = (ViewHolder) convertView.getTag();
	        }
	        CarCostData data = getItem(position);
            Date date;
			try {
				// Reformats a yyyy-MM-dd date as year, month and day with their Chinese unit
				// marks, without leading zeros, raising the month from Calendar's 0-based value.
				// On a parse error the raw string is shown instead.
				date = new SimpleDateFormat("yyyy-MM-dd").parse(data.mDate);
				Calendar calendar = Calendar.getInstance();
	            calendar.setTime(date);
	            mViewHolder.mDate.setText(calendar.get(Calendar.YEAR) + "年" +
	            		(calendar.get(Calendar.MONTH)+1) + "月" + 
	            		(calendar.get(Calendar.DAY_OF_MONTH)) + "日");
			} catch (ParseException e) {
				e.printStackTrace();
				mViewHolder.mDate.setText(data.mDate);
			}
            
            mViewHolder.mCost.setText(data.mCost + "￥");
            mViewHolder.mType.setText(cType);
	        return convertView;
		}
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// the list view's header row shifts positions by one, and is no record itself
			if (position == 0) {
				return;
			}
			// The editor receives a copy, so the listed record stays unchanged until the list is
			// reloaded.
			CarCostData data = getItem(position - 1);
			mCLAdapter.notifyDataSetChanged();
			addToBackStack(FragmentCarCostEdit.newInstance("编辑花费", data));
		}
		
	}
}
