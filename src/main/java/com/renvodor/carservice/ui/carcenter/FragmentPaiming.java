/*
 * Ranking screen that lists users by one of three metrics (mileage, gallon, cost), chosen by
 * tabIndex, within a range of "city" or "all", held in mRange. Each tab or range click empties the
 * list, restyles the buttons with updateTab and sends a new query with startQuery. The onPaiming
 * callback fills both the header (rule, own rank, own score, total users, avatar) and the list
 * that the inner adapter reads. A share menu item passes a bitmap snapshot of the whole view to a
 * share dialog.
 */
package com.renvodor.carservice.ui.carcenter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renvodor.RenvodorApplication;
import com.renvodor.carservice.R;
import com.renvodor.carservice.ui.CommonRPCFragment;
import com.renvodor.carservice.ui.widget.FragmentAlertShare;
import com.renvodor.common.PaimingUser;
import com.renvodor.util.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class FragmentPaiming extends CommonRPCFragment implements View.OnClickListener{

	
	private ListView mListView;
    
    private List<PaimingUser> mPaimingList; 
    
    private PaimingAdapter mPaimingAdapter;
    
    
    public static FragmentPaiming newInstance(String title) {
    	FragmentPaiming f = new FragmentPaiming();
    	
    	f.setTitle(title);
    	   
        return f;
    }
    
    /**
     * Stores subIndex under "index"; onCreateView reads it as the starting tab, and tab 0 is used
     * when no arguments are set.
     */
    public static FragmentPaiming newInstance(String title, int subIndex) {
    	FragmentPaiming f = new FragmentPaiming();
    	
    	f.setTitle(title);
    	Bundle args = new Bundle();
        args.putInt("index", subIndex);        
        f.setArguments(args);
        
    	   
        return f;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    
    private TextView paimingRule;
    private ImageView myPhoto;
    private TextView myScore;
    private TextView myIndex;
    private TextView totalUser;
    
    /**
     * 0 means mileage, 1 gallon and 2 cost. It selects the highlighted tab, the query key and the
     * score unit.
     */
    public int tabIndex;
    
    private TextView mMileage;
    private TextView mGallon;
    private TextView mCost;
    
    private TextView rangeCity;
    private TextView rangeAll;
    
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu item has an empty title, so only the share icon is shown, always in the action
		// bar.
		MenuItem item = menu.add("");
        item.setIcon(R.drawable.icon_share);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Every item selection shares, since the item is not checked. The drawing cache is enabled
		// so getDrawingCache can return a bitmap of the current view, and that bitmap goes to a
		// FragmentAlertShare dialog tagged "share".
		View v = getView();
		v.setDrawingCacheEnabled(true);
		Bitmap bm = v.getDrawingCache();
		FragmentAlertShare.newImageInstance(bm).show(getSupportFragmentManager(), "share");
		
		return true;
	}
	
	/**
	 * Static, so the chosen range is shared by all instances of this fragment and is still set
	 * when the fragment is created again in the same process.
	 */
	private static String mRange = "city";
	
	public void updateTab() {
		// All three tabs are cleared before one is selected. A tabIndex outside 0 to 2 leaves none
		// selected.
		mMileage.setSelected(false);
		mGallon.setSelected(false);
		mCost.setSelected(false);
		if (tabIndex == 0) {
			mMileage.setSelected(true);	
		}
		else if (tabIndex == 1) {
			mGallon.setSelected(true);
		}
		else if (tabIndex == 2) {
			mCost.setSelected(true);
		}
		
		// The selected range button gets the select background and white text; the other gets the
		// unselect background and the fixed RGB text colour. A value other than "city" or "all"
		// changes neither button.
		if (mRange.equals("city")) {
			rangeCity.setBackgroundResource(R.drawable.button_select);
			rangeCity.setTextColor(Color.WHITE);
			rangeAll.setBackgroundResource(R.drawable.button_unselect);
			rangeAll.setTextColor(Color.rgb(0x49, 0xac, 0xf6));
		}
		else if (mRange.equals("all")) {
			rangeCity.setBackgroundResource(R.drawable.button_unselect);
			rangeCity.setTextColor(Color.rgb(0x49, 0xac, 0xf6));
			rangeAll.setBackgroundResource(R.drawable.button_select);
			rangeAll.setTextColor(Color.WHITE);
		}
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // The list is created with the view so the adapter and onPaiming always find it.
        mPaimingList = new ArrayList<PaimingUser>();
        
        View view = inflater.inflate(R.layout.paiminglist, container, false);

        mListView = (ListView) view.findViewById(R.id.paiming_list);
        
        tabIndex = 0;
        
        Bundle args = getArguments();        
        if (args != null) {
        	
            // getInt returns 0 when "index" is missing, which matches the default above.
            tabIndex = args.getInt("index");
        }   
		
        mMileage = (TextView) view.findViewById(R.id.mileage);
		mGallon = (TextView) view.findViewById(R.id.gallon);
		mCost = (TextView) view.findViewById(R.id.cost);
		mMileage.setOnClickListener(this);
		mGallon.setOnClickListener(this);
		mCost.setOnClickListener(this);
        
        paimingRule = (TextView) view.findViewById(R.id.paimingRule);
        myPhoto = (ImageView) view.findViewById(R.id.myPhoto);
        myScore = (TextView) view.findViewById(R.id.myScore);
        myIndex = (TextView) view.findViewById(R.id.myIndex);
        totalUser = (TextView) view.findViewById(R.id.totalUser);
		
		rangeCity = (TextView) view.findViewById(R.id.rangeCity);
		rangeAll = (TextView) view.findViewById(R.id.rangeAll);

		rangeCity.setOnClickListener(this);
		rangeAll.setOnClickListener(this);
		
		// Must run after every tab and range view has been looked up, because updateTab touches
		// all of them.
		updateTab();
		
        mPaimingAdapter = new PaimingAdapter();
        mListView.setAdapter(mPaimingAdapter);
        
        
    
        return view;
    }
    
    public void startQuery() {
    	// The tab index is mapped to the metric key sent with the current range; any other index
    	// sends no query.
    	switch (tabIndex) {
    	case 0:
    		mSimpleRPC.queryPaiming(mRange, "mileage");
    		break;
    	case 1:
    		mSimpleRPC.queryPaiming(mRange, "gallon");
    		break;
    	case 2:
    		mSimpleRPC.queryPaiming(mRange, "cost");
    		break;
    	default:
    		break;
    	}
    		
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The first ranking query is sent once the activity exists, using the initial tab and the
        // current static range.
        startQuery();
    }
    

    /**
     * Adapter over mPaimingList; the score unit follows the fragment's current tabIndex.
     */
    class PaimingAdapter extends BaseAdapter {

        class ViewHolder {
        	
        	TextView mUserPaiming;
        	ImageView mUserPhoto;
        	TextView mUserNickName;
        	TextView mUserCity;
        	ImageView mUserMedal;
        	TextView mUserScore;
        	
        }
        
        private ViewHolder mViewHolder;

        @Override
        public int getCount() {
            return mPaimingList.size();
        }

        @Override
        public PaimingUser getItem(int location) {
            return mPaimingList.get(location);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows reuse the holder stored in the view tag. Every field is set below so
            // old values do not show through.
            if (convertView == null) {

                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.paiminglist_item, null);
                mViewHolder = new ViewHolder();
                mViewHolder.mUserPaiming = (TextView) convertView
                        .findViewById(R.id.userPaiming);
                mViewHolder.mUserPhoto = (ImageView) convertView
                        .findViewById(R.id.userPhoto);
                mViewHolder.mUserNickName = (TextView) convertView
                        .findViewById(R.id.userNickName);
                mViewHolder.mUserCity = (TextView) convertView
                        .findViewById(R.id.userCity);
                mViewHolder.mUserMedal = (ImageView) convertView
                        .findViewById(R.id.userMedal);
                mViewHolder.mUserScore = (TextView) convertView
                        .findViewById(R.id.userScore);
                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (ViewHolder) convertView.getTag();
            }

            PaimingUser user = getItem(position);
            
            // The rank shown comes from the user record, not from the row position.
            mViewHolder.mUserPaiming.setText(String.valueOf(user.userIndex));
            
            // ImageLoader loads the photo URL into the recycled ImageView.
            ImageLoader.getInstance().displayImage(user.userPhotoUrl, mViewHolder.mUserPhoto);
            mViewHolder.mUserNickName.setText(user.userNickName);
            mViewHolder.mUserCity.setText(user.userCity);
            
            // The unit is km for mileage, L for gallon and a currency sign for cost; an unknown
            // tab leaves the recycled score text as it was.
            switch (tabIndex) {
        	case 0:
        		mViewHolder.mUserScore.setText(StringUtil.obdValueOf(user.userScore, 2) + "km");
        		break;
        	case 1:
        		mViewHolder.mUserScore.setText(StringUtil.obdValueOf(user.userScore, 2) + "L");
        		break;
        	case 2:
        		mViewHolder.mUserScore.setText(StringUtil.obdValueOf(user.userScore, 2) + "元");
        		break;
        	default:
        		break;
        	}
            mViewHolder.mUserPaiming.setTextColor(Color.GRAY);
            mViewHolder.mUserNickName.setTextColor(Color.GRAY);
            mViewHolder.mUserCity.setTextColor(Color.GRAY);
            mViewHolder.mUserScore.setTextColor(Color.GRAY);
            
            // Ranks 1 to 3 get gold, silver and bronze medals. Other ranks hide the medal with
            // INVISIBLE, which keeps its space in the row and also clears a medal left on a
            // recycled row.
            if (user.userIndex == 1) {
            	mViewHolder.mUserMedal.setVisibility(View.VISIBLE);
            	mViewHolder.mUserMedal.setImageResource(R.drawable.gold_medal);
            }
            else if (user.userIndex == 2) {
            	mViewHolder.mUserMedal.setVisibility(View.VISIBLE);
            	mViewHolder.mUserMedal.setImageResource(R.drawable.silver_medal);
            }
            else if (user.userIndex == 3) {
            	mViewHolder.mUserMedal.setVisibility(View.VISIBLE);
            	mViewHolder.mUserMedal.setImageResource(R.drawable.bronze_medal);
            }
            else {
            	mViewHolder.mUserMedal.setVisibility(View.INVISIBLE);
            }
            
            return convertView;
        }
    }

	
	/**
	 * Empties the list at once so rows from the previous metric or range are not shown while the
	 * new query is pending.
	 */
	public void clearContent() {
		mPaimingList.clear();
        mPaimingAdapter.notifyDataSetChanged();
		
	}
	
	@Override
	public void onPaiming(String rule, int index, float score, int total,
			List<PaimingUser> list) {

		// Each reply replaces the whole list; there is no paging here.
		mPaimingList.clear();
        mPaimingList.addAll(list);
        
        paimingRule.setText(rule);
        
        // A negative index means the user has no rank, and "--" is shown instead.
        if (index < 0) {
        	myIndex.setText("--");
        }
        else {
        	myIndex.setText(String.valueOf(index));
        }
        // The own score is formatted with the unit for the tab selected when the reply arrives.
        switch (tabIndex) {
    	case 0:
    		myScore.setText(StringUtil.obdValueOf(score, 2) + "km");
    		break;
    	case 1:
    		myScore.setText(StringUtil.obdValueOf(score, 2) + "L");
    		break;
    	case 2:
    		myScore.setText(StringUtil.obdValueOf(score, 2) + "元");
    		break;
    	default:
    		break;
    	}
        totalUser.setText("共" + total + "位车友");
        
        Bitmap avatar = RenvodorApplication.getInstance().getAvatar();
        // With no cached avatar the default background is used; otherwise the bitmap is set as the
        // image.
        if (avatar == null) {
            myPhoto.setBackgroundResource(R.drawable.avatar_bg);
        }
        else {
        	myPhoto.setImageBitmap(avatar);		
        }

        Log.d("PAIMING", "数组大小:" + String.valueOf(list.size()));
        
        mPaimingAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View view) { 
		// Clearing comes first, so even a click on the tab already selected empties the list and
		// queries again.
		clearContent();
		switch (view.getId()) {
		case R.id.mileage:
			tabIndex = 0;
			break;
		case R.id.gallon:
			tabIndex = 1;
			break;
		case R.id.cost:
			tabIndex = 2;
			break;
			
		case R.id.rangeCity:
			mRange = "city";
			break;
		case R.id.rangeAll:
			mRange = "all";
			break;
			
		default:
			break;
		}
		// Buttons are restyled and the query is sent only after tabIndex or mRange has been
		// updated, so both use the new choice.
		updateTab();
		startQuery();
	}
    
}
