/*
 * Pages chart views in a loop, and lets a long press send touches to the chart on screen instead
 * of paging. Every touch is intercepted here and fed to a GestureDetector. Once onLongPress sets
 * mLongPressed, events go to the current ChartView, found by its position tag, until the next down
 * or tap. The page listener snaps edge pages back into range and, when page 1 is selected, tells
 * the adapter which way the user moved.
 */
package com.renvodor.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.renvodor.adapter.ChartPagerAdapter;

public class CharViewPager extends ViewPager {

	private ChartPagerAdapter mAdapter;

	private GestureDetector mChartGesture;
	private boolean mLongPressed = false;
	/**
	 * Last selected position other than 1; it starts at 1, so selecting page 1 before any other
	 * page calls getChartData instead of onPageChanged.
	 */
	private int lastPosition = 1;

	public CharViewPager(Context context) {
		super(context);
		init();
	}

	public CharViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mChartGesture = new GestureDetector(getContext(), new ChartGesture());
		mChartGesture.setIsLongpressEnabled(true);
	}

	public void setAdapter(ChartPagerAdapter adapter) {
		mAdapter = adapter;

		super.setAdapter(mAdapter);
		setOnPageChangeListener(new ChartPageChangeListener());
		setOffscreenPageLimit(1);
		// Starts on page 1; page 0 and pages past getCount()-2 are only passed through, and the
		// listener snaps them back.
		setCurrentItem(1, false);
	}

	public ChartView getCurrentChartView() {
		// Takes the child that the adapter tagged with the current item's position.
		return (ChartView) findViewWithTag(getCurrentItem());
	}

	/** 更新图表数据 */
	public void setChartData(float[] pts) {
		ChartView chartView = getCurrentChartView();
		if (chartView != null) {
			chartView.updateData(pts);
		}
	}

	/** 更新图表数据 */
	public void setChartData(float[] pts, int color) {
		ChartView chartView = getCurrentChartView();
		if (chartView != null) {
			chartView.updateData(pts, color);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Claims every touch, so child pages never get events through normal dispatch; a ChartView
		// sees them only when forwarded from onTouchEvent.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Fed first so that onDown clears mLongPressed at the start of each gesture, before the
		// flag is checked.
		mChartGesture.onTouchEvent(event);

		if (mLongPressed) {
			ChartView chartView = getCurrentChartView();
			if (chartView != null) {
				chartView.dispatchTouchEvent(event);
				return false;
			}
		}

		// Without a long press, the pager pages as usual.
		return super.onTouchEvent(event);
	}

	private class ChartPageChangeListener implements OnPageChangeListener {

		public ChartPageChangeListener() {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				int curr = getCurrentItem();
				// Example with getCount() of 5: pages 1 to 3 are in range; settling on 0 jumps to
				// 3, and settling on 4 jumps to 1, without animation.
				int lastReal = mAdapter.getCount() - 2;

				if (curr == 0) {
					CharViewPager.this.setCurrentItem(lastReal, false);
				} else if (curr > lastReal) {
					CharViewPager.this.setCurrentItem(1, false);
				}
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			if (position!=1) {
				lastPosition = position;
			}
			// On returning to page 1, coming from 0 reports false and coming from 2 reports true;
			// lastPosition 1 means no other page has been selected yet, so data is fetched
			// instead.
			if (position == 1) {
				switch (lastPosition) {
				case 0:
					mAdapter.onPageChanged(false);
					break;
				case 2:
					mAdapter.onPageChanged(true);
					break;
				case 1:
					mAdapter.getChartData();
					break;
				}
			}
		}
	}

	private class ChartGesture extends GestureDetector.SimpleOnGestureListener {

		@Override
		public void onLongPress(MotionEvent e) {
			mLongPressed = true;
			ChartView chartView = getCurrentChartView();
			if (chartView != null) {
				// Forwards the event that completed the long press, so the chart can react before
				// any move arrives.
				chartView.dispatchTouchEvent(e);
			}
		}

		@Override
		public boolean onDown(MotionEvent e) {
			mLongPressed = false;
			return false;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			mLongPressed = false;
			return false;
		}
	}
}
