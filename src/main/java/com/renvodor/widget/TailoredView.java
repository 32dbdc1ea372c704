package com.renvodor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows only the top part of its image, down to the height set with
 * setHeight. Nothing is shown until the first call.
 */
public class TailoredView extends ImageView {
	/**
	 * With 0 the clip is empty, so the view draws nothing until setHeight is called.
	 */
	private int mTailoredHeight = 0;

	public TailoredView(Context context) {
		super(context);
	}

	public TailoredView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TailoredView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Sets how many pixels, measured from the top of the view, are visible.
	 */
	public void setHeight(int height) {
		mTailoredHeight = height;
		// Only a redraw is asked for, so the view's own size does not change.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		// The clip is in view coordinates, padding included. A height larger than the view shows
		// the whole image.
		canvas.clipRect(0, 0, getWidth(), mTailoredHeight);
		super.onDraw(canvas);
		canvas.restore();
	}
}
