/*
 * Draws a square arc gauge: a light background arc sweeping 260 degrees from 140 degrees, with a
 * colored progress arc over it whose sweep is progress times 260. startAnimate sets the color and
 * the target fraction, then starts a thread that raises progress from 0 toward the target in
 * tenths, posting a redraw every 50 ms. onDraw asks for another frame each time it runs, so the
 * latest progress keeps showing.
 */
package com.renvodor.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

@SuppressLint({ "DrawAllocation", "DrawAllocation" })
public class PercentSlider extends ImageView {
	// 背景条的宽度
	private int bgStrokeWidth = 4;
	// 进度条的宽度
	private int barStrokeWidth = 4;
	// 背景颜色
	private int bgColor = Color.rgb(237, 237, 237);
	// 进度条的颜色
	private int barColor = Color.rgb(63, 174, 240);
	// 小条背景颜色
	private int smallBgColor = Color.GRAY;
	// 默认当前进度0
	private double progress = 0;
	// 默认目标进度(即暂定一个0.8的默认值,为了有一个进度动画)
	private double targetProgress = 0.8;
	// 移动小圆的弧度距离
	private int angleOfMoveCircle = 140;
	// 默认弧形仪表开始角度
	private int startAngle = 140;
	// 弧形仪表扫过的角度260度
	private int endAngle = 260;
	// 总进度条画笔
	private Paint mPaintBar = null;
	// 小条背景画笔
	private Paint mPaintSmallBg = null;
	// 总背景画笔
	private Paint mPaintBg = null;
	// 圆画笔
	private Paint mPaintCircle = null;

	private RectF rectBg = null;
	private int diameter = 200;

	public PercentSlider(Context context) {
		super(context);
	}

	public PercentSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// 控制进度改变线程
	private Runnable mAniRunnable = new Runnable() {
		private int mSleep = 50;
		private int mTimes = 10;

		@Override
		public void run() {
			// 分10次达到目标进度
			progress = 0;
			while (progress < targetProgress) {
				// 不断更新progressbar
				postInvalidate();
				// Each step adds a tenth of the target, so a target of 0.5 climbs in 0.05 steps
				// over about ten steps, roughly half a second.
				progress = progress + (targetProgress / mTimes);
				try {
					Thread.sleep(mSleep);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * 开始进度动画
	 * 
	 * @param progressValue
	 */
	public void startAnimate(double progressValue, int color) {
		// progressValue is a fraction of the full arc, where 1.0 sweeps all 260 degrees; each call
		// starts a new thread.
		barColor = color;
		this.progress = 0;
		this.targetProgress = progressValue;
		new Thread(mAniRunnable).start();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Both sides take the width, keeping the view square.
		int size = View.MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(size, size);
	}

	@SuppressLint("DrawAllocation")
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		diameter = getMeasuredWidth() - 15;
		Log.i("trace", "diameter is" + diameter);
		// A width of 215 gives a diameter of 200 and bounds from 15 to 200 across and 10 to 195
		// down.
		rectBg = new RectF(15, 10, diameter, diameter - 5);
		// 圆心
		int cx = ((diameter + 15) / 2);
		int cy = ((diameter + 15) / 2);
		int radius = ((diameter - 15) / 2);

		// 圆画笔
		mPaintCircle = new Paint();
		mPaintCircle.setAntiAlias(true);
		mPaintCircle.setColor(bgColor);
		// 画笔1,画仪表背景圆弧
		mPaintBg = new Paint();
		mPaintBg.setAntiAlias(true);
		mPaintBg.setStyle(Paint.Style.STROKE);// 只是描边。
		mPaintBg.setStrokeWidth(bgStrokeWidth);// 圆环的宽度
		mPaintBg.setColor(bgColor);// 背景颜色
		canvas.drawArc(rectBg, startAngle, endAngle, false, mPaintBg);
		// 画笔2
		mPaintBar = new Paint();
		mPaintBar.setAntiAlias(true);
		mPaintBar.setStyle(Paint.Style.STROKE);
		mPaintBar.setStrokeWidth(barStrokeWidth);
		mPaintBar.setColor(barColor);
		int sweepValue = (int) (progress * (endAngle));
		// Progress above 1, such as 1.2 giving 312, is clamped to the background arc's 260
		// degrees.
		if (sweepValue > endAngle) {
			sweepValue = endAngle;
		}
		canvas.drawArc(rectBg, startAngle, sweepValue, false, mPaintBar);
		invalidate();
	}
}
