package com.renvodor.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.renvodor.adapter.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker wheel. The current item sits in the middle, its neighbours above and below;
 * slots before the first and after the last item show the adapter's empty item. Dragging moves
 * the items, and each item that passes the middle becomes the current one.
 */
public class WheelView extends View {
	private static final int DEFAULT_VISIBLE_ITEMS = 5;

	private static final int BACKGROUND_COLOR = Color.rgb(0xf4, 0xf4, 0xf4);
	private static final int CENTER_COLOR = Color.rgb(0xd0, 0xe4, 0xf8);
	private static final int LINE_COLOR = Color.rgb(0x3f, 0xae, 0xf0);

	private WheelViewAdapter mAdapter;
	private int mCurrentItem = 0;
	private int mVisibleItems = DEFAULT_VISIBLE_ITEMS;

	/** Height of one row, taken from a measured item. */
	private int mItemHeight = 0;
	/** Drag distance not yet turned into an item change; positive moves the items down. */
	private int mScrollOffset = 0;
	private float mLastTouchY;

	/**
	 * Parent handed to the adapter when it builds rows. The rows are drawn by this view and never
	 * added to it.
	 */
	private ViewGroup mItemsParent;
	/** Row views kept per slot from the last draw, for the adapter to reuse. */
	private View[] mSlotItems;
	private View[] mSlotEmptyItems;

	private Paint mCenterPaint;
	private Paint mLinePaint;

	/**
	 * Listeners are called in the order they were added. A listener added twice is called twice.
	 */
	private List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();

