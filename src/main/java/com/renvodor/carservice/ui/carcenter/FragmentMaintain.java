/*
 * Shows the car's maintenance schedule on a horizontally scrolling road of mileage columns.
 * onActivityCreated sends the maintain query, and onResponseOK runs init. init builds one column
 * per mileage key of the application's shared maintenance map, with a blank spacer column at each
 * end. It then reveals the view, shows the distance since the last passed mileage and scrolls to
 * the car. When a scroll stops, the listener maps the stop position to one mileage entry and shows
 * that entry's sections in the section list. The car animation runs from scroll start to scroll
 * stop.
 */
package com.renvodor.carservice.ui.carcenter;

import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvodor.RenvodorApplication;
import com.renvodor.adapter.SectionListAdapter;
import com.renvodor.carservice.R;
import com.renvodor.carservice.ui.CommonRPCFragment;
import com.renvodor.entity.Platform;
import com.renvodor.widget.RoadScrollView;
import com.renvodor.widget.SectionListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FragmentMaintain extends CommonRPCFragment {
	private static final String TAG = "FragmentMaintain";
	private TextView mMileageTextView;

	private MaintainAdapter mMaintainAdapter;
	private SectionListView mMaintainListView;
	private LinkedHashMap<Object, List<Object>> mMaintainMap = new LinkedHashMap<Object, List<Object>>();
	private ImageView mCarImageView;
	
	private TextView mLastTextView;
	private TextView mNextTextView;
	private String mMileage;

	private RoadScrollView mRoadScrollView;
	private LinearLayout mMileageLayout;

	private View mMainView;
	
	private AnimationDrawable mAnimationDrawable;

	/**
	 * Each column is half the screen width; static, so it is fixed from Platform.mWidth when the
	 * class loads.
	 */
	private static final int mItemWidth = Platform.mWidth/2; 
	/**
	 * Scroll offset for the car: 1 plus one column width per mileage already passed. With width
	 * 540 and two passed mileages it becomes 1081.
	 */
	private int mCurrentPosition = 1;
	
	private RoadScrollView.ScrollingListener mScrollingListener = new RoadScrollView.ScrollingListener() {
		public void onStarted() {
			mAnimationDrawable.start();
		}
		
		// Positions above zero drop by one, so 0 and 1 both select the first mileage entry; a
		// position past the last entry yields an empty map and a blank mileage.
		public void onFinished(int position, boolean isJustByTouch) {
			if(position>0){
				position = position -1;
			}
			mAnimationDrawable.stop();
			// findMaintainByPosition also sets mMileage, which the next line displays, so this
			// call must come first.
			mMaintainMap = findMaintainByPosition(position);
			mMileageTextView.setText(mMileage);
			mMaintainListView.setAdapter(new MaintainAdapter(
					mMaintainMap));
		}
		public void onJustify() {
		}

		@Override
		public void onScroll(int scrolledDistance) {
		}

	};
	
	/**
	 * Copies each key and its string list into the Object-typed LinkedHashMap that
	 * SectionListAdapter takes, keeping the source map's iteration order for keys and items alike.
	 */
	private LinkedHashMap<Object, List<Object>> transMap(Map<String, List<String>> map){
		LinkedHashMap<Object, List<Object>> lMap = new LinkedHashMap<Object, List<Object>>();
		
		
		Iterator<Map.Entry<String, List<String>>> i = map.entrySet().iterator();
		while(i.hasNext()){
			Map.Entry<String, List<String>> entry = i.next();
			List<Object> list = new ArrayList<Object>();
			List<String> lList = entry.getValue();
			Iterator<String> j = lList.iterator();
			while(j.hasNext()){
				String name = j.next();
				list.add(name);
			}
			
			lMap.put(entry.getKey(), list);
		}
		return lMap;
		
	}
	public static FragmentMaintain newInstance(String title) {

		FragmentMaintain f = new FragmentMaintain();

		f.setTitle(title);

		return f;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Built over the still-empty map and attached in onActivityCreated, so the list shows
		// nothing until the first scroll stops.
		mMaintainAdapter = new MaintainAdapter(mMaintainMap);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	
		mMainView = inflater.inflate(R.layout.carcenter_maintain, container,	false);
		
		mMileageTextView = (TextView) mMainView.findViewById(R.id.mileage);
		mMaintainListView = (SectionListView) mMainView.findViewById(R.id.maintain_list);
		mCarImageView = (ImageView) mMainView.findViewById(R.id.car);
		mMileageLayout = (LinearLayout) mMainView.findViewById(R.id.mileage_layout);
		
		mRoadScrollView = (RoadScrollView) mMainView.findViewById(R.id.road_scroll);
		mRoadScrollView.setSmoothScrollingEnabled(true);
		
		mLastTextView = (TextView) mMainView.findViewById(R.id.last);
		mNextTextView = (TextView) mMainView.findViewById(R.id.next);
		
		mAnimationDrawable = (AnimationDrawable) mCarImageView.getDrawable();
		
		// Hidden until init has built the mileage columns after the response.
		mMainView.setVisibility(View.GONE);
		return mMainView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mNextTextView.setText(String.valueOf(RenvodorApplication.getInstance().mCarState.mNextMaintainMileage));
		
		mRoadScrollView.setOnScrollingListener(mScrollingListener);

		mRoadScrollView.setItemWidth(mItemWidth);

		mMaintainListView.setAdapter(mMaintainAdapter);
		// The answer arrives through onResponseOK, which runs init.
		mSimpleRPC.queryMaintain();
	
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	private void init(){
		TreeMap<String, Map<String, List<String>>> map = 
		RenvodorApplication.getInstance().mMaintainInfo.mMaintainMap;
		Iterator<Map.Entry<String, Map<String, List<String>>>> i = map.entrySet().iterator();
		
		// Starts at 1, the same base as the field, before adding a width per passed mileage.
		mCurrentPosition = 1;
		// A blank column of item width before the first marker; a matching one follows the last
		// marker.
		mMileageLayout.addView(new View(mContext), mItemWidth, ViewGroup.LayoutParams.MATCH_PARENT);
		int last = (int) RenvodorApplication.getInstance().mCarState.mCurrentMileage;
		while(i.hasNext()){
			Map.Entry<String, Map<String, List<String>>> entry = i.next();
			View header = getActivity().getLayoutInflater().inflate(
				R.layout.carcenter_maintain_mileage_item, null);
			TextView txt = (TextView) header.findViewById(R.id.mileage);
			txt.setText(entry.getKey());	
			
			// Drops the key's last character, parses the rest as a float and multiplies by 1000;
			// 7.5 followed by one character gives 7500. A non-numeric remainder makes
			// Float.valueOf throw NumberFormatException.
			int mileage = (int) (Float.valueOf(entry.getKey().substring(0, entry.getKey().length()-1))*1000);
			Log.i(TAG, "mileage = "+mileage);
			mMileageLayout.addView(header,  mItemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Keys run in MaintainInfo's numeric mileage order. Each mileage already passed moves
			// the car one column right, and last holds the distance past the latest such mileage.
			// If none is passed, last is the current mileage.
			if(RenvodorApplication.getInstance().mCarState.mCurrentMileage > mileage){
				Log.i(TAG, "mCurrentPosition = "+mCurrentPosition);
				mCurrentPosition += mItemWidth;
				// Example: current mileage 12000 with markers 5000, 10000 and 15000 gives two
				// passed columns and a last of 2000.
				last = (int) (RenvodorApplication.getInstance().mCarState.mCurrentMileage - mileage);
			}

		}
		mMileageLayout.addView(new View(mContext), mItemWidth, ViewGroup.LayoutParams.MATCH_PARENT);
		mMainView.setVisibility(View.VISIBLE);
		
		mLastTextView.setText(String.valueOf(last));
		System.out.println("mCurrentPosition:"+mCurrentPosition);
		if(mCurrentPosition>0){
			mRoadScrollView.setPosition(mCurrentPosition, 500);
		}
	}
	
	
	/**
	 * Walks the TreeMap in key order to the position-th entry, zero-based. As a side effect it
	 * stores that key's mileage (same parsing as init) in mMileage, or an empty string when the
	 * position is out of range.
	 */
	private LinkedHashMap<Object, List<Object>> findMaintainByPosition(int position){
		int index = 0;
		TreeMap<String, Map<String, List<String>>> map = 
		RenvodorApplication.getInstance().mMaintainInfo.mMaintainMap;
		Iterator<Map.Entry<String, Map<String, List<String>>>> i = map.entrySet().iterator();
		while(i.hasNext()){
			Map.Entry<String, Map<String, List<String>>> entry = i.next();
			if(index == position){
				
				mMileage = String.valueOf((int) (Float.valueOf(entry.getKey().substring(0, entry.getKey().length()-1))*1000));
				return transMap(entry.getValue());
			}
			index ++;
			
		}
		mMileage = "";
		return new LinkedHashMap<Object, List<Object>>();
	}
	
	@Override
	public void onResponseOK() {
		init();
	}
	
	
	class MaintainAdapter extends SectionListAdapter {
		
		public MaintainAdapter(LinkedHashMap<Object, List<Object>> m) {
			super(m);
		}
		/**
		 * Inflates a new view on every call, ignoring convertView. Only the two known section
		 * names get their own left icon; any other name keeps the layout's icon. The old bounds
		 * are reused so the icon size stays the same. The section layout must define a left
		 * drawable, or getBounds fails.
		 */
		public View getSectionView(Object section, View convertView,
				ViewGroup parent) {
			TextView view = (TextView) getActivity().getLayoutInflater()
					.inflate(R.layout.carcenter_maintain_item_section, null);
			String sectionName = (String) section;
			view.setText(sectionName);
			Drawable[] drawables = view.getCompoundDrawables();
			Drawable leftDrawable = drawables[0];
			Rect bounds = leftDrawable.getBounds();
			if (sectionName.equals("更换")) {
				leftDrawable = getActivity().getBaseContext().getResources().getDrawable(R.drawable.icon_change);
			} else if (sectionName.equals("检查")) {
				leftDrawable = getActivity().getBaseContext().getResources().getDrawable(R.drawable.icon_check);
			}
			leftDrawable.setBounds(bounds);
			view.setCompoundDrawables(leftDrawable, drawables[1], drawables[2], drawables[3]);
			return view;
		}
		
		@Override
		public View getPinnedView(Object section, View convertView,
				ViewGroup parent) {
			return null;
		}

		@Override
		public View getItemView(Object item, View convertView, ViewGroup parent) {
			TextView view = (TextView) getActivity().getLayoutInflater()
					.inflate(R.layout.carcenter_maintain_item, null);
			view.setText((String) item);
			return view;
		}

		/**
		 * Returning false for every position makes no row selectable or clickable.
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		}

	}

}
