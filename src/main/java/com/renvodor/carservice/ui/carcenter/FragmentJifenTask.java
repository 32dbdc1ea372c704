/*
 * Shows a list of points tasks (JifenTask) and starts the action for any task the user has not
 * finished. mSimpleRPC.queryJifenTask() requests the tasks, and onJifenTask receives them into
 * mTaskList, which TaskAdapter reads directly. The adapter adds a title row before the tasks and,
 * after them, a section header and a link to the points history. The login, user-state and
 * referrer callbacks all query again, so completion flags refresh after each action.
 * onActivityCreated calls clearContent, which needs the list and adapter that onCreateView
 * creates, so it must run after the view is built.
 */
package com.renvodor.carservice.ui.carcenter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renvodor.RenvodorApplication;
import com.renvodor.carservice.R;
import com.renvodor.carservice.ui.CommonRPCFragment;
import com.renvodor.carservice.ui.personal.FragmentSetCar;
import com.renvodor.carservice.ui.widget.FragmentAlertShare;
import com.renvodor.carservice.ui.widget.FragmentWebView;
import com.renvodor.common.JifenTask;
import com.renvodor.entity.AppConfig;
import com.renvodor.entity.AppUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FragmentJifenTask extends CommonRPCFragment
{
	private ListView     mListView; 
	private TaskAdapter  mTaskAdapter;
	
	/**
	 * Shared backing list for TaskAdapter; it is changed in place, and is only reassigned in
	 * onCreateView.
	 */
	private List<JifenTask>         mTaskList; 

	public static FragmentJifenTask newInstance(String title)
	{
		FragmentJifenTask f = new FragmentJifenTask();
		f.setTitle(title);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Created here rather than in onCreate, so each new view starts with an empty list.
		mTaskList = new ArrayList<JifenTask>();

		View view = inflater.inflate(R.layout.list_template,container, false);
		mListView = (ListView)view.findViewById(R.id.list);
		mTaskAdapter = new TaskAdapter();
		mListView.setAdapter(mTaskAdapter);
		// The adapter is also the click listener, so clicks use the same row positions as getView.
		mListView.setOnItemClickListener(mTaskAdapter);
		return view;
	}
	 
	/**
	 * Called after a referrer account is registered; the event goes to checkEvent, then the tasks
	 * are queried again.
	 */
	public void onTuijianAccount(Map<String,Object> tEvent)
	{
		checkEvent(tEvent);
		mSimpleRPC.queryJifenTask();		
	}
	
	/**
	 * Prompts for the referrer account and sends any non-empty text; empty input only shows an
	 * alert.
	 */
	public void queryTuijian()
	{
		LayoutInflater factory = LayoutInflater.from( getActivity() );
		final View textEntryView = factory.inflate(R.layout.edit_dialog, null);
		
		AlertDialog dlg = 
				new AlertDialog.Builder(getActivity())
					.setTitle("我的推荐人账号")
					.setView(textEntryView)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							EditText editText = (EditText)textEntryView.findViewById(R.id.textedit);
							String text = editText.getText().toString();
							// Length is checked without trimming, so a single space counts as
							// input and is sent.
							if(text.length() > 0){
								mSimpleRPC.registerTuijianAccount(text);
							}
							else{
								alertMessage("输入为空");
							}
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {}
					})
					.create();
		dlg.show();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Empties the list first, so old rows do not stay on screen while the query is pending.
		this.clearContent();
		mSimpleRPC.queryJifenTask();
	}
	public void clearContent(){
		mTaskList.clear();
		mTaskAdapter.notifyDataSetChanged();	
	}
	/**
	 * Replaces the whole list with the new result; list must not be null, since addAll would
	 * throw.
	 */
	public void onJifenTask(List<JifenTask> list)
	{
	  	mTaskList.clear();
		mTaskList.addAll(list);
		mTaskAdapter.notifyDataSetChanged();
	}

	@Override
	public void onUserState(String sCoin,String sHuizhang,String qiandaoFlag,String qiandaoDays,Map<String,Object> event) {
		// Copies coin and badge values into the shared car state; new String throws if either
		// value is null.
		RenvodorApplication.getInstance().mCarState.mCoin          = new String(sCoin);
		RenvodorApplication.getInstance().mCarState.mHuizhang      = new String(sHuizhang);
		checkEvent(event);
		mSimpleRPC.queryJifenTask();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu,MenuInflater inflater){
		// The item has an empty title and only an icon; onOptionsItemSelected does not check which
		// item it gets.
		MenuItem item = menu.add("");
		item.setIcon(R.drawable.icon_help);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item){
		addToBackStack(FragmentWebView.newInstance("积分规则", AppConfig.mScoreRuleUrl,false));			    	
	    return true;
	}
	@Override
	public void onLogin(Map<String,Object> tEvent)
	{
		checkEvent(tEvent);
		mSimpleRPC.queryJifenTask();
	}

	class TaskAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
	{
		private ViewHolder mViewHolder;
		
		public int getCount()
		{
			// Three extra rows: title, section header and history link. With 2 tasks the count is
			// 5: row 0 is the title, rows 1–2 are tasks, row 3 is the header and row 4 is the
			// history link.
			return mTaskList.size() + 3;
		}

		/**
		 * Takes an index into mTaskList, not a list position; callers subtract 1.
		 */
		public JifenTask getItem(int location)
		{
			return mTaskList.get(location);
		}

		public long getItemId(int position)
		{
			// Every row reports id 0; onItemClick uses only position.
			return 0;
		}

		class ViewHolder
		{
			TextView mColorDot;
			TextView mJifenTitle;
			TextView mJifenValue;
			TextView mJifenTarget;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				// Built with a null parent; the holder is stored as the tag so recycled rows skip
				// findViewById.
				convertView = LayoutInflater.from(mContext).inflate(R.layout.jifentask_item, null);
				mViewHolder = new ViewHolder();

				mViewHolder.mColorDot    = (TextView) convertView.findViewById(R.id.colorDot);
				mViewHolder.mJifenTitle  = (TextView) convertView.findViewById(R.id.jifenTitle);
				mViewHolder.mJifenValue   = (TextView) convertView.findViewById(R.id.jifenValue);
				mViewHolder.mJifenTarget = (TextView)convertView.findViewById(R.id.jifenTarget);

				convertView.setTag(mViewHolder);
			} else
			{
				mViewHolder = (ViewHolder) convertView.getTag();
			}

			// Every branch sets background, dot visibility and all three texts, because a recycled
			// view may keep a different row's values. With an empty list, rows 1 and 2 are the
			// header and the history link.
			if (position == 0)
			{
				convertView.setBackgroundColor(Color.rgb(240, 240, 240));
		        mViewHolder.mColorDot.setVisibility(View.VISIBLE);
				mViewHolder.mColorDot.setBackgroundColor(Color.rgb(181,208,48));
				mViewHolder.mJifenTitle.setText("任务清单");
				mViewHolder.mJifenValue.setText("");
				mViewHolder.mJifenTarget.setText("");
			} else if (position == (mTaskList.size()+1) )
			{
				convertView.setBackgroundColor(Color.rgb(240, 240, 240));
		        mViewHolder.mColorDot.setVisibility(View.VISIBLE);
				mViewHolder.mColorDot.setBackgroundColor(Color.rgb(133,184,245));
				mViewHolder.mJifenTitle.setText("消费记录");
				mViewHolder.mJifenValue.setText("");
				mViewHolder.mJifenTarget.setText("");
			}
			else if (position == (mTaskList.size()+2))
			{
				convertView.setBackgroundColor(Color.TRANSPARENT);
		        // INVISIBLE hides the dot but keeps its space, so titles line up with the header
		        // rows.
		        mViewHolder.mColorDot.setVisibility(View.INVISIBLE);
				mViewHolder.mJifenTitle.setText("我的积分消费记录");
				mViewHolder.mJifenValue.setText("");
				mViewHolder.mJifenTarget.setText("");
			} 
			else
			{
				convertView.setBackgroundColor(Color.TRANSPARENT);
		        mViewHolder.mColorDot.setVisibility(View.INVISIBLE);
				// Shifts past the title row: position 1 maps to task 0.
				JifenTask data = getItem(position-1);
				mViewHolder.mJifenTitle.setText(data.jifenTitle);
				mViewHolder.mJifenValue.setText("+" + data.jifenValue + "积分");
				// Only flag 1 shows as done; any other value shows as not done.
				if(data.flag == 1){
					mViewHolder.mJifenTarget.setText("已完成");
				}else{
					mViewHolder.mJifenTarget.setText("未完成");	
				}
			}
			return convertView;
		}

		public void onItemClick(AdapterView<?> parent,View view, int position, long id) 
		{
			// Acts only on task rows 1..size; row size+2 opens the history, and the two header
			// rows do nothing.
			if( (position>0) && (position < (mTaskList.size()+1))) {
				JifenTask data = getItem(position-1);
				// Finished tasks do nothing, and so does any target string not listed below.
				if(data.flag == 0)
				{
					if(data.jifenTarget.equals("tuijian")) 
					{
						queryTuijian();
					}
					else if(data.jifenTarget.equals("qiandao")) 
					{
						mSimpleRPC.qiandao();
					}
					else if(data.jifenTarget.equals("bindserial")){
						queryBindSerial();
					}
					else if(data.jifenTarget.equals("carsetting"))
					{ 
						addToBackStack(FragmentSetCar.newInstance("车辆设置"));						
					} 
					else if(data.jifenTarget.equals("share"))
					{ 
						toastMessage("可在车况排行等页面进行分享");						
					} 
					else if(data.jifenTarget.equals("recommend"))
					{ 
						// The shared text ends with a referrer-account label and the current
						// AppUser.mAccount.
						FragmentAlertShare.newWebInstance(AppConfig.mDownloadURL,AppConfig.mApkName,AppConfig.mShareDescription + " 推荐人账号" + AppUser.mAccount,null).show(getSupportFragmentManager(), "share");
					} 
				}//data.flag == 0
			}
			else if(position == (mTaskList.size()+2)){
				addToBackStack(FragmentJifenHistory.newInstance("积分消费记录"));
			}
		}
	}

	/**
	 * Prompts for a product serial and sends it only when it is exactly 8 characters; for example,
	 * 7 characters shows an alert and sends nothing.
	 */
	public void queryBindSerial(){
		LayoutInflater factory = LayoutInflater.from( getActivity() );
		final View textEntryView = factory.inflate(R.layout.edit_dialog, null);
		
		AlertDialog dlg = 
				new AlertDialog.Builder(getActivity())
					.setTitle("产品序列号")
					.setView(textEntryView)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							EditText editText = (EditText)textEntryView.findViewById(R.id.textedit);
							String text = editText.getText().toString();
							if(text == null || text.length() != 8)
							{
								alertMessage("序列号为8位");
							}else{
								mSimpleRPC.bindHardware(text);
							}
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {}
					})
					.create();
		dlg.show();
	}
	/**
	 * Uses the long toast duration; used for hints that have no action, such as the share task.
	 */
	public void toastMessage(String message){
		Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
	}

}
