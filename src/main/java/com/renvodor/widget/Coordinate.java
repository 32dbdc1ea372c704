/*
 * Draws a line chart on a grid of 31 columns by 25 rows from a flat array of x,y pairs, where x is
 * a column index and y is scaled against mMaxValue. updateData finds the largest y and starts a
 * thread that raises every y from zero over 30 frames, then sets the final array. onDraw reads
 * whatever mPoints holds and draws the grid, axis labels, polyline and point circles. While a
 * finger is down, onTouchEvent snaps to the nearest column, shows the scanline bitmaps there and
 * reports any point in that column through onFocused. Lifting the finger hides the scanline and
 * calls onFocusRemoved.
 */
package com.renvodor.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.renvodor.carservice.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**坐标图*/
public class Coordinate extends ChartView {
	/**坐标图表的画笔信息*/
	private Paint paintCoordinate; // 画坐标轴的
	private Paint paint1; // 画横向虚线
	private Paint paint2; // 画横向实线
	private Paint paintText; // 画x,y坐标值的
	private Paint paintcircle; // 画数据点的(折线点)
	private Paint paintLine; // 画折线的
	private Paint paintz; // 画点坐标下k值的
	private Paint paintkd;// 画点坐标点的
	private Paint paintcircleInside;
	/** 坐标点距离x轴的距离 */
	private int startX;
	/** 坐标点距离y轴的距离 */
	private int startY;
	/** 横轴startY到stopY的距离 */
	private int stopY;
	/** 总距离 */
	private int y_height;
	/** 纵轴startX到stopX的距离 */
	private int stopX;
	/** 总距离 */
	private int x_width;
	/** X,Y轴单位间距 */
	private int spaceX;
	/** X,Y轴单位间距 */
	private int spacey;
	/** 点的个数 */
	private int[] pointvalues;
	private List<HashMap<String, Float>> pvalues = new ArrayList<HashMap<String, Float>>();
	/** 两个个数据点之间的Y轴差值 */
	private float spaveValue_y;

	/** 坐标轴原点 */
	private float mCoordinateStartX;
	private float mCoordinateStartY;
	/** Y轴的结束坐标 */
	private float mCoordinateStopY;
	/** X轴的结束坐标 */
	private float mCoordinateStopX;
	/** X轴每格的宽度 */
	private float mScaleWidth;
	/** Y轴每格的高度 */
	private float mScaleHeight;
	/** 整个表格的高度和宽度 */
	private int mWidth, mHeight;

	/** 表格边框到view边框的距离 */
	private int marginLeft = 60;
	private int marginRight = 30;
	private int marginBottom = 20;
	private int marginTop = 5;
	/** X,Y轴有多少个单位 */
	private int xvalue = 5;
	private int yvalue = 15;

	private float mTouchX;

	/**
	 * The same array is reused for every focus report, so a receiver that keeps it sees it
	 * overwritten by the next touch.
	 */
	private float[] mFocused = new float[2];
	/** 得到canvas */
	private Canvas canvas;
	/** 监听是否被绘制 */
	private boolean isDrawed = false;

	/** 动画的目标数据点集合 */
	private float mTmpPoints[] = new float[0];
	/**
	 * Y scale used when updateData gets null or an odd-length array; it is static, so all
	 * instances share one value.
	 */
	public static float mDefaultMaxValue = 20;
	/**坐标图当前最大值*/
	private float mMaxValue = 2000;
	/**坐标图最大值*/
	private float maxValue;

