package com.renvodor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A vertical index bar (A to Z) beside a list. The entries come from a SideBarAdapter, are spread
 * evenly over the height, and touching one reports it to the adapter.
 */
public class SideBarView extends View {

	public interface SideBarAdapter {
		public int getCount();

		public String getItemText(int position);

		/** Called when the finger goes down on or moves onto an entry. */
		public void onFocused(SideBarView sideBarView, int position);

		/** Called when the finger is lifted. */
		public void onFocuseRemoved(SideBarView sideBarView);

		/** The paint for the entry texts; null uses the bar's own. */
		public Paint getPaint();
	}

	private SideBarAdapter mAdapter;
	private Paint mPaint;
	/**
	 * -1 means no entry is focused. It is reset whenever the finger is lifted or the adapter
	 * changes.
	 */
	private int mFocusedPosition = -1;

	public SideBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(Color.DKGRAY);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				12, getResources().getDisplayMetrics()));
	}

	public void setAdapter(SideBarAdapter adapter) {
		mAdapter = adapter;
		mFocusedPosition = -1;
		invalidate();
	}

	private int getItemCount() {
		return mAdapter == null ? 0 : mAdapter.getCount();
	}

	private float getItemHeight(int count) {
		// Callers ensure count > 0. For example, a height of 520 with 20 of padding and 26 entries
		// gives about 19.2 pixels per entry.
		return (float) (getHeight() - getPaddingTop() - getPaddingBottom()) / count;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getItemCount();
		if (count == 0) {
			return;
		}

		Paint paint = mAdapter.getPaint();
		if (paint == null) {
			paint = mPaint;
		}
		float itemHeight = getItemHeight(count);
		float x = getPaddingLeft()
				+ (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		// Moves the baseline so the text is centred on the middle of its slot.
		float baselineOffset = -(paint.ascent() + paint.descent()) / 2f;
		for (int i = 0; i < count; i++) {
			String text = mAdapter.getItemText(i);
			if (text != null) {
				float y = getPaddingTop() + itemHeight * i + itemHeight / 2f;
				canvas.drawText(text, x, y + baselineOffset, paint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int count = getItemCount();
		if (count == 0) {
			return super.onTouchEvent(event);
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// The cast truncates toward zero, so a touch up to one slot above the first entry
			// still maps to position 0.
			int position = (int) ((event.getY() - getPaddingTop()) / getItemHeight(count));
			// While the finger stays on one entry it is reported only once. Touches below the last
			// entry are not reported.
			if (position >= 0 && position < count && position != mFocusedPosition) {
				mFocusedPosition = position;
				mAdapter.onFocused(this, position);
			}
			return true;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mFocusedPosition = -1;
			// A cancel counts as lifting the finger, so the adapter always hears when the focus
			// ends.
			mAdapter.onFocuseRemoved(this);
			return true;
		}
		// Every other action is consumed too, so the gesture stays with the bar.
		return true;
	}
}
