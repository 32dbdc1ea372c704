/*
 * Lists the inbox messages stored in the local database for the current user and opens each one in
 * a web view. The list is loaded in onActivityCreated and reloaded from the database after a
 * confirmed clear and whenever a message arrives; each reload replaces mMessageList, which the
 * adapter reads on every call. The adapter also handles item clicks, marking the message read and
 * pushing a web view fragment onto the back stack. The action bar's clear action goes through a
 * confirmation dialog whose positive button triggers the delete.
 */
package com.renvodor.carservice.ui.personal;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renvodor.carservice.R;
import com.renvodor.carservice.ui.CommonSubFragment;
import com.renvodor.carservice.ui.widget.FragmentAlertDialog;
import com.renvodor.carservice.ui.widget.FragmentWebView;
import com.renvodor.common.InboxMessage;
import com.renvodor.dbEngine.InboxMessageDbAdapter;
import com.renvodor.entity.AppUser;
import com.renvodor.util.DateUtil;

import java.util.Date;
import java.util.List;

public class FragmentInbox extends CommonSubFragment {
	private static final String TAG = "FragmentInbox";
	
	private MessageAdapter  mMessageAdapter;
	private ListView mListView;
	/**
	 * Reassigned on each reload; the adapter keeps no copy, so notifyDataSetChanged after a
	 * reassignment is enough to show the new rows.
	 */
	private List<InboxMessage> mMessageList;
	
	public static FragmentInbox newInstance(String title) {
		FragmentInbox f = new FragmentInbox();
		f.setTitle(title);
		return f;
	}
	
	public FragmentInbox() {
		super();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.persional_inbox, container, false);
		mListView = (ListView) view.findViewById(R.id.list);
		return view;
	}
		
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Needed for onCreateOptionsMenu to be called, so the clear action appears.
		setHasOptionsMenu(true);
		// The adapter reads this list as soon as it is attached, so it must be loaded before
		// setAdapter.
		mMessageList = InboxMessageDbAdapter.getMessage(AppUser.mUsername);
		mMessageAdapter = new MessageAdapter();
		mListView.setAdapter(mMessageAdapter);
		// The same adapter object serves as click listener, so clicks resolve positions through
		// its getItem.
		mListView.setOnItemClickListener(mMessageAdapter);
		Log.i(TAG,"onActivityCreated");
	}
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.i(TAG,"onCreateOptionsMenu");
		menu.add("清空").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any item opens a confirmation dialog tagged delete; nothing is removed until its
		// positive button reaches doPositiveClick.
		FragmentAlertDialog.newInstance("清空收件箱","确定删除所有信息?").show(getSupportFragmentManager(), "delete");
		return true;
	}
	
	
	@Override
	public void doPositiveClick(String tag,Bundle args){
		// Deletes through the database adapter with argument 0, then reloads the current user's
		// messages so the list matches the database.
		InboxMessageDbAdapter.delete(0);
		mMessageList = InboxMessageDbAdapter.getMessage(AppUser.mUsername);
		mMessageAdapter.notifyDataSetChanged();
	}

	@Override
	public void onReceiveMessage(InboxMessage msg) {
		//收到信息的时候，自动刷新收件箱
		mMessageList = InboxMessageDbAdapter.getMessage(AppUser.mUsername);
		mMessageAdapter.notifyDataSetChanged();
	}
	
	class MessageAdapter extends BaseAdapter  implements AdapterView.OnItemClickListener{
		/**
		 * Holder for the row being bound; reassigned in every getView call, so it is only
		 * meaningful within one call.
		 */
		private ViewHolder mViewHolder;
		@Override
		public int getCount() {
			return mMessageList.size();
		}
		@Override
		public InboxMessage getItem(int location) {
			return mMessageList.get(location);
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// New rows are inflated once and their child views cached in a ViewHolder stored as
			// the row's tag; recycled rows fetch that holder back instead of looking the views up
			// again.
			if(convertView==null){
				convertView=LayoutInflater.from(mContext).inflate(R.layout.persional_inbox_item, null);
				mViewHolder=new ViewHolder();
				mViewHolder.mTimeView=(TextView) convertView.findViewById(R.id.time);
				mViewHolder.mTitleView=(TextView) convertView.findViewById(R.id.content);
				mViewHolder.mFlagView=convertView.findViewById(R.id.status);
				convertView.setTag(mViewHolder);
			}else{
				mViewHolder = (ViewHolder) convertView.getTag();
			}
			
			InboxMessage message = getItem(position);
			Date date = new Date();
			// mStamp is taken as milliseconds since the epoch, which is what Date.setTime expects.
			date.setTime(message.mStamp);
			mViewHolder.mTimeView.setText(DateUtil.mFormatFullShort.format(date));
			mViewHolder.mTitleView.setText(message.mMessage);
			// The status marker shows only for unread messages.
			if(message.mHasRead){
				mViewHolder.mFlagView.setVisibility(View.GONE);
			}else{
				mViewHolder.mFlagView.setVisibility(View.VISIBLE);
			}
			
			return convertView;
		}
		
		class ViewHolder{
			TextView mTimeView;
			TextView mTitleView;
			View   mFlagView;
		}
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			InboxMessage message = getItem(position);
			// The read status is written to the database by the message's key.
			InboxMessageDbAdapter.updateReadStatus(message.mKey);
			// Opens the message URL in a web view titled with the message title, added to the back
			// stack so going back returns to the inbox.
			addToBackStack(FragmentWebView.newInstance(message.mTitle, message.mUrl,false));
		}
		

		
	}
	
	
}
