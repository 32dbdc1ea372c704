/*
 * Fills the transparent inside of the view's drawable from the bottom up, like a gauge, in
 * proportion to a value between a minimum and a maximum. The first accepted call to setFilledValue
 * turns the drawable into a bitmap and scans its center column once to find where the inside
 * starts and ends; later calls reuse those margins. Each redraw reads outline pixels from that
 * cached bitmap. It paints rows above the fill level with the blank color and rows below it with
 * the normal or warning color, then sets the result as the image.
 */
package com.renvodor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.renvodor.carservice.R;
import com.renvodor.util.BitmapUtil;

public class FilledMeasureView extends ImageView {

	private int mColorBlank;
	private int mColorNormal;
	private int mColorWarning;
	/**
	 * The value range is mapped onto the inside's height; setFilledValue does nothing unless
	 * mValuedMax is greater than mValueMin.
	 */
	private float mValueMin;
	private float mValuedMax;
	private float mValueWaring;
	/**
	 * The value last drawn; NaN until one is drawn, so the first value is never skipped.
	 */
	private float mCurrentValue;
	/**
	 * Set once the margins have been scanned, so the scan runs for the first drawn value only.
	 */
	private boolean mMarginMeasured;
	private int mMarginBottom;
	private int mMarginTop;
	private int mBlankHeight;
	private int mCenterX;
	/**
	 * Bitmap taken from the first drawable; every outline pixel read comes from it, never from the
	 * filled image.
	 */
	private Bitmap mBitmap;

	public FilledMeasureView(Context context) {
		super(context);
		mMarginMeasured = false;
		mCurrentValue = Float.NaN;
		mColorBlank = Color.argb(100, 0, 0, 0);
		mColorNormal = getResources().getColor(R.color.green);
		mColorWarning = getResources().getColor(R.color.red);
		mValueMin = 85;
		mValuedMax = 105;
		mValueWaring = 100;
	}

