/*
 * Draws a dark grid with value labels, a line chart of recent samples and a horizontal reference
 * line over an ImageView. updateData pushes each sample to the front of a 100-slot history and
 * sets the reference value; clear hides both. onDraw lays out cells of mSideLength pixels and
 * keeps three columns on the left, two on the right, one row at the top and two at the bottom as
 * margins. It maps a value v to v / mBaseUnit cells above the bottom margin, and draws labels,
 * curve and reference line only when the coordinate attribute is set.
 */
package com.renvodor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.renvodor.carservice.R;
import com.renvodor.util.StringUtil;

public class GridView extends ImageView {

	private int mSideLength = 10;
	private int mBaseUnit = 10000;
	private Paint mGridPaint;
	private Paint mCoordinatePaint;
	private Paint mOptLinePaint;
	private Paint mOptTextPaint;
	private Paint mNormalLinePaint;
	private boolean mIsCoordinate = true;
	private int mBackColor = Color.argb(180, 0, 0, 0);
	private int mNormalLineColor;
	/**
	 * The reference line is drawn only for values above zero, so -1 leaves it hidden.
	 */
	private float mOptValue = -1.0f;
	private float[] mPoints = new float[100];
	private int mPointCount = 0;
	private String mOptText;
	private String mOptUnit;
	private boolean mOptIsFloat;

	public GridView(Context context) {
		this(context, null);
	}

