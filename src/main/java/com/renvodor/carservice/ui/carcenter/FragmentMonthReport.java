/*
 * Shows a paged, pull-to-refresh list of month reports and opens a report's web page when a row is
 * tapped. Pages of 10 are requested through mSimpleRPC, and startPage counts the pages already
 * received. A refresh resets startPage to 0. onMonthReview then clears the list when startPage is
 * 0 and appends otherwise. The inner adapter reads the fragment's mReportDataList directly and
 * also handles row clicks.
 */
package com.renvodor.carservice.ui.carcenter;

import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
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
import com.renvodor.common.MonthReportData;
import com.renvodor.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.XListView;

public class FragmentMonthReport extends CommonRPCFragment implements XListView.IXListViewListener{

    private XListView mListView;
    
    /**
     * Created in onCreateView and shared with the adapter, which reads it for every row; it is
     * only changed in onMonthReview.
     */
    private List<MonthReportData> mReportDataList; 
    
    private MonthReportAdapter mMRAdapter;
    
    public static FragmentMonthReport newInstance(String title) {
    	FragmentMonthReport f = new FragmentMonthReport();
    	
    	f.setTitle(title);
    	   
        return f;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        
    }
    
	/**
	 * Index of the next page to request, which equals the number of non-empty pages received since
	 * the last reset.
	 */
	private int startPage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        mReportDataList = new ArrayList<MonthReportData>();
        
        View view = inflater.inflate(R.layout.xlist_template, container, false);
        mListView = (XListView) view.findViewById(R.id.xListView);
        mListView.setPullLoadEnable(true);
        mMRAdapter = new MonthReportAdapter();
        mListView.setAdapter(mMRAdapter);
        mListView.setOnItemClickListener(mMRAdapter);
        mListView.setXListViewListener(this);
        return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        startPage = 0;
        // The first request starts from page 0, so its reply clears the list before filling it.
        mSimpleRPC.queryMonthReview(startPage, 10);
    }

    @Override 
    public void onResponseFailure() {
    	// Both indicators are stopped because the failure does not say whether a refresh or a
    	// load-more was pending; the list and startPage are kept.
    	mListView.stopRefresh();
    	mListView.stopLoadMore();
    }
    
    @Override
    public void onMonthReview(List<MonthReportData> list){
    	// startPage is still 0 only for the reply to the first load or a refresh, so stale rows
    	// are dropped then. Example: page 0 returns 10 rows and startPage becomes 1; a load-more
    	// then asks for page 1 and appends, and startPage becomes 2.
    	if (startPage == 0) {
    		mReportDataList.clear();
    	}
    	// An empty page leaves startPage unchanged, so the next load-more asks for the same page
    	// again.
    	if (list.size() > 0) {
    	    startPage += 1;
    	    mReportDataList.addAll(list);
    	}
    	mMRAdapter.notifyDataSetChanged();
    	
    	mListView.stopRefresh();
    	mListView.stopLoadMore();
    	Time t = new Time();
        t.setToNow();
        int year = t.year;
        // android.text.format.Time counts months from 0, so 1 is added; month 0 is shown as "01".
        int month = t.month + 1;
        int date = t.monthDay;
        int hour = t.hour;
        int minute = t.minute;
        mListView.setRefreshTime(String.format("%d-%02d-%02d %02d:%02d", year, month, date, hour, minute));
    }

	@Override
	public void onRefresh() {
		startPage = 0;
		mSimpleRPC.queryMonthReview(startPage, 10);
	}

	@Override
	public void onLoadMore() {
		mSimpleRPC.queryMonthReview(startPage, 10);
	}
    
    /**
     * Adapter over the fragment's mReportDataList; it also acts as the item click listener set in
     * onCreateView.
     */
    class MonthReportAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        class ViewHolder {
	        TextView mStart;
	        TextView mEnd;
	        ImageView mCorner;
	        TextView mCornerText;
			TextView mMileage;
			TextView mGallon;
			TextView mCost;
        }
        
        /**
         * Scratch holder for the row being bound, reassigned on every getView call.
         */
        private ViewHolder mViewHolder;

        @Override
        public int getCount() {
            return mReportDataList.size();
        }

        @Override
        public MonthReportData getItem(int location) {
            return mReportDataList.get(location);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // New rows inflate the item layout and store their holder as the view tag, and
            // recycled rows reuse it; all fields must be rebound below because a recycled row
            // still shows the old data.
            if (convertView == null) {

                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.monthreport_list_item, null);
                mViewHolder = new ViewHolder();
                
                mViewHolder.mStart = (TextView)convertView.findViewById(R.id.startTime);
                mViewHolder.mEnd = (TextView)convertView.findViewById(R.id.endTime);
                mViewHolder.mMileage = (TextView)convertView.findViewById(R.id.mileage);
                mViewHolder.mGallon = (TextView)convertView.findViewById(R.id.gallon);
                mViewHolder.mCost = (TextView)convertView.findViewById(R.id.cost);
                mViewHolder.mCorner = (ImageView)convertView.findViewById(R.id.corner);
                mViewHolder.mCornerText = (TextView)convertView.findViewById(R.id.cornerText);
                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (ViewHolder) convertView.getTag();
            }

            MonthReportData data = getItem(position);
            // Corner image alternates by position: blue for even rows and red for odd rows. The
            // corner text numbers rows from 1.
            if (position % 2 == 0) {
            	mViewHolder.mCorner.setImageResource(R.drawable.corner_blue);
            }
            else {
            	mViewHolder.mCorner.setImageResource(R.drawable.corner_red);
            }
            
            mViewHolder.mCornerText.setText(String.valueOf(position + 1));
            mViewHolder.mStart.setText(data.mStart);
            mViewHolder.mEnd.setText(data.mEnd);
            // The mileage, gallon and cost values are converted to float before
            // StringUtil.obdValueOf formats them.
            mViewHolder.mMileage.setText(StringUtil.obdValueOf(data.mMileage.floatValue(), 1));
            mViewHolder.mGallon.setText(StringUtil.obdValueOf(data.mGallon.floatValue(), 1));
            mViewHolder.mCost.setText(StringUtil.obdValueOf(data.mCost.floatValue(), 1));
            
            return convertView;
        }

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// list positions are shifted by one for the pull-to-refresh header, which is no report
			if (position == 0) {
				return;
			}
        	// Subtracting one maps the list position back to an index in mReportDataList.
        	MonthReportData data = getItem(position - 1);
        	data.isRead = true;
			mMRAdapter.notifyDataSetChanged();
        	
			// Opens the report URL in a FragmentWebView whose title joins the start and end
			// strings with fixed text.
			addToBackStack(FragmentWebView.newInstance(data.mStart + "至" + data.mEnd + "简报", data.mURL, false));
        	Log.d("URL", "position"+String.valueOf(position) + "URL=" + data.mURL);
        	
		}

    }

}
