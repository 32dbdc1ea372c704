package com.renvodor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that keeps the header of the topmost section pinned above its rows. The header
 * view comes from a PinnedHeaderAdapter, which also listens to the scrolling and calls
 * configureHeaderView with the first visible position.
 */
public class SectionListView extends ListView {

	/**
	 * Adapter side of the pinned header. getPinnedHeaderState returns 0 when no header is shown,
	 * 1 when it sits at the top and 2 when the next section's header pushes it up.
	 */
	public interface PinnedHeaderAdapter extends AbsListView.OnScrollListener {
		public View getPinnedView(ViewGroup parent);

		public int getPinnedHeaderState(int position);

		public void configurePinnedHeader(View header, int position, int alpha);
	}

	private static final int PINNED_HEADER_GONE = 0;
	private static final int PINNED_HEADER_VISIBLE = 1;
	private static final int PINNED_HEADER_PUSHED_UP = 2;

	private static final int MAX_ALPHA = 255;

	private PinnedHeaderAdapter mAdapter;
	/** Null when the adapter has no pinned header. */
	private View mHeaderView;
	private boolean mHeaderViewVisible;

	private int mWidthMeasureSpec;
	private int mHeightMeasureSpec;

	public SectionListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);

		if (adapter instanceof PinnedHeaderAdapter) {
			mAdapter = (PinnedHeaderAdapter) adapter;
			// The header view is built once for each adapter and is reused for every section.
			mHeaderView = mAdapter.getPinnedView(this);
		} else {
			mAdapter = null;
			mHeaderView = null;
		}
		mHeaderViewVisible = false;
		// Set after the header, because setting the listener already reports a scroll.
		setOnScrollListener(mAdapter);
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// These specs are kept so that layoutHeader can measure the header again when its content
		// changes.
		mWidthMeasureSpec = widthMeasureSpec;
		mHeightMeasureSpec = heightMeasureSpec;
		if (mHeaderView != null) {
			measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mHeaderView != null) {
			// The header is placed at the top first, so that the pushed-up case below reads a
			// height from this layout.
			layoutHeader(0);
			configureHeaderView(getFirstVisiblePosition());
		}
	}

	/**
	 * Places the pinned header for the section of the given first visible position.
	 */
	public void configureHeaderView(int position) {
		if (mHeaderView == null || mAdapter == null) {
			return;
		}

		switch (mAdapter.getPinnedHeaderState(position)) {
		case PINNED_HEADER_GONE:
			mHeaderViewVisible = false;
			break;

		case PINNED_HEADER_VISIBLE:
			mAdapter.configurePinnedHeader(mHeaderView, position, MAX_ALPHA);
			layoutHeader(0);
			mHeaderViewVisible = true;
			break;

		case PINNED_HEADER_PUSHED_UP:
			// The first visible row is the last one of its section, so the next header follows
			// right under it and pushes the pinned one up once the row gets shorter than it.
			View firstView = getChildAt(0);
			if (firstView != null) {
				int bottom = firstView.getBottom();
				int headerHeight = mHeaderView.getHeight();
				int y;
				int alpha;
				// headerHeight > 0 guards the division. For example, a header of 40 with bottom 10
				// gives y -30 and alpha 255 * 10 / 40 = 63.
				if (headerHeight > 0 && bottom < headerHeight) {
					y = bottom - headerHeight;
					alpha = MAX_ALPHA * (headerHeight + y) / headerHeight;
				} else {
					y = 0;
					alpha = MAX_ALPHA;
				}
				mAdapter.configurePinnedHeader(mHeaderView, position, alpha);
				layoutHeader(y);
				mHeaderViewVisible = true;
			}
			break;
		}
		// This also runs when the header is gone, so the header drawn last time is removed.
		invalidate();
	}

	private void layoutHeader(int top) {
		// The header is not a child of the list, so a new text is measured here.
		if (mHeaderView.isLayoutRequested()) {
			measureChild(mHeaderView, mWidthMeasureSpec, mHeightMeasureSpec);
		}
		int left = getPaddingLeft();
		// The header is indented by the list's left padding, and top is relative to the list.
		mHeaderView.layout(left, top, left + mHeaderView.getMeasuredWidth(),
				top + mHeaderView.getMeasuredHeight());
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mHeaderViewVisible && mHeaderView != null) {
			canvas.save();
			// The header is drawn after the rows, so it covers them.
			canvas.translate(mHeaderView.getLeft(), mHeaderView.getTop());
			mHeaderView.draw(canvas);
			canvas.restore();
		}
	}
}