	private DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			requestLayout();
			invalidate();
		}
	};

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mItemsParent = new FrameLayout(context);
		mCenterPaint = new Paint();
		mCenterPaint.setColor(CENTER_COLOR);
		mLinePaint = new Paint();
		mLinePaint.setColor(LINE_COLOR);
		mLinePaint.setStrokeWidth(2);
		setBackgroundColor(BACKGROUND_COLOR);
		resetSlots();
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		// The current item is kept even when it lies outside the new adapter's items. Such an
		// index is drawn as empty slots.
		mScrollOffset = 0;
		// Rows of the old adapter are not handed to the new one.
		resetSlots();
		requestLayout();
		invalidate();
	}

	/**
	 * Sets how many rows are shown; the middle one is the current item.
	 */
	public void setVisibleItems(int count) {
		mVisibleItems = count;
		resetSlots();
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	/**
	 * Makes the item at index the current one and tells the changing listeners; an index outside
	 * the adapter's items is ignored.
	 */
	public void setCurrentItem(int index) {
		// The offset is cleared so that the new item sits exactly in the middle.
		if (mAdapter == null || index < 0 || index >= mAdapter.getItemsCount()) {
			return;
		}
		mScrollOffset = 0;
		changeCurrentItem(index);
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.add(listener);
	}

	private void changeCurrentItem(int index) {
		if (index != mCurrentItem) {
			int old = mCurrentItem;
			mCurrentItem = index;
			for (OnWheelChangedListener listener : mChangingListeners) {
				listener.onChanged(this, old, index);
			}
		}
	}

	private void resetSlots() {
		// One more slot on each side, for the partly shown rows while dragging.
		int slots = 2 * (mVisibleItems / 2 + 1) + 1;
		mSlotItems = new View[slots];
		mSlotEmptyItems = new View[slots];
	}

	private int getItemsCount() {
		return mAdapter == null ? 0 : mAdapter.getItemsCount();
	}

	/**
	 * Returns the row view for an index, the empty item for an index outside the items, or null
	 * when the adapter gives none.
	 */
	private View getSlotView(int slot, int index) {
		View view;
		if (index >= 0 && index < getItemsCount()) {
			// Each slot passes back its own earlier view. Item and empty views are kept apart, so
			// the adapter never gets a view of the other kind to reuse.
			view = mAdapter.getItem(index, mSlotItems[slot], mItemsParent);
			mSlotItems[slot] = view;
		} else {
			view = mAdapter.getEmptyItem(mSlotEmptyItems[slot], mItemsParent);
			mSlotEmptyItems[slot] = view;
		}
		return view;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getItemsCount();
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int itemWidth = 0;
		mItemHeight = 0;
		if (mAdapter != null) {
			// Every item is measured for the width; the current one (or an empty item) gives
			// the row height.
			for (int i = 0; i < count; i++) {
				// Slot 0 serves as a scratch slot for measuring. onDraw asks for its view again,
				// so nothing measured here leaks into the drawing.
				View view = getSlotView(0, i);
				if (view != null) {
					view.measure(unspecified, unspecified);
					itemWidth = Math.max(itemWidth, view.getMeasuredWidth());
				}
			}
			// The current item can lie past the end after the data shrinks. In that case the empty
			// item gives the row height.
			int index = mCurrentItem < count ? mCurrentItem : -1;
			View view = getSlotView(0, index);
			if (view != null) {
				view.measure(unspecified, unspecified);
				mItemHeight = view.getMeasuredHeight();
			}
		}

		int width = resolveSize(itemWidth + getPaddingLeft() + getPaddingRight(),
				widthMeasureSpec);
		// For example, a row of 40 with 5 visible rows and no padding asks for 200.
		int height = resolveSize(mItemHeight * mVisibleItems + getPaddingTop()
				+ getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(Math.max(width, getSuggestedMinimumWidth()),
				Math.max(height, getSuggestedMinimumHeight()));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// mItemHeight stays 0 until a measured row gives a height, and the drawing below depends
		// on it.
		if (mAdapter == null || mItemHeight == 0) {
			return;
		}

		int left = getPaddingLeft();
		int right = getWidth() - getPaddingRight();
		int contentTop = getPaddingTop();
		int contentBottom = getHeight() - getPaddingBottom();
		// For example, a content height of 200 and a row of 40 put the centre row at 80.
		int centerTop = contentTop + (contentBottom - contentTop - mItemHeight) / 2;

		canvas.drawRect(left, centerTop, right, centerTop + mItemHeight, mCenterPaint);

		canvas.save();
		canvas.clipRect(left, contentTop, right, contentBottom);
		int widthSpec = MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY);
		int heightSpec = MeasureSpec.makeMeasureSpec(mItemHeight, MeasureSpec.EXACTLY);
		int half = mVisibleItems / 2 + 1;
		for (int i = -half; i <= half; i++) {
			int top = centerTop + i * mItemHeight + mScrollOffset;
			// Rows lying wholly outside the content area are skipped and ask the adapter for
			// nothing.
			if (top + mItemHeight <= contentTop || top >= contentBottom) {
				continue;
			}
			View view = getSlotView(i + half, mCurrentItem + i);
			if (view == null) {
				continue;
			}
			// Each row is measured to exactly the content width and row height on every draw,
			// whatever its own size.
			view.measure(widthSpec, heightSpec);
			view.layout(0, 0, right - left, mItemHeight);
			canvas.save();
			canvas.translate(left, top);
			view.draw(canvas);
			canvas.restore();
		}
		canvas.restore();

		canvas.drawLine(left, centerTop, right, centerTop, mLinePaint);
		canvas.drawLine(left, centerTop + mItemHeight, right, centerTop + mItemHeight,
				mLinePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0 || mItemHeight == 0) {
			return super.onTouchEvent(event);
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastTouchY = event.getY();
			// Keeps a scrolling parent from taking over the drag.
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;

		case MotionEvent.ACTION_MOVE:
			float y = event.getY();
			// mLastTouchY moves by the truncated delta only, so the fractions left over add up
			// over later moves instead of being lost.
			int delta = (int) (y - mLastTouchY);
			mLastTouchY += delta;
			doScroll(delta);
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The nearest row is already the current one, so the wheel settles on it.
			mScrollOffset = 0;
			invalidate();
			break;
		}
		return true;
	}

	private void doScroll(int delta) {
		int count = getItemsCount();
		int index = mCurrentItem;
		mScrollOffset += delta;
		int half = mItemHeight / 2;
		// A drag past half a row moves to the next item. With rows of 40, an offset of 25 selects
		// the previous item and leaves an offset of -15.
		while (mScrollOffset > half && index > 0) {
			index--;
			mScrollOffset -= mItemHeight;
		}
		while (mScrollOffset < -half && index < count - 1) {
			index++;
			mScrollOffset += mItemHeight;
		}
		// No dragging past the first or the last item.
		if ((index == 0 && mScrollOffset > 0)
				|| (index == count - 1 && mScrollOffset < 0)) {
			mScrollOffset = 0;
		}
		// Listeners hear only the net change of this move, so a fast drag can skip indices between
		// old and new.
		changeCurrentItem(index);
		invalidate();
	}
}