	/** 动画线程 */
	private Runnable mAniRunnable = new Runnable() {

		private int mSleep = 10;// 线程休眠时间
		private int mTimes = 30;

		@Override
		public void run() {
			// Replaces mPoints at once, so a draw during the animation sees y values growing from
			// zero while x values stay final. The target and frame are held here, so a later
			// updateData does not change them under this thread.
			float[] tmpPoints = mTmpPoints;
			float[] points = new float[tmpPoints.length];
			mPoints = points;
			for (int i = 0; i < mTimes; i++) {
				for (int j = 0; j < tmpPoints.length; j++) {
					if (j % 2 != 0) {
						// Example with a target y of 100: frame i gives 100/30*i, so the first
						// frame shows 0 and the last shows about 96.7, before the final array sets
						// 100.
						points[j] = tmpPoints[j] / mTimes * i;
					} else {
						points[j] = tmpPoints[j];
					}
				}
				postInvalidate();

				try {
					Thread.sleep(mSleep);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			mPoints = tmpPoints;
			postInvalidate();
		}
	};

	/**
	 * Number of x columns; x labels appear at 5, 10 and so on up to 30, and touch snapping runs
	 * from column 1 to this value.
	 */
	private int mScaleXCount = 31;
	
	private Context mContext;
	private Context context;//上下文
	
	private int mLastPosition = 0;
	private Bitmap mScanlineBitmap;
	private Bitmap mScanpointBitmap;
	private int mPressPosition = 0;
	private boolean mShowScanline = false;
	private int[] mLocation = new int[10];

	public Coordinate(Context context) {
		super(context);
		initPaint();
		this.context=context;
		Resources r=this.getResources();
		// Source bitmaps for the scanline and its point; onDraw scales them to the view height.
		mScanlineBitmap= BitmapFactory.decodeResource(r, R.drawable.scanline);
		mScanpointBitmap= BitmapFactory.decodeResource(r, R.drawable.scanpoint);
	}

	public Coordinate(Context context, int color) {
		super(context);
		initPaint();
		// Line and point color for this instance; updateData with a color can change them later.
		paintLine.setColor(color);
		paintcircle.setColor(color);
		this.context=context;
		Resources r=this.getResources();
		mScanlineBitmap= BitmapFactory.decodeResource(r, R.drawable.scanline);
		mScanpointBitmap= BitmapFactory.decodeResource(r, R.drawable.scanpoint);
	}

	public Coordinate(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();// 初始化画笔
		this.context=context;
		Resources r=this.getResources();
		mScanlineBitmap= BitmapFactory.decodeResource(r, R.drawable.scanline);
		mScanpointBitmap= BitmapFactory.decodeResource(r, R.drawable.scanpoint);
	}

	/** 初始化参数和画笔 */
	@SuppressLint("NewApi")
	private void initPaint() {
		/**坐标轴*/
		paintCoordinate = new Paint(); 
		paintCoordinate.setColor(Color.rgb(192, 208, 224));
		paintCoordinate.setStrokeWidth(4);
		paintCoordinate.setFlags(Paint.ANTI_ALIAS_FLAG);
		/**画横向虚线*/
		paint1 = new Paint(); 
		paint1.setColor(Color.rgb(212, 212, 212));
		paint1.setStrokeWidth(1);
		paint1.setFlags(Paint.ANTI_ALIAS_FLAG);
		/**画横向实线*/
		paint2 = new Paint();
		paint2.setColor(Color.rgb(201, 201, 201));
		paint2.setStrokeWidth(3);
		paint2.setFlags(Paint.ANTI_ALIAS_FLAG);
		/**X,Y坐标值*/
		paintText = new Paint();
		paintText.setColor(Color.rgb(102, 102, 102));
		paintText.setTextSize(24);
		paintText.setFlags(Paint.ANTI_ALIAS_FLAG);
		paintText.setTextAlign(Paint.Align.RIGHT);
		/**点坐标点的k*/
		paintkd = new Paint(); 
		paintkd.setColor(Color.rgb(201, 214, 227));
		paintkd.setStrokeWidth(2);
		paintkd.setFlags(Paint.ANTI_ALIAS_FLAG);
		/**点坐标下的k值*/
		paintz = new Paint(); 
		paintz.setColor(Color.rgb(149, 149, 149));
		paintz.setTextSize(20);
		paintz.setFlags(Paint.ANTI_ALIAS_FLAG);
		paintz.setTextAlign(Paint.Align.CENTER);
		/**画数据点的(折线点)*/
		paintcircle = new Paint(); 
		paintcircle.setColor(Color.rgb(153, 204, 51));
		paintcircle.setStyle(Paint.Style.STROKE);
		paintcircle.setStrokeWidth(4);
		paintcircle.setAntiAlias(true);
		paintcircle.setStrokeJoin(Paint.Join.ROUND);
		/**画折线的*/
		paintLine = new Paint(); 
		paintLine.setColor(Color.rgb(153, 204, 51));
		paintLine.setStyle(Paint.Style.STROKE);
		paintLine.setStrokeWidth(4);
		paintLine.setAntiAlias(true);
		paintLine.setStrokeJoin(Paint.Join.ROUND);
		
		
		paintcircleInside = new Paint();
        paintcircleInside.setStyle(Paint.Style.FILL);
        paintcircleInside.setColor(Color.TRANSPARENT);
        paintcircleInside.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paintcircleInside.setAntiAlias(true);
		
		mScanlinePaint = new Paint();
	}

	@Override
	public void updateData(float[] pts) {
		// Invalid input clears the chart at once, without animation, and resets the scale to
		// mDefaultMaxValue.
		if (pts == null || pts.length % 2 != 0) {
			mPoints = new float[0];
			mMaxValue = mDefaultMaxValue;
			this.invalidate();
			return;
		}
		mTmpPoints = pts;
		// Starting at 0.1 keeps the scale positive when every y is zero or negative, so onDraw
		// never divides by zero; for example, pairs {1,5, 2,8} give a scale of 8.
		float maxY = 0.1f;
		for (int i = 1; i < mTmpPoints.length; i += 2) {
			if (mTmpPoints[i] > maxY) {
				maxY = mTmpPoints[i];
			}
		}
		mMaxValue = maxY;
		// Each call starts another animation thread; overlapping calls each set mPoints to frames of
		// their own.
		new Thread(mAniRunnable).start();
	}

	public void updateData(float[] pts, int color) {
		// The colors change before the data check, so even rejected data recolors the line.
		paintLine.setColor(color);
		paintcircle.setColor(color);
		updateData(pts);
	}

	public void setMaxValue(float value) {
		// This scale holds until the next updateData recomputes it.
		mMaxValue = value;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		/**动态获取图形界面的宽带和高度*/
		mWidth = this.getMeasuredWidth();
		// Layout worked for a 720 by 400 view: the plot runs from x 55 to 690 and from y 10 to
		// 350, so each of the 25 rows is 13.6 px and each of the 31 columns is about 20.48 px.
		mHeight = this.getMeasuredHeight();
		/**原点到图形界面的顶部的距离*/
		int tb = 10;
		/**原点到图形界面的底部的距离*/	
		int bb = 50;
		/**原点到图形界面的左边的距离*/	
		int lb = 55;
		/**原点到图形界面的右边的距离*/	
		int rb = 30;
		/**纵坐标轴的底部与扫描线点的距离*/
		int bs = 20;
		/**横坐标单位为每5个一个刻度画一条线*/
		int xcount = 5;
		/**横坐标字体的大小*/
		int xptext = 24;
		/**横坐标刻度线的高度*/
		int xline = 5;
		/**纵坐标共25个单位*/
		int ycount = 25;
		/**纵坐标每5个画一条刻度线*/
		int ycount5 = 5;
		/**原点的横坐标*/
		mCoordinateStartX = lb;
		/**坐标区顶部的纵坐标*/
		mCoordinateStartY = tb;
		/**X轴的结束坐标*/
		mCoordinateStopX = mWidth - rb;
		/**Y轴的结束坐标*/
		mCoordinateStopY = mHeight - bb;
		/**Y轴每格的高度*/
		mScaleHeight = (mCoordinateStopY - mCoordinateStartY) / ycount;
		/**X轴每格的宽度*/
		mScaleWidth = (mCoordinateStopX - mCoordinateStartX) / mScaleXCount;
		/**点的大小*/
		float pointSize = 5;
		/**创建描线位图文件和扫描线点的位图文件*/
		if (mDrawScanlineBitmap == null) {
			/**获取矩阵*/
			Matrix matrix = new Matrix();
			// Scales by the view height less 20, so the scanline spans nearly the whole view, and
			// the point bitmap gets the same factor; both are built on the first draw only, so
			// they keep the height of that draw.
			float sy = (float) (mHeight-bs)/mScanlineBitmap.getHeight();
			/**修改矩阵放大缩小*/
			matrix.setScale(sy, sy);
			/**某个bitmap的矩阵相乘，创建新的描线位图文件*/
			mDrawScanlineBitmap = Bitmap.createBitmap(mScanlineBitmap, 0, 0,mScanlineBitmap.getWidth(), mScanlineBitmap.getHeight(), matrix, true);
			/**某个bitmap的矩阵相乘，创建新的扫描线点的位图文件*/
			mDrawScanpointBitmap = Bitmap.createBitmap(mScanpointBitmap, 0, 0,mScanpointBitmap.getWidth(), mScanpointBitmap.getHeight(), matrix, true);
		}
		/**画纵坐标的虚线和实线*/
		for (int i = 0; i < ycount+1; i++) {
			// Every fifth row is solid and labelled; row 0 is the x axis, drawn with the axis
			// paint.
			if (i % ycount5 == 0) {
				/**原点横坐标和原点至顶部的距离画线i*mScaleHeight(上面是坐标轴的虚线）*/
				if (i==0) {
					canvas.drawLine(mCoordinateStartX, mCoordinateStopY - i
							* mScaleHeight, mCoordinateStopX, mCoordinateStopY - i
							* mScaleHeight, paintCoordinate);
				} else {
				canvas.drawLine(mCoordinateStartX, mCoordinateStopY - i
						* mScaleHeight, mCoordinateStopX, mCoordinateStopY - i
						* mScaleHeight, paint2);
				}
				/**显示纵坐标y的刻度值*/
				float yc = i * mMaxValue / ycount;
				// Labels are i*mMaxValue/25, right-aligned at the y axis and moved down 10 px;
				// with mMaxValue 20 they read 0.0, 4.0, 8.0 and so on up to 20.0.
				canvas.drawText(String.format("%.1f", yc),mCoordinateStartX, mCoordinateStopY - i
								* mScaleHeight+10, paintText);
			} else {
				/**画纵坐标刻度虚线*/
				canvas.drawLine(mCoordinateStartX, mCoordinateStopY - i
						* mScaleHeight, mCoordinateStopX, mCoordinateStopY - i
						* mScaleHeight, paint1);
			}
		}
		/**画横坐标刻度虚线*/
		for (int i = 1; i < mScaleXCount; i++) {
			// Only every fifth column gets a short tick below the axis and its number.
			if (i % xcount == 0) {
				canvas.drawLine(mCoordinateStartX + i * mScaleWidth,
						mCoordinateStopY, mCoordinateStartX + i * mScaleWidth,
						mCoordinateStopY + xline, paintkd);
				canvas.drawText(String.valueOf(i), mCoordinateStartX + i
						* mScaleWidth, mCoordinateStopY + xptext, paintz);
			}
		}
		/**保存之前的所有图形状态*/
		canvas.save();
		/*拐点数据的坐标点，第一个数组表示横坐标，一个表示纵坐标*/
		// One array for the whole draw, since the animation thread may replace mPoints meanwhile.
		float[] points = mPoints;
		// Maps x to startX plus x columns, and maps y so that a value equal to mMaxValue lands on
		// the top row; with 13.6 px rows, y 8 against a max of 8 gives 350 - 25*13.6 = 10.
		float[] net = new float[points.length];
		/*换算为屏幕坐标*/
		for (int i = 0; i < points.length; i += 2) {
			net[i] = mCoordinateStartX + points[i] * mScaleWidth;
			net[i + 1] = mCoordinateStopY-ycount*points[i+1]/mMaxValue*mScaleHeight;
		}
		/*画线*/
		if (net.length > 2) {
			// Each of the n-1 segments between consecutive points takes four floats, so three
			// points give eight; fewer than two points draw no line.
			float[] lines = new float[(net.length / 2 - 1) * 4];
			for (int i = 0; i < points.length / 2 - 1; i++) {
				lines[i * 4] = net[i * 2];
				lines[i * 4 + 1] = net[i * 2 + 1];
				lines[i * 4 + 2] = net[i * 2 + 2];
				lines[i * 4 + 3] = net[i * 2 + 3];
			}
			/*画拐点线*/
			canvas.drawLines(lines, paintLine);
		}
	
		/*画拐点小点*/
		for (int i = 0; i < net.length; i += 2) {
			canvas.drawCircle(net[i], net[i + 1], pointSize, paintcircle);
		}
		/**恢复所有的图像*/
		canvas.restore();
		
		/*画出扫描线*/
		if (mShowScanline) {
			if (mDrawScanlineBitmap!=null) {
				// Both bitmaps are centered on the snapped touch x.
				canvas.drawBitmap(mDrawScanlineBitmap, mTouchX-mDrawScanlineBitmap.getWidth()/2, 0, null);
			}
			if (mDrawScanpointBitmap!=null) {
				canvas.drawBitmap(mDrawScanpointBitmap, mTouchX-mDrawScanpointBitmap.getWidth()/2, mCoordinateStopY-mDrawScanpointBitmap.getWidth()/2, null);
			}
		}

		super.onDraw(canvas);
	}

	private Paint mScanlinePaint;
	private Bitmap mDrawScanlineBitmap;
	private Bitmap mDrawScanpointBitmap;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(event.getAction()==MotionEvent.ACTION_UP){
			mShowScanline = false;
			// Reset so that the next touch always counts as a new column and redraws.
			mLastPosition = 0;
			onFocusRemoved();
			invalidate();
		} else {
			// Down and move both show the scanline and move it to the touched column.
			mShowScanline = true;
			this.getLocationOnScreen(mLocation);
			// getX is already relative to the view, wherever the view sits on screen.
			mTouchX = event.getX(0);
			// Snapping uses the geometry from the last onDraw; touches left of column 1 stick to
			// column 1, and touches right of the plot stick to column 31.
			if(mTouchX < mCoordinateStartX+mScaleWidth){
				mTouchX =  mCoordinateStartX+mScaleWidth;
				mPressPosition = 1;
			}else if(mTouchX > mCoordinateStopX){
				mTouchX = mCoordinateStopX;
				mPressPosition = mScaleXCount;
			}else{
				float scalePosition = (mTouchX-mCoordinateStartX)/mScaleWidth;
				// Rounds half up to the nearest column; with startX 55 and 20.48 px columns, x 100
				// gives 2.197, so column 2, drawn at about 95.96.
				mPressPosition = new BigDecimal(scalePosition).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
				mTouchX = mCoordinateStartX+mPressPosition*mScaleWidth;
			}
			// Redraws only when the column changes, since every move event lands here.
			if(mPressPosition != mLastPosition) {
				invalidate();
			}
			/*通知被选中的点*/
			float[] points = mPoints;
			if (points!=null) {
				for (int i = 0; i < points.length; i += 2) {
					// x is truncated before comparing, so 2.9 matches column 2; each point in that
					// column is reported, so repeated x values report more than once.
					if((int)points[i]==mPressPosition){
						System.out.println("mFocused="+mLastPosition);
						mFocused[0] = mPressPosition;
						mFocused[1] = points[i + 1];
						onFocused(mFocused);
					}
				}
			}
			mLastPosition = mPressPosition;
		}
		// Returns false; during a long press, CharViewPager calls dispatchTouchEvent on this view
		// for each event, which is how later moves arrive.
		return false;
	}
}
