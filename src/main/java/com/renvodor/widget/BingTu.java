/*
 * Draws a pie chart split into eight fixed-color slices, sized by the ratio of each partValue to
 * their sum, inside a square from 20 px to the view width minus 30. initValues replaces all eight
 * values and posts a redraw. onDraw sweeps each slice from where the previous one ended, then
 * fills any rounding remainder. startAnimate runs mAniRunnable on a new thread, which steps
 * progress toward targetProgress and posts redraws.
 */
package com.renvodor.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 饼图
 * 
 */
@SuppressLint("DrawAllocation")
public class BingTu extends ImageView {
	/**
	 * Slice weights by index, paired with partColor at the same index; only each value's ratio to
	 * the sum matters.
	 */
	private int partValue[] = { 0, 100, 0, 0, 0, 0, 0, 0 };// 初始总和为100
	private int partColor[] = { Color.rgb(255, 106, 59), Color.rgb(86, 194, 194),
			Color.rgb(244, 203, 15), Color.rgb(50, 154, 253),
			Color.rgb(169, 213, 75), Color.rgb(255, 67, 134),
			Color.rgb(102, 130, 141), Color.rgb(175, 126, 92) };
	private int barStrokeWidth = 20;
	public double progress = 0;// 当前进度
	public double targetProgress;// 目标进度
	private Paint mPaintBar = null;
	private RectF rectBg = null;

	private int diameter = 200;

	public BingTu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BingTu(Context context) {
		super(context);
	}
	/** 设置各扇区的数值 */
	public void initValues(int a1,int a2,int a3,int a4,int a5,int a6,int a7,int a8) {
		partValue[0]=a1;
		partValue[1]=a2;
		partValue[2]=a3;
		partValue[3]=a4;
		partValue[4]=a5;
		partValue[5]=a6;
		partValue[6]=a7;
		partValue[7]=a8;
		this.postInvalidate();
	}

	/** 开始动画 */
	public void startAnimate(double progress) {
		this.progress = 0;
		this.targetProgress = progress;
		// Each call starts another thread on the same runnable; these threads share progress, and
		// each run resets it to zero.
		new Thread(mAniRunnable).start();
	}

	private Runnable mAniRunnable = new Runnable() {

		private int mSleep = 50;// 线程休眠时间
		private int mTimes = 10;

		@Override
		public void run() {
			progress = 0;
			while (progress < targetProgress) {
				BingTu.this.postInvalidate();
				// Ten steps of targetProgress/10, 50 ms apart; if targetProgress is zero or
				// negative, the loop body never runs.
				progress += targetProgress / mTimes;

				try {
					Thread.sleep(mSleep);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

	@SuppressLint("DrawAllocation")
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		diameter = this.getMeasuredWidth() - 30;

		rectBg = new RectF(20, 20, diameter, diameter);
		int curr = 0;
		// 绘制各扇区
		int i = 0;
		int all = partValue[0]+partValue[1]+partValue[2]+partValue[3]+partValue[4]+partValue[5]+partValue[6]+partValue[7];
		for (i = 0; i < 8; i++) {
			mPaintBar = new Paint();
			mPaintBar.setAntiAlias(true);
			mPaintBar.setStyle(Paint.Style.FILL);
			mPaintBar.setStrokeWidth(barStrokeWidth);
			mPaintBar.setColor(partColor[i]);
			// Each sweep is truncated to whole degrees. For example, seven values of 1 and one of
			// 0 sum to 7, giving 51 degrees each and leaving curr at 357.
			canvas.drawArc(rectBg, curr, (int)(partValue[i]*360.0/all), true, mPaintBar);
			curr += (int)(partValue[i]*360.0/all);
		}

		// Fills the gap left by truncation, 3 degrees in that example, in the last slice's color;
		// if all eight values are zero, each sweep casts NaN to 0 and this arc covers the whole
		// circle.
		canvas.drawArc(rectBg, curr, 360 - curr, true, mPaintBar);
		invalidate();
	}
}