	/**
	 * Both text paints use the cell size as their text size, so a label fits one cell.
	 */
	public GridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.GridView);
		try {
			mSideLength = (int) typedArray.getDimension(R.styleable.GridView_gridSideLength, 10.0f); // 刻度宽度
			mBaseUnit = typedArray.getInt(R.styleable.GridView_gridBaseUnit, 100);// 单位
			mIsCoordinate = typedArray.getBoolean(R.styleable.GridView_gridShowCoordinate, false);// 是否显示坐标
			mOptText = typedArray.getString(R.styleable.GridView_gridOptText);// 优化线简介
			mOptUnit = typedArray.getString(R.styleable.GridView_gridOptUnit);// 优化线单位
			mOptIsFloat = typedArray.getBoolean(R.styleable.GridView_gridOptIsFloat, false);// 优化是否是浮点数
			mNormalLineColor = typedArray.getColor(R.styleable.GridView_gridLineColor, Color.BLACK);//曲线颜色
		} finally {
			typedArray.recycle();
		}
		mGridPaint = new Paint();
		mGridPaint.setColor(Color.argb(180, 42, 53, 71));
		mGridPaint.setStyle(Paint.Style.STROKE);
		mGridPaint.setStrokeWidth(1.0f);

		mCoordinatePaint = new Paint();
		mCoordinatePaint.setColor(Color.argb(255, 76, 89, 109));
		mCoordinatePaint.setTextSize(mSideLength);
		mCoordinatePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		mCoordinatePaint.setTextAlign(Paint.Align.RIGHT);

		mOptLinePaint = new Paint();
		mOptLinePaint.setColor(Color.argb(255, 126, 105, 57));
		mOptLinePaint.setStyle(Paint.Style.STROKE);
		mOptLinePaint.setStrokeWidth(1.0f);

		mOptTextPaint = new Paint();
		mOptTextPaint.setColor(Color.argb(255, 126, 105, 57));
		mOptTextPaint.setTextSize(mSideLength);
		mOptTextPaint.setTextAlign(Paint.Align.LEFT);
		mOptTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		
		mNormalLinePaint= new Paint();
		mNormalLinePaint.setColor(mNormalLineColor);
		mNormalLinePaint.setStyle(Paint.Style.STROKE);
		mNormalLinePaint.setStrokeWidth(2.0f);
		mNormalLinePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
	}

	public GridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Stale samples stay in mPoints but fall outside mPointCount, so they are not drawn.
	 */
	public void clear() {
		mOptValue = -1.0f;
		mPointCount = 0;
	}
	
	/**
	 * currentConfig becomes the reference line's value and oilPowerValue the newest sample.
	 */
	public void updateData(float currentConfig,float oilPowerValue){
		mOptValue = currentConfig;
		// Shifts every sample one slot older, and the oldest sample falls off the end. mPointCount
		// stops at the 100 slots, and the drawing caps it further at the number of columns.
		for (int i = mPoints.length - 1; i >0; i--) {
			mPoints[i]=mPoints[i-1];
		}
		mPoints[0] = oilPowerValue;
		if (mPointCount < mPoints.length)
			mPointCount++;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int leftMarginCount=3;
		int rightMarginCount=2;
		int topMarginCount=1;
		int bottomMarginCount=2;
		int xCount = 0;
		int yCount = 0;
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		// 背景色
		canvas.drawColor(mBackColor);
		// 画竖线，间隔为刻度宽度
		for (int i = 0; i < width; i += mSideLength) {
			xCount++;
			canvas.drawLine(i, 0, i, height, mGridPaint);
		}
		xCount=xCount-rightMarginCount-leftMarginCount;
		// Rows are laid out from the bottom edge up, so they line up with the bottom margin
		// whatever the height.
		for (int i = height; i > 0; i -= mSideLength) {
			yCount++;
			canvas.drawLine(0, i, width, i, mGridPaint);
		}
		yCount=yCount-topMarginCount-bottomMarginCount;
		
		if (mIsCoordinate) {
			for (int i = 0; i < yCount; i++) {
				int coordinateValue = i * mBaseUnit;
				canvas.drawText(String.valueOf(coordinateValue), mSideLength*leftMarginCount, height
						- (i+bottomMarginCount) * mSideLength, mCoordinatePaint);
			}
			int count;
			// At most xCount + 1 samples fit, one on each column line from the left margin across
			// the plot.
			if(mPointCount>(xCount+1))
				count=xCount+1;
			else
				count=mPointCount;
			if(count>1){
				// 画曲线
				float[] drawPoints=new float[(count-1)*4];
				for (int i = 0; i < count-1; i++) {
					// Sample i lands count - 1 - i columns right of the left margin, so the newest
					// is rightmost; with count 4 the x positions are 6, 5, 4 and 3 cells.
					float startX=(leftMarginCount+count-i-1)*mSideLength;
					// The yCount factors cancel, leaving height - (v / mBaseUnit + 2) *
					// mSideLength; with height 300, side 10 and unit 100, a value of 250 lands at
					// y = 255.
					float startY=(int) (height - ((yCount*mSideLength)*(mPoints[i]/(mBaseUnit*yCount))+ mSideLength*2));
					float stopX=(leftMarginCount+count-i-2)*mSideLength;
					float stopY=(int) (height - ((yCount*mSideLength)*(mPoints[i+1]/(mBaseUnit*yCount))+ mSideLength*2));
					drawPoints[i*4]=startX;
					drawPoints[i*4+1]=startY;
					drawPoints[i*4+2]=stopX;
					drawPoints[i*4+3]=stopY;
				}
				canvas.drawLines(drawPoints, mNormalLinePaint);
			}
			// Uses the same mapping as the curve, is skipped outside the view, spans the plot
			// columns and puts its caption one cell below.
			if (mOptValue > 0) {
				int optlineY = (int) (height - ((yCount*mSideLength)*(mOptValue/(mBaseUnit*yCount))+ mSideLength*2));
				if (optlineY > 0 && optlineY < height) {
					canvas.drawLine(mSideLength*leftMarginCount, optlineY, mSideLength*(leftMarginCount+xCount), optlineY, mOptLinePaint);
					if (mOptIsFloat)
						canvas.drawText(mOptText + ": " + StringUtil.obdValueOf(mOptValue) + " " + mOptUnit,
								mSideLength*leftMarginCount, optlineY + mSideLength, mOptTextPaint);
					else
						canvas.drawText(mOptText + ": " + StringUtil.obdValueOf((int) mOptValue) + " "
								+ mOptUnit, mSideLength*leftMarginCount, optlineY + mSideLength, mOptTextPaint);
				}
			}
		}

		// The ImageView's own drawable is drawn after the grid, so it appears on top.
		super.onDraw(canvas);
	}

}
