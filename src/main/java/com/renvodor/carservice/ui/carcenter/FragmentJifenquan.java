/*
 * Shows four tabs of vouchers (unused, used, expired and lottery) in one shared ListView. The
 * static index picks the tab: updateTab highlights it, and startQuery sends the matching RPC
 * request. The matching onJifenquan* callback then refills that tab's list and installs a fresh
 * adapter. A tab click first clears the current tab's rows, then switches index, re-highlights and
 * queries again. The four inner adapters read the fragment's list fields directly rather than
 * holding copies. Only the lottery adapter handles item taps, which open a web page for the tapped
 * entry.
 */
package com.renvodor.carservice.ui.carcenter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renvodor.carservice.R;
import com.renvodor.carservice.ui.CommonRPCFragment;
import com.renvodor.carservice.ui.widget.FragmentWebView;
import com.renvodor.common.JifenquanChoujiang;
import com.renvodor.common.JifenquanOutdate;
import com.renvodor.common.JifenquanUnused;
import com.renvodor.common.JifenquanUsed;

import java.util.ArrayList;
import java.util.List;

public class FragmentJifenquan extends CommonRPCFragment implements View.OnClickListener {

	private TextView mUnused;
	private TextView mUsed;
	private TextView mOutdate;
	private TextView mChoujiangdan;
	
	private List<JifenquanUnused> mUnusedList;
	private UnusedAdapter mUnusedAdapter;
	
	private List<JifenquanUsed> mUsedList;
	private UsedAdapter mUsedAdapter;
	
	private List<JifenquanOutdate> mOutdateList;
	private OutdateAdapter mOutdateAdapter;
	
	private List<JifenquanChoujiang> mChoujiangList;
	private ChoujiangAdapter mChoujiangAdapter;

	private ListView mListView;

