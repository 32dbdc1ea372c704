/*
 * Shows a paged, pull-to-refresh list of JifenHistory rows in an XListView. Each request goes
 * through mSimpleRPC.queryJifenHistory with startPage as the page index and a fixed size of 20.
 * The first page is requested once the activity exists, a pull-down restarts at page 0, and a
 * pull-up asks for the current startPage. onJifenHistory merges each page into mJifenList, which
 * the inner adapter reads directly.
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
import com.renvodor.common.JifenHistory;

import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.XListView;

public class FragmentJifenHistory extends CommonRPCFragment
implements XListView.IXListViewListener
{
	public static FragmentJifenHistory newInstance(String title){
		FragmentJifenHistory f=new FragmentJifenHistory();
		f.setTitle(title);
		return f;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private JifenAdapter mJifenAdapter;
	private XListView mListView;
	private List<JifenHistory> mJifenList;
	/**
	 * Index of the next page to request; it is reset to 0 by a refresh and advances only when a
	 * page comes back non-empty.
	 */
	private int startPage;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		mJifenList=new ArrayList<JifenHistory>();
		View view=inflater.inflate(R.layout.xlist_template,container,false);
		mListView=(XListView) view.findViewById(R.id.xListView);
		mListView.setPullLoadEnable(true);
		mJifenAdapter=new JifenAdapter();
		mListView.setAdapter(mJifenAdapter);
		mListView.setOnItemClickListener(mJifenAdapter);
		mListView.setXListViewListener(this);
		return view;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		startPage=0;
		mSimpleRPC.queryJifenHistory(startPage,20);
	}
	@Override
	public void onResponseFailure() {
		// Both indicators stop so neither stays in its loading state; startPage is unchanged, so
		// the next load retries the same page.
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}
	@Override
	public void onJifenHistory(List<JifenHistory> list) {
		// Page 0 replaces old rows: after two loads startPage is 2, a refresh sets it to 0, and
		// that reply clears the list before adding.
		if(startPage==0){
			mJifenList.clear();
		}
		// An empty page leaves startPage as it is, so a later load-more asks for that same page
		// again.
		if(list.size()>0){
			startPage++;
			mJifenList.addAll(list);
		}
		mJifenAdapter.notifyDataSetChanged();
		mListView.stopRefresh();
		mListView.stopLoadMore();
		Time t=new Time();
		t.setToNow();
		int year=t.year;
		// Time.month is zero-based (0 to 11), hence the +1; the format pads month, day, hour and
		// minute to two digits, so month 3 prints as 03.
		int month=t.month+1;
		int date=t.monthDay;
		int hour=t.hour;
		int minute=t.minute;
		mListView.setRefreshTime(String.format("%d-%02d-%02d %02d:%02d",year,month,date,hour,minute));
	}
	@Override
	public void onRefresh() {
		startPage=0;
		mSimpleRPC.queryJifenHistory(startPage,20);
	}
	@Override
	public void onLoadMore() {
		mSimpleRPC.queryJifenHistory(startPage,20);
	}


	class JifenAdapter extends BaseAdapter
	implements
	AdapterView.OnItemClickListener
	{
		private ViewHolder mViewHolder;

		@Override
		public int getCount() {
			return mJifenList.size();
		}

		@Override
		public JifenHistory getItem(int location) {
			return mJifenList.get(location);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public void onItemClick(AdapterView<?> parent,View view,int position,long id) {
		}

		@Override
		public View getView(int position,View convertView,ViewGroup parent) {
			// Child lookups run only for a newly inflated row; a recycled row returns its holder
			// from the tag.
			if(convertView==null){
				convertView=LayoutInflater.from(mContext).inflate(R.layout.jifenhistory_item,null);
				mViewHolder=new ViewHolder();
				mViewHolder.mJifenDate=(TextView)convertView.findViewById(R.id.date);
				mViewHolder.mJifenText=(TextView)convertView.findViewById(R.id.text);
				mViewHolder.mJifenValue=(TextView)convertView.findViewById(R.id.jifen);
				convertView.setTag(mViewHolder);
			}
			else{
				mViewHolder=(ViewHolder)convertView.getTag();
			}
			JifenHistory data=getItem(position);
			mViewHolder.mJifenDate.setText(data.jifenDate);
			mViewHolder.mJifenText.setText(data.jifenText);
			mViewHolder.mJifenValue.setText(data.jifenValue);
			return convertView;
		}

		class ViewHolder {
			TextView mJifenDate;
			TextView mJifenText;
			TextView mJifenValue;
		}
	}
}
