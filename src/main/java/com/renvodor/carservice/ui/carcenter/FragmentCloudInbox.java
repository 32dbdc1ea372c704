/*
 * Shows a paged list of inbox messages in a pull-to-refresh list and opens a tapped message's URL
 * in a web view fragment. onActivityCreated and onRefresh reset startPage to 0 and request page 0
 * with page size 10, while onLoadMore requests the current startPage. The onInbox callback clears
 * the list when startPage is 0, appends non-empty pages and advances startPage. The nested adapter
 * reads the shared mInboxList for both rendering and clicks, and both response callbacks stop the
 * list's refresh and load-more indicators.
 */
package com.renvodor.carservice.ui.carcenter;

import android.os.Bundle;
import android.text.TextPaint;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvodor.carservice.R;
import com.renvodor.carservice.ui.CommonRPCFragment;
import com.renvodor.carservice.ui.widget.FragmentWebView;
import com.renvodor.common.InboxMsg;

import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.XListView;

public class FragmentCloudInbox extends CommonRPCFragment implements XListView.IXListViewListener{
	private List<InboxMsg> mInboxList;
	private InboxAdapter mInboxAdapter;
	private XListView mListView;
	/**
	 * Index of the next page to request, counting pages that returned at least one message since
	 * the last reset to 0.
	 */
	private int startPage;
	public static FragmentCloudInbox newInstance(String title) {
		FragmentCloudInbox f = new FragmentCloudInbox();
		f.setTitle(title);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Created before the adapter, which reads it directly, so onCreateView must run before any
		// onInbox reply arrives.
		mInboxList = new ArrayList<InboxMsg>();
		View view = inflater.inflate(R.layout.xlist_template, container, false);
		mListView = (XListView) view.findViewById(R.id.xListView);
		mListView.setPullLoadEnable(true);
		mInboxAdapter = new InboxAdapter();
		mListView.setAdapter(mInboxAdapter);
		mListView.setOnItemClickListener(mInboxAdapter);
		mListView.setXListViewListener(this);
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		startPage = 0;
		mSimpleRPC.queryInbox(startPage, 10);
	}

	@Override
	public void onResponseFailure() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}
	@Override
	public void onInbox(List<InboxMsg> list) {
		// A startPage of 0 means the reply answers the first load or a refresh, so old rows are
		// replaced rather than appended to.
		if (startPage == 0) 
			mInboxList.clear();

		// An empty page leaves startPage unchanged, so the next load-more asks for the same page
		// again; after pages 0 and 1 return data startPage is 2, and an empty reply keeps it at 2.
		if (list.size() > 0) {
			startPage++;
			mInboxList.addAll(list);
		}

		mInboxAdapter.notifyDataSetChanged();
		
		mListView.stopRefresh();
		mListView.stopLoadMore();
		Time t = new Time();
		t.setToNow(); 
		int year =  t.year;
		// Time.month counts from 0, so one is added; the format string zero-pads month, day, hour
		// and minute to two digits.
		int month =  t.month + 1;
		int date =  t.monthDay;
		int hour =  t.hour; // 0-23
		int minute =  t.minute;
		mListView.setRefreshTime(String.format("%d-%02d-%02d %02d:%02d", year, month, date, hour, minute));
	}

	@Override
	public void onRefresh() {
		startPage = 0;
		mSimpleRPC.queryInbox(startPage,10);
	}

	@Override
	public void onLoadMore() {
		mSimpleRPC.queryInbox(startPage,10);
	}
	
	class InboxAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		private ViewHolder mViewHolder;
		@Override
		public int getCount() {
			return mInboxList.size();
		}

		@Override
		public InboxMsg getItem(int location) {
			return mInboxList.get(location);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so clicks rely on the position, not the id.
			return 0;
		}
		
		class ViewHolder {
			ImageView mMessageIsRead;
			TextView  mMessageTitle;
			TextView  mMessageTime;
			TextView  mMessageContent;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.inboxlist_item, null);
				// The holder is stored as the row's tag so recycled rows skip the findViewById
				// lookups.
				mViewHolder = new ViewHolder();
				mViewHolder.mMessageIsRead = (ImageView) convertView.findViewById(R.id.messageIsRead);
				mViewHolder.mMessageTitle  = (TextView) convertView.findViewById(R.id.messageTitle);
				mViewHolder.mMessageTime   = (TextView) convertView.findViewById(R.id.messageTime);
				mViewHolder.mMessageContent   = (TextView) convertView.findViewById(R.id.messageContent);
				convertView.setTag(mViewHolder);
				
			} else {
				mViewHolder = (ViewHolder) convertView.getTag();
			}

			InboxMsg data = getItem(position);
			
			// A value of 1 hides the unread marker; any other value shows it.
			if(data.messageIsRead == 1) {
				mViewHolder.mMessageIsRead.setVisibility(View.GONE);
			} else {
				mViewHolder.mMessageIsRead.setVisibility(View.VISIBLE);
			}
			TextPaint tp = mViewHolder.mMessageTitle.getPaint(); 
			// Bold is applied to the title's paint on every bind, so recycled rows stay bold too.
			tp.setFakeBoldText(true);
			mViewHolder.mMessageTitle.setText(data.messageTitle);
			mViewHolder.mMessageTime.setText(data.messageTime);
			mViewHolder.mMessageContent.setText(data.messageContent);

			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// XListView puts a header row above the data, so the clicked position is one past the
			// list index; position 1 is mInboxList item 0, and the header itself is no message.
			if (position == 0) {
				return;
			}
			InboxMsg data = getItem(position - 1);
			FragmentCloudInbox.this.addToBackStack(FragmentWebView.newInstance(data.messageTitle, data.messageUrl, true));
		}
		
	}
}