	/**
	 * Selected tab: 0 unused, 1 used, 2 outdate, 3 lottery; any other value highlights no tab and
	 * sends no query. Being static, it is shared by every instance in the process and outlives
	 * view recreation, so a new view reopens the last tab even without saved state.
	 */
	private static int index = 0;
	public static FragmentJifenquan newInstance(String title) {
		FragmentJifenquan f = new FragmentJifenquan();
		f.setTitle(title);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Clears all four selections first, so at most one tab is selected afterwards; for index 0..3
	 * exactly one is.
	 */
	public void updateTab(){
		mUnused.setSelected(false);
		mUsed.setSelected(false);
		mOutdate.setSelected(false);
		mChoujiangdan.setSelected(false);
		if (index == 0) {
			mUnused.setSelected(true);
		} else if (index == 1) {
			mUsed.setSelected(true);
		} else if (index == 2){
			mOutdate.setSelected(true);
		} else if (index == 3){
			mChoujiangdan.setSelected(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Fresh lists on every view creation; the adapters read these fields at call time, so they
		// always see the current list objects.
		mUnusedList = new ArrayList<JifenquanUnused>();
		mUsedList = new ArrayList<JifenquanUsed>();
		mOutdateList = new ArrayList<JifenquanOutdate>();
		mChoujiangList = new ArrayList<JifenquanChoujiang>();
		
		View view = inflater.inflate(R.layout.jifenquan_list, container, false);
		
		mListView = (ListView) view.findViewById(R.id.ListView);
		
		// A saved tab from onSaveInstanceState overrides the static value; with no saved state the
		// static value from earlier use is kept.
		if(savedInstanceState != null){
			index = savedInstanceState.getInt("tab");
		}
		
		mUnused = (TextView) view.findViewById(R.id.unused);
		mUsed = (TextView) view.findViewById(R.id.used);
		mOutdate = (TextView) view.findViewById(R.id.outdate);
		mChoujiangdan = (TextView) view.findViewById(R.id.choujiangdan);
		updateTab();
		
		mUnused.setOnClickListener(this);
		mUsed.setOnClickListener(this);
		mOutdate.setOnClickListener(this);
		mChoujiangdan.setOnClickListener(this);

		// The unused adapter is installed whatever the restored tab is; the right adapter replaces
		// it when that tab's response arrives.
		mUnusedAdapter = new UnusedAdapter();
		mListView.setAdapter(mUnusedAdapter);
		
		return view;
	}

	/**
	 * Only sends the request; results come back through the overridden onJifenquan* callbacks
	 * below, which fill the list.
	 */
	public void startQuery(){
		switch(index){
		case 0:
			mSimpleRPC.queryUnusedJifenquan();
			break;
		case 1:
			mSimpleRPC.queryUsedJifenquan();
			break;
		case 2:
			mSimpleRPC.queryOutdateJifenquan();
			break;
		case 3:
			mSimpleRPC.queryChoujiangquan();
			break;
		default:
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("tab", index);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Queried here rather than in onCreate because the callbacks write to mListView and the
		// lists, which exist only after onCreateView.
		startQuery();
	}
	
	@Override
	public void onJifenquanUnused(List<JifenquanUnused> list){
		// Clearing and adding keeps the same list object the adapters read; a new adapter is then
		// set so the ListView shows this tab's rows even if another tab's adapter was installed.
		mUnusedList.clear();
		mUnusedList.addAll(list);
		mUnusedAdapter = new UnusedAdapter();
		mListView.setAdapter(mUnusedAdapter);
		mUnusedAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onJifenquanUsed(List<JifenquanUsed> list){
		mUsedList.clear();
		mUsedList.addAll(list);
		mUsedAdapter = new UsedAdapter();
		mListView.setAdapter(mUsedAdapter);
		mUsedAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onJifenquanOutdate(List<JifenquanOutdate> list){
		mOutdateList.clear();
		mOutdateList.addAll(list);
		mOutdateAdapter = new OutdateAdapter();
		mListView.setAdapter(mOutdateAdapter);
		mOutdateAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onJifenquanChoujiang(List<JifenquanChoujiang> list){
		mChoujiangList.clear();
		mChoujiangList.addAll(list);
		mChoujiangAdapter = new ChoujiangAdapter();
		mListView.setAdapter(mChoujiangAdapter);
		// Lottery rows are the only ones that respond to taps; the adapter itself is the listener.
		mListView.setOnItemClickListener(mChoujiangAdapter);
		mChoujiangAdapter.notifyDataSetChanged();
	}
	/**
	 * Empties only the list of the current tab and reinstalls its adapter, so the old tab's rows
	 * disappear at once instead of staying visible until the new response arrives.
	 */
	public void clearContent(){
		if (index == 0) {
			mUnusedList.clear();
			mUnusedAdapter = new UnusedAdapter();
			mListView.setAdapter(mUnusedAdapter);
			mUnusedAdapter.notifyDataSetChanged();
		} else if (index == 1) {
			mUsedList.clear();
			mUsedAdapter = new UsedAdapter();
			mListView.setAdapter(mUsedAdapter);
			mUsedAdapter.notifyDataSetChanged();
		} else if (index == 2){
			mOutdateList.clear();
			mOutdateAdapter = new OutdateAdapter();
			mListView.setAdapter(mOutdateAdapter);
			mOutdateAdapter.notifyDataSetChanged();
		} else if (index == 3){
			mChoujiangList.clear();
			mChoujiangAdapter = new ChoujiangAdapter();
			mListView.setAdapter(mChoujiangAdapter);
			mListView.setOnItemClickListener(mChoujiangAdapter);
			mChoujiangAdapter.notifyDataSetChanged();
		}
	}
	@Override
	public void onClick(View v) {
		// Must run before index changes so it clears the tab being left, not the one being opened.
		clearContent();
		// Only the lottery tab handles item clicks; it sets its listener again once its data arrives
		mListView.setOnItemClickListener(null);
		switch (v.getId()) {
		case R.id.unused:
			index = 0;
			break;
		case R.id.used:
			index = 1;
			break;
		case R.id.outdate:
			index = 2;
			break;
		case R.id.choujiangdan:
			index = 3 ;
			break;
		}
		updateTab();
		startQuery();
	}
	/**
	 * getItemId returns 0 for every row, so item ids do not tell rows apart; rows are identified
	 * by position only.
	 */
	class UnusedAdapter extends BaseAdapter {
		
		private ViewHolder mViewHolder;
		@Override
		public int getCount() {
			return mUnusedList.size();
		}
		
		@Override
		public JifenquanUnused getItem(int location) {
			return mUnusedList.get(location);
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		/**
		 * On first use of a row view it inflates the layout and caches the child lookups in a
		 * holder stored as the view's tag. Recycled views reuse that holder, so findViewById runs
		 * once per row view.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.jifenquan_unused, null);
				mViewHolder = new ViewHolder();
				mViewHolder.mJifenRemainDays = (TextView) convertView.findViewById(R.id.jifenRemainDays);
				mViewHolder.mJifenTitle = (TextView) convertView.findViewById(R.id.jifenTitle);
				mViewHolder.mJifenSerialNumber = (TextView) convertView.findViewById(R.id.jifenSerialNumber);
				mViewHolder.mJifenFinishDate = (TextView) convertView.findViewById(R.id.jifenFinishDate);
				convertView.setTag(mViewHolder);
			} else {
				mViewHolder = (ViewHolder) convertView.getTag();
			}
			JifenquanUnused jifen = getItem(position);
			// For object fields, String.valueOf shows a null value as the text "null" rather than
			// throwing.
			mViewHolder.mJifenRemainDays.setText(String.valueOf(jifen.jifenRemainDays));
			mViewHolder.mJifenTitle.setText(String.valueOf(jifen.jifenTitle));
			mViewHolder.mJifenSerialNumber.setText(String.valueOf(jifen.jifenSerialNumber));
			// A fixed suffix label is appended after the finish date.
			mViewHolder.mJifenFinishDate.setText(String.valueOf(jifen.jifenFinishDate)+"过期");
			return convertView;
		}
		class ViewHolder {
			TextView mJifenRemainDays;
			TextView mJifenTitle;
			TextView mJifenSerialNumber;
			TextView mJifenFinishDate;
		}
		
	}
	class UsedAdapter extends BaseAdapter {
		private ViewHolder mViewHolder;
		@Override
		public int getCount() {
			return mUsedList.size();
		}
		
		@Override
		public JifenquanUsed getItem(int location) {
			return mUsedList.get(location);
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.jifenquan_used, null);
				mViewHolder = new ViewHolder();
				mViewHolder.mJifenTitle = (TextView) convertView.findViewById(R.id.jifenTitle);
				mViewHolder.mJifenSerialNumber = (TextView) convertView.findViewById(R.id.jifenSerialNumber);
				mViewHolder.mJifenUsedDate = (TextView) convertView.findViewById(R.id.jifenUsedDate);
				convertView.setTag(mViewHolder);
			} else {
				mViewHolder = (ViewHolder) convertView.getTag();
			}
			JifenquanUsed jifen = getItem(position);
			mViewHolder.mJifenTitle.setText(String.valueOf(jifen.jifenTitle));
			mViewHolder.mJifenSerialNumber.setText(String.valueOf(jifen.jifenSerialNumber));
			// A fixed suffix label follows the used date.
			mViewHolder.mJifenUsedDate.setText(String.valueOf(jifen.jifenUsedDate)+"已使用");
			return convertView;
		}
		class ViewHolder {
			TextView mJifenTitle;
			TextView mJifenSerialNumber;
			TextView mJifenUsedDate;
		}
		
	}
	class OutdateAdapter extends BaseAdapter {
		private ViewHolder mViewHolder;
		@Override
		public int getCount() {
			return mOutdateList.size();
		}
		
		@Override
		public JifenquanOutdate getItem(int location) {
			return mOutdateList.get(location);
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.jifenquan_outdate, null);
				mViewHolder = new ViewHolder();
				mViewHolder.mJifenTitle = (TextView) convertView.findViewById(R.id.jifenTitle);
				mViewHolder.mJifenSerialNumber = (TextView) convertView.findViewById(R.id.jifenSerialNumber);
				mViewHolder.mJifenFinishDate = (TextView) convertView.findViewById(R.id.jifenFinishDate);
				convertView.setTag(mViewHolder);
			} else {
				mViewHolder = (ViewHolder) convertView.getTag();
			}
			JifenquanOutdate jifen = getItem(position);
			mViewHolder.mJifenTitle.setText(String.valueOf(jifen.jifenTitle));
			mViewHolder.mJifenSerialNumber.setText(String.valueOf(jifen.jifenSerialNumber));
			// Same fixed suffix as the unused tab's finish date.
			mViewHolder.mJifenFinishDate.setText(String.valueOf(jifen.jifenFinishDate)+"过期");
			
			return convertView;
		}
		class ViewHolder {
			TextView mJifenTitle;
			TextView mJifenSerialNumber;
			TextView  mJifenFinishDate;
		}
	}
	class ChoujiangAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{
		private ViewHolder mViewHolder;
		@Override
		public int getCount() {
			return mChoujiangList.size();
		}
		
		@Override
		public JifenquanChoujiang getItem(int location) {
			return mChoujiangList.get(location);
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.jifenquan_choujiang, null);
				mViewHolder = new ViewHolder();
				mViewHolder.mChoujiangTitle = (TextView) convertView.findViewById(R.id.choujiangTitle);
				mViewHolder.mChoujiangSerialNumber = (TextView) convertView.findViewById(R.id.choujiangSerialNumber);
				mViewHolder.mChoujiangState = (TextView) convertView.findViewById(R.id.choujiangState);
				convertView.setTag(mViewHolder);
			} else {
				mViewHolder = (ViewHolder) convertView.getTag();
			}
			JifenquanChoujiang jifen = getItem(position);
			mViewHolder.mChoujiangTitle.setText(String.valueOf(jifen.choujiangTitle));
			mViewHolder.mChoujiangSerialNumber.setText(String.valueOf(jifen.choujiangSerialNumber));
			mViewHolder.mChoujiangState.setText(String.valueOf(jifen.choujiangState));
			return convertView;
		}
		class ViewHolder {
			TextView mChoujiangTitle;
			TextView mChoujiangSerialNumber;
			TextView  mChoujiangState;
		}
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Position indexes mChoujiangList directly, so the rows must match that list's order.
			JifenquanChoujiang data = getItem(position);
			// Pushes a web view for the entry's URL onto the back stack, with a fixed title, so
			// Back returns to this list.
			addToBackStack(FragmentWebView.newInstance("抽奖结果", data.choujiangUrl, false));
		}
	}
	
	
}