	public FilledMeasureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMarginMeasured = false;
		mCurrentValue = Float.NaN;
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FilledMeasureView);
		try {
			mValueMin = typedArray.getFloat(R.styleable.FilledMeasureView_measureMin, 0.f);
			mValuedMax = typedArray.getFloat(R.styleable.FilledMeasureView_measureMax, 100.0f);
			mValueWaring = typedArray.getFloat(R.styleable.FilledMeasureView_measureWarning, 90.f);
			mColorBlank = typedArray.getColor(R.styleable.FilledMeasureView_blankColor, Color.argb(100, 0, 0, 0));
			mColorNormal = typedArray.getColor(R.styleable.FilledMeasureView_normalColor, getResources().getColor(R.color.green));
			mColorWarning = typedArray.getColor(R.styleable.FilledMeasureView_warningColor, getResources().getColor(R.color.red));
		} finally {
			typedArray.recycle();
		}
	}

	public FilledMeasureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mMarginMeasured = false;
		mCurrentValue = Float.NaN;
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FilledMeasureView);
		try {
			mValueMin = typedArray.getFloat(R.styleable.FilledMeasureView_measureMin, 0.f);
			mValuedMax = typedArray.getFloat(R.styleable.FilledMeasureView_measureMax, 100.0f);
			mValueWaring = typedArray.getFloat(R.styleable.FilledMeasureView_measureWarning, 90.f);
			mColorBlank = typedArray.getColor(R.styleable.FilledMeasureView_blankColor, Color.argb(100, 0, 0, 0));
			mColorNormal = typedArray.getColor(R.styleable.FilledMeasureView_normalColor, getResources().getColor(R.color.green));
			mColorWarning = typedArray.getColor(R.styleable.FilledMeasureView_warningColor, getResources().getColor(R.color.red));
		} finally {
			typedArray.recycle();
		}
	}

	public void setFilledValue(float value) {
		System.out.println("setFilledValue 1");
		if (mValuedMax <= mValueMin)
			return;
		// Skips a redraw when the value moved less than a tenth of the range and stayed on the
		// same side of the warning threshold. With a range of 85 to 105, going from 95 to 96 gives
		// 1/20 = 0.05 and is skipped. A NaN current value fails the test, and a value exactly at
		// the threshold matches neither branch, so both cases redraw.
		if (Math.abs((mCurrentValue - value) / (mValuedMax - mValueMin)) < 0.1) {
			if (value > mValueWaring && mCurrentValue > mValueWaring)
				return;
			else if (value < mValueWaring && mCurrentValue < mValueWaring)
				return;
		}
		// The drawable is converted only once, because after setImageBitmap below it would be the
		// filled image rather than the bare outline.
		if (mBitmap == null) {
			Drawable drawable = getDrawable();
			if (drawable != null) {
				mBitmap = BitmapUtil.drawableToBitmap(drawable);
			}
		}
		if (mBitmap != null) {
			mCurrentValue = value;
			int height = mBitmap.getHeight();
			if (!mMarginMeasured) {
				// Scan the center column for the top and bottom edges of the fillable area
				boolean wasEnter = false;
				int centerX = mBitmap.getWidth() / 2;
				// Walks down the column. The first opaque pixel (a negative ARGB int, alpha 128 or
				// more) marks the outline, the first non-opaque pixel after it becomes mMarginTop,
				// and the next opaque pixel becomes mMarginBottom.
				for (int j = 0; j < height; j++) {
					int pixel = mBitmap.getPixel(centerX, j);
					if (pixel < 0) {
						wasEnter = true;
						if (mMarginTop > 0) {
							mMarginBottom = j;
							break;
						}
					} else if (wasEnter && mMarginTop == 0)
						mMarginTop = j;
				}
				mCenterX = mBitmap.getWidth() / 2;
				mBlankHeight = mMarginBottom - mMarginTop;
				mMarginMeasured = true;
			}
			int blankHeight;
			int color;
			if (value < mValueMin) {
				blankHeight = 0;
				color = mColorNormal;
			} else if (value > mValuedMax) {
				blankHeight = mBlankHeight;
				color = mColorWarning;
			} else {
				// blankHeight here holds the number of filled rows. With a range of 85 to 105, a
				// value of 95 and a 100-pixel inside, it is (10 / 20) * 100 = 50, so 50 blank rows
				// sit above 50 colored rows.
				blankHeight = (int) (((value - mValueMin) / (mValuedMax - mValueMin)) * mBlankHeight);
				if (value >= mValueWaring) {
					color = mColorWarning;
				} else {
					color = mColorNormal;
				}
			}
			Bitmap newBitmap = Bitmap.createBitmap(mBitmap);
			for (int j = mMarginTop; j < mMarginTop + mBlankHeight - blankHeight; j++) {
				// Each row is painted outward from the center until an opaque outline pixel is
				// met. The left sweep includes the center column and stops before column 0, and
				// the right sweep starts one past the center so that column is not painted twice.
				for (int i = 0; i < mCenterX; i++) {
					int rawIndex = mCenterX - i;
					int colorPixel = mBitmap.getPixel(rawIndex, j);
					if (colorPixel < 0)
						break;
					newBitmap.setPixel(rawIndex, j, mColorBlank);
				}
				for (int i = 1; i < mCenterX; i++) {
					int rawIndex = mCenterX + i;
					int colorPixel = mBitmap.getPixel(rawIndex, j);
					if (colorPixel < 0)
						break;
					newBitmap.setPixel(rawIndex, j, mColorBlank);
				}
			}
			for (int j = mMarginTop + mBlankHeight - blankHeight; j < mMarginBottom; j++) {
				for (int i = 0; i < mCenterX; i++) {
					int rawIndex = mCenterX - i;
					int colorPixel = mBitmap.getPixel(rawIndex, j);
					if (colorPixel < 0)
						break;
					newBitmap.setPixel(rawIndex, j, color);
					
				}
				for (int i = 1; i < mCenterX; i++) {
					int rawIndex = mCenterX + i;
					int colorPixel = mBitmap.getPixel(rawIndex, j);
					if (colorPixel < 0)
						break;
					newBitmap.setPixel(rawIndex, j, color);
				}
			}
			setImageBitmap(newBitmap);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
}
