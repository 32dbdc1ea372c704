/*
 * Shows JifenContent items in two views: items with template 0 go into a ListView and items with
 * template 1 into a GridView, each with its own list and inner adapter. Data is requested once the
 * activity exists. onJifenMall splits the reply into the two lists, refreshes both adapters and
 * sets each view's height to the summed height of its rows. A tap in either view pushes a
 * FragmentWebView for that item's url onto the back stack.
 */
package com.renvodor.carservice.ui.carcenter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvodor.carservice.R;
import com.renvodor.carservice.ui.CommonRPCFragment;
import com.renvodor.carservice.ui.widget.FragmentWebView;
import com.renvodor.common.InboxMessage;
import com.renvodor.common.JifenContent;
import com.renvodor.push.GexinMsgReceiver;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class FragmentJifenMall extends CommonRPCFragment
implements AdapterView.OnItemClickListener
{
	public static FragmentJifenMall newInstance(String title) {
		FragmentJifenMall f=new FragmentJifenMall();
		f.setTitle(title);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private ListAdapter mListAdapter;
	private ListView mListView;
	private List<JifenContent> mListArray;
	private GridAdapter mGridAdapter;
	private GridView mGridView;
	private List<JifenContent> mGridArray;

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		mListArray=new ArrayList<JifenContent>();
		mGridArray=new ArrayList<JifenContent>();
		View view=inflater.inflate(R.layout.jifenmall_main,container,false);
		mListView=(ListView) view.findViewById(R.id.list);
		mListAdapter=new ListAdapter();
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(mListAdapter);
		mGridView=(GridView) view.findViewById(R.id.grid);
		mGridAdapter=new GridAdapter();
		mGridView.setAdapter(mGridAdapter);
		mGridView.setOnItemClickListener(this);
		return view;
	}
	@Override
	public void onStart() {
		super.onStart();
		// A pending message in the static GexinMsgReceiver.mUnReadMessage is passed to
		// onReceiveMessage, which only clears the field, so this fragment discards it on each
		// start.
		if(GexinMsgReceiver.mUnReadMessage!=null){
			onReceiveMessage(GexinMsgReceiver.mUnReadMessage);
		}
	}
	@Override
	public void onReceiveMessage(InboxMessage msg) {
		GexinMsgReceiver.mUnReadMessage=null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mSimpleRPC.queryJifenMall();
	}
	@Override
	public void onJifenMall(List<JifenContent> list) {
		// Both lists are cleared first so a repeated reply replaces entries instead of duplicating
		// them; items whose template is neither 0 nor 1 are dropped.
		mListArray.clear();
		mGridArray.clear();
		for(int i=0;i<list.size();i++){
			if(list.get(i).template==0){
				mListArray.add(list.get(i));
			}
			else if(list.get(i).template==1){
				mGridArray.add(list.get(i));
			}
		}
		mListAdapter.notifyDataSetChanged();
		// Heights are set after notifyDataSetChanged because the measuring loop builds rows from
		// the adapter's current count.
		setListViewHeightBasedOnChildren(mListView);
		mGridAdapter.notifyDataSetChanged();
		setGridViewHeightBasedOnChildren(mGridView);
	}
	/**
	 * Builds every row with no recycled view, measures it with unspecified size (spec 0), and
	 * fixes the view's height to the sum; rows of 80, 80 and 120 px give 280 px. The cast is to
	 * the inner ListAdapter, not the android.widget interface.
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter listAdapter=(ListAdapter) listView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int totalHeight=0;
		for (int i=0;i < listAdapter.getCount(); i++) {
			View listItem=listAdapter.getView(i, null, listView);
			listItem.measure(0, 0);
			totalHeight+=listItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params=listView.getLayoutParams();
		params.height=totalHeight;
		listView.setLayoutParams(params);
	}
	/**
	 * With five items, positions 0, 2 and 4 are measured, giving three row heights; the second
	 * item of a row adds nothing to the total.
	 */
	public void setGridViewHeightBasedOnChildren(GridView gridView) {
		GridAdapter gridAdapter=(GridAdapter) gridView.getAdapter();
		if (gridAdapter == null) {
			return;
		}
		int totalHeight=0;
		// one measured item per row of two
		for (int i=0;i < gridAdapter.getCount(); i+=2) {
			View gridItem=gridAdapter.getView(i,null,gridView);
			gridItem.measure(0, 0);
			totalHeight+=gridItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params=gridView.getLayoutParams();
		params.height=totalHeight;
		gridView.setLayoutParams(params);
	}

	@Override
	public void onItemClick(AdapterView<?> parent,View view,int position,long id) {
		// This listener is set only on the grid, so position indexes mGridArray; list rows are
		// handled by ListAdapter.onItemClick against mListArray.
		addToBackStack(FragmentWebView.newInstance("活动详情",mGridArray.get(position).url,true));
	}



	class ListAdapter extends BaseAdapter
	implements
	AdapterView.OnItemClickListener
	{
		/**
		 * Holder of the row most recently bound; each row view keeps its own holder in its tag, so
		 * this field is only scratch between calls.
		 */
		private ViewHolder mViewHolder;

		@Override
		public int getCount() {
			return mListArray.size();
		}

		@Override
		public JifenContent getItem(int location) {
			return mListArray.get(location);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position,View convertView,ViewGroup parent) {
			// A row is inflated and its children looked up only when no recycled view is given; a
			// recycled row fetches its holder from the tag.
			if(convertView==null){
				convertView=LayoutInflater.from(mContext).inflate(R.layout.jifenmall_item1,null);
				mViewHolder=new ViewHolder();
				mViewHolder.mThumb=(ImageView)convertView.findViewById(R.id.thumb);
				mViewHolder.mTitle=(TextView)convertView.findViewById(R.id.title);
				mViewHolder.mNote=(TextView)convertView.findViewById(R.id.note);
				mViewHolder.mCoin=(TextView)convertView.findViewById(R.id.coin);
				mViewHolder.mFlag=(ImageView)convertView.findViewById(R.id.flag);
				convertView.setTag(mViewHolder);
			}
			else{
				mViewHolder=(ViewHolder)convertView.getTag();
			}
			JifenContent data=getItem(position);
			// Universal Image Loader loads the thumbnail by URL into the ImageView asynchronously.
			ImageLoader.getInstance().displayImage(data.thumbUrl,mViewHolder.mThumb);
			mViewHolder.mTitle.setText(String.valueOf(data.title));
			mViewHolder.mNote.setText(String.valueOf(data.note));
			mViewHolder.mCoin.setText(String.valueOf(data.coin));
			// Each flag value sets visibility explicitly because a recycled row keeps the previous
			// item's state: 1 shows the hot icon, 2 the new icon, and 0 or any other value hides
			// it while keeping its space (INVISIBLE, not GONE).
			if(data.flag==0){
				mViewHolder.mFlag.setVisibility(View.INVISIBLE);
			}
			else if(data.flag==1){
				mViewHolder.mFlag.setVisibility(View.VISIBLE);
				mViewHolder.mFlag.setImageResource(R.drawable.icon_hot);
			}
			else if(data.flag==2){
				mViewHolder.mFlag.setVisibility(View.VISIBLE);
				mViewHolder.mFlag.setImageResource(R.drawable.icon_new);
			}
			else{
				mViewHolder.mFlag.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}
		@Override
		public void onItemClick(AdapterView<?> parent,View view,int position,long id) {
			JifenContent data=mListArray.get(position);
			addToBackStack(FragmentWebView.newInstance("活动详情",data.url,true));
		}

		class ViewHolder {
			ImageView mThumb;
			TextView mTitle;
			TextView mNote;
			TextView mCoin;
			ImageView mFlag;
		}
	}
	/**
	 * Grid counterpart of ListAdapter: it binds mGridArray with the jifenmall_item2 layout, which
	 * has no coin field; clicks are handled by the fragment.
	 */
	class GridAdapter extends BaseAdapter
	{
		private ViewHolder mViewHolder;

		@Override
		public int getCount() {
			return mGridArray.size();
		}

		@Override
		public JifenContent getItem(int location) {
			return mGridArray.get(location);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView=LayoutInflater.from(mContext).inflate(R.layout.jifenmall_item2, null);
				mViewHolder=new ViewHolder();
				mViewHolder.mThumb=(ImageView)convertView.findViewById(R.id.thumb);
				mViewHolder.mTitle=(TextView)convertView.findViewById(R.id.title);
				mViewHolder.mNote=(TextView)convertView.findViewById(R.id.note);
				mViewHolder.mFlag=(ImageView)convertView.findViewById(R.id.flag);
				convertView.setTag(mViewHolder);
			}
			else{
				mViewHolder=(ViewHolder)convertView.getTag();
			}
			JifenContent data=getItem(position);
			ImageLoader.getInstance().displayImage(data.thumbUrl,mViewHolder.mThumb);
			mViewHolder.mTitle.setText(String.valueOf(data.title));
			mViewHolder.mNote.setText(String.valueOf(data.note));
			// Same flag mapping as the list rows, set on every bind so a recycled cell never shows
			// a stale icon.
			if(data.flag==0){
				mViewHolder.mFlag.setVisibility(View.INVISIBLE);
			}
			else if(data.flag==1){
				mViewHolder.mFlag.setVisibility(View.VISIBLE);
				mViewHolder.mFlag.setImageResource(R.drawable.icon_hot);
			}
			else if(data.flag==2){
				mViewHolder.mFlag.setVisibility(View.VISIBLE);
				mViewHolder.mFlag.setImageResource(R.drawable.icon_new);
			}
			else{
				mViewHolder.mFlag.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}

		class ViewHolder {
			ImageView mThumb;
			TextView mTitle;
			TextView mNote;
			ImageView mFlag;
		}

	}
}
