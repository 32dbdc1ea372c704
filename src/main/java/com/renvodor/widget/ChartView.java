/*
 * Base view for the charts paged by CharViewPager. It holds the point array and color that
 * subclasses draw, and passes focus changes on to the adapter, doing nothing if no adapter is set.
 */
package com.renvodor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.renvodor.adapter.ChartPagerAdapter;

public class ChartView extends View {

	protected float[] mPoints = new float[0];
	protected ChartPagerAdapter mAdapter;
	protected int mColor;

	public ChartView(Context context) {
		super(context);
	}

	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setAdapter(ChartPagerAdapter adapter) {
		mAdapter = adapter;
		invalidate();
	}

	/**
	 * Stores the given array itself and does not redraw; Coordinate overrides this to animate and
	 * redraw.
	 */
	public void updateData(float[] pts) {
		mPoints = pts;
	}

	public void updateData(float[] pts, int color) {
		mPoints = pts;
		mColor = color;
	}

	protected final void onFocused(float[] focused) {
		if (mAdapter != null) {
			mAdapter.onChartFocused(focused);
		}
	}

	protected final void onFocusRemoved() {
		if (mAdapter != null) {
			mAdapter.onChartFocusRemoved();
		}
	}
}
