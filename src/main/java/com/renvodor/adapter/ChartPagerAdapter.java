package com.renvodor.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.renvodor.widget.ChartView;

/**
 * Subclasses supply one ChartView per page and receive the chart focus and page change callbacks.
 */
public abstract class ChartPagerAdapter extends PagerAdapter {

	public abstract ChartView getView(int position);
	
	public abstract float[] getChartData();
	
	public abstract void onPageChanged(boolean byUser);
	
	public abstract void onChartFocused(float[] item);
	
	public abstract void onChartFocusRemoved();
	
	@Override
	public abstract int getCount();

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
    @Override
    public Object instantiateItem(View container, int position) {
    	ChartView view = getView(position);

    	if (view != null) {
	        ((ViewPager) container).addView(view, ((ViewPager) container).getChildCount() <= position ? ((ViewPager) container).getChildCount() : position);
	        // The view is attached to this adapter so it can report focus changes back, and tagged
	        // with its position so the pager can find it.
	        view.setAdapter(this);
	        view.setTag(position);
    	}
        return view;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }
}
