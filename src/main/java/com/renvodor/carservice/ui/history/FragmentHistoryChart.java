/*
 * Shows one month of driving statistics for the metric picked by mTag (mileage, fuel use or cost):
 * a month total, a daily or monthly rate, up or down change percentages and a per-day chart in a
 * pager. onStart fills the labels and redraws from the cached static MonthReport, and requests a
 * report only when none is cached. The reply comes back through onMonthReport, which stores it and
 * redraws. Picking a month in the date dialog or swiping the pager clears the cache, shows
 * placeholders and requests the new month. Focusing a chart point shows that day's value, and a
 * timer restores the month label two seconds after focus is lost.
 */
package com.renvodor.carservice.ui.history;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renvodor.ViewHandler;
import com.renvodor.adapter.ChartPagerAdapter;
import com.renvodor.carservice.R;
import com.renvodor.carservice.ui.CommonRPCFragment;
import com.renvodor.carservice.ui.carcenter.FragmentPaiming;
import com.renvodor.carservice.ui.widget.FragmentAlertDatePicker;
import com.renvodor.carservice.ui.widget.FragmentAlertShare;
import com.renvodor.common.MonthReport;
import com.renvodor.util.StringUtil;
import com.renvodor.util.TypefaceUtil;
import com.renvodor.widget.CharViewPager;
import com.renvodor.widget.ChartView;
import com.renvodor.widget.Coordinate;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Besides the menu and dialog callbacks, it handles clicks on views whose tag names a metric,
 * switching the whole display to that metric.
 */
public class FragmentHistoryChart extends CommonRPCFragment implements
		View.OnClickListener {

	private static final String TAG = "FragmentHistory";

	/**
	 * Must be "mileage", "mpg" or "cost"; every per-metric branch below tests these three, and any
	 * other value matches none of them.
	 */
	private String mTag = "mileage";
	private TextView mMonthTextView;
	private TextView mMonthValueTextView;
	private TextView mMonthUnitTextView;
	private TextView mMonthDescTextView;
	private TextView mMonthChangeValue;
	private ImageView mMonthChangeView;
	private TextView mDayValueTextView;
	private TextView mDayDescTextView;
	private TextView mDayUnitTextView;
	private ImageView mDayChangeView;
	private TextView mDayChangeValue;
	private TextView mDateTextView;
	private TextView mYearTextView;

	private TextView mChartDescTextView;
	private TextView mDayDetailTextView;
	private View mDayDetailView;
	private View mDateView;

	private String mMonthUnitString;
	private String mMonthDescString;
	private String mDayUnitString;
	private String mDayDescString;
	private String mChartDescString;

	/**
	 * Starts as a resource id; initParams replaces it with the resolved color value for the chosen
	 * metric.
	 */
	private int mColor = R.color.chart_blue;

	private SimpleDateFormat mFormatYear = new SimpleDateFormat("yyyy",
			Locale.CHINA);
	private SimpleDateFormat mFormatMonth = new SimpleDateFormat("MM",
			Locale.CHINA);
	private SimpleDateFormat mFormatDate = new SimpleDateFormat("MM-dd",
			Locale.CHINA);
	private SimpleDateFormat mFormatTripDate = new SimpleDateFormat(
			"yyyy-MM-dd", Locale.CHINA);
	private CharViewPager mViewPager;
	private float mMonthValue;
	private float mMonthChange;
	private float mDayValue;
	private float mDayChange;

	/**
	 * Interleaved pairs of day-of-month and value, so a report of two days gives four entries.
	 */
	private float[] mPoints;
	private CharViewAdapter mCharViewAdapter;
	/**
	 * Shared scratch calendar used by the constructor and adapter methods; each use sets its time
	 * first, so no earlier value carries over.
	 */
	private Calendar mCalendar = Calendar.getInstance();
	/**
	 * Month currently shown; starts at today and is overwritten with the report's own date
	 * whenever a report is parsed.
	 */
	private Date mDate;

	/**
	 * Static, so one cached report is shared by every instance; each instance reads only the
	 * fields for its own metric from it.
	 */
	private static MonthReport mMonthReport;

	public static FragmentHistoryChart newInstance(String title, String tag) {
		FragmentHistoryChart f = new FragmentHistoryChart();
		f.setTitle(title);
		f.setTag(tag);
		return f;
	}

	public void setTag(String tag) {
		// Compared only with equals, so the new String's identity does not matter.
		mTag = new String(tag);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	public FragmentHistoryChart() {
		super();
		// Hour, minute and second are cleared so the starting month date is at the beginning of
		// today.
		mCalendar.setTime(new Date());
		mCalendar.set(Calendar.HOUR_OF_DAY, 0);
		mCalendar.set(Calendar.MINUTE, 0);
		mCalendar.set(Calendar.SECOND, 0);
		mDate = mCalendar.getTime();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs here rather than in the constructor because initParams reads resources, which need
		// the fragment to be attached.
		initParams();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		View view = inflater.inflate(R.layout.history_chart, container, false);
		mYearTextView = (TextView) view.findViewById(R.id.year);
		mDateTextView = (TextView) view.findViewById(R.id.date);
		mMonthTextView = (TextView) view.findViewById(R.id.month);
		mMonthValueTextView = (TextView) view.findViewById(R.id.month_value);
		mMonthUnitTextView = (TextView) view.findViewById(R.id.month_unit);
		mMonthDescTextView = (TextView) view.findViewById(R.id.month_desc);
		mMonthChangeView = (ImageView) view
				.findViewById(R.id.month_change_icon);
		mMonthChangeValue = (TextView) view.findViewById(R.id.month_change);
		mDayValueTextView = (TextView) view.findViewById(R.id.day_value);
		mDayUnitTextView = (TextView) view.findViewById(R.id.day_unit);
		mDayDescTextView = (TextView) view.findViewById(R.id.day_desc);
		mDayChangeView = (ImageView) view.findViewById(R.id.day_change_icon);
		mDayChangeValue = (TextView) view.findViewById(R.id.day_change);
		mChartDescTextView = (TextView) view.findViewById(R.id.chart_desc);
		mViewPager = (CharViewPager) view.findViewById(R.id.pager_view);
		mDayDetailView = view.findViewById(R.id.day_layout);
		mDayDetailTextView = (TextView) view.findViewById(R.id.day_detail);
		mDateView = view.findViewById(R.id.layout_date);
		TypefaceUtil.setDigitalFonts(mDayDetailTextView);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i(TAG, "onActivityCreated");
		mDateView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The month dialog offers years from 2013 through the current year and preselects
				// the month shown.
				FragmentAlertDatePicker fDate = FragmentAlertDatePicker
						.newInstance("选择所要查看的月份", 2013, Calendar.getInstance()
								.get(Calendar.YEAR), mDate, true, false, false);
				fDate.show(getSupportFragmentManager(), "date");
			}
		});
		// The adapter is built only after onCreateView because its handlers capture the date,
		// month and detail views when it is constructed.
		mCharViewAdapter = new CharViewAdapter();
		mViewPager.setAdapter(mCharViewAdapter);
		mDayDetailView.setOnClickListener(mCharViewAdapter);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Labels and values are redrawn from the cached report first; the query runs only when no
		// report is cached.
		initViews();
		if (mMonthReport == null) {
			mSimpleRPC.queryMonthReport(mDate);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The next view builds a new adapter with its own timer.
		mCharViewAdapter.mTimer.cancel();
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		// The titles "1" and "2" serve as ids in onOptionsItemSelected, where every item other
		// than "1" is treated as the ranking item.
		MenuItem item = menu.add("1");
		item.setIcon(R.drawable.icon_share);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		MenuItem rankItem = menu.add("2");
		rankItem.setIcon(R.drawable.icon_paihang);
		rankItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getTitle().equals("1")) {
			// Share a snapshot of the current view
			View v = this.getView();
			// Enabling the drawing cache lets getDrawingCache return a bitmap of the fragment's
			// current layout.
			v.setDrawingCacheEnabled(true);
			Bitmap bm = v.getDrawingCache();
			FragmentAlertShare.newImageInstance(bm).show(
					getSupportFragmentManager(), "share");

		} else {
			// Maps the metric to the ranking index 0, 1 or 2.
			if (mTag.equals("mileage")) {
				addToBackStack(FragmentPaiming.newInstance("我的排名", 0));
			} else if (mTag.equals("mpg")) {
				addToBackStack(FragmentPaiming.newInstance("我的排名", 1));
			} else if (mTag.equals("cost")) {
				addToBackStack(FragmentPaiming.newInstance("我的排名", 2));
			}
		}
		return true;
	}

	@Override
	public void doPositiveClick(String tag, Bundle args) {
		if (args != null) {
			Date date = (Date) args.getSerializable("date");
			if (date != null) {
				Calendar c1 = Calendar.getInstance();
				Calendar c2 = Calendar.getInstance();
				c1.setTime(date);
				c2.setTime(mDate);
				// Reloads only when the year or month changed; picking another day of the month
				// already shown does nothing.
				if ((c1.get(Calendar.YEAR) != c2.get(Calendar.YEAR))
						|| (c1.get(Calendar.MONTH) != c2.get(Calendar.MONTH))) {
					mDate = date;
					// Clearing the cache before redrawing makes initDataViews show placeholders
					// until the new report arrives.
					mMonthReport = null;
					initDataViews();
					mSimpleRPC.queryMonthReport(mDate);
				}
			}
		}
	}

	/**
	 * A null report zeroes every value and the points; otherwise the fields for the current metric
	 * are copied, and an unknown tag leaves the previous values in place.
	 */
	private void parseReport(MonthReport report) {
		if (report == null) {
			mMonthValue = 0;
			mMonthChange = 0;
			mDayValue = 0;
			mDayChange = 0;
			mPoints = null;
		} else {
			mDate = report.mDate;
			if (mTag.equals("mileage")) {
				mMonthValue = report.totalMileage;
				mMonthChange = report.totalMileageChange;
				mDayValue = report.dayMileage;
				mDayChange = report.dayMileageChange;
				// For example, days 1 and 2 with mileage 30 and 45 give {1, 30, 2, 45}.
				mPoints = new float[report.mDayReport.size() * 2];
				for (int i = 0; i < report.mDayReport.size(); i++) {
					mPoints[i * 2] = report.mDayReport.get(i).dayNumber;
					mPoints[i * 2 + 1] = report.mDayReport.get(i).dayMileage;
				}
			} else if (mTag.equals("mpg")) {
				mMonthValue = report.totalGallon;
				mMonthChange = report.totalGallonChange;
				// For this metric the "day" slot holds the month's per-100 km consumption and its
				// change.
				mDayValue = report.monthMPG;
				mDayChange = report.monthMPGChange;
				mPoints = new float[report.mDayReport.size() * 2];
				for (int i = 0; i < report.mDayReport.size(); i++) {
					mPoints[i * 2] = report.mDayReport.get(i).dayNumber;
					mPoints[i * 2 + 1] = report.mDayReport.get(i).dayMPG;
				}
			} else if (mTag.equals("cost")) {
				mMonthValue = report.totalCost;
				mMonthChange = report.totalCostChange;
				mDayValue = report.dayCost;
				mDayChange = report.dayCostChange;
				mPoints = new float[report.mDayReport.size() * 2];
				for (int i = 0; i < report.mDayReport.size(); i++) {
					mPoints[i * 2] = report.mDayReport.get(i).dayNumber;
					mPoints[i * 2 + 1] = report.mDayReport.get(i).dayCost;
				}
			}
		}
	}

	/**
	 * Sets units, captions and chart color for the metric; it runs from onCreate and again when
	 * the metric is switched.
	 */
	private void initParams() {
		if (mTag.equals("mileage")) {
			mMonthUnitString = "KM";
			mMonthDescString = "月总里程";
			mDayUnitString = "KM";
			mDayDescString = "日均里程";
			mChartDescString = "日行驶里程统计 (单位:KM)";
			mColor = getResources().getColor(R.color.chart_green);
		} else if (mTag.equals("mpg")) {
			mMonthUnitString = "L";
			mMonthDescString = "月总耗油量";
			mDayUnitString = "L";
			mDayDescString = "月百公里油耗";
			mChartDescString = "日百公里油耗统计 (单位:L/100km)";
			mColor = getResources().getColor(R.color.chart_blue);
		} else if (mTag.equals("cost")) {
			mMonthUnitString = "￥";
			mMonthDescString = "月燃油花费";
			mDayUnitString = "￥";
			mDayDescString = "日均花费";
			mChartDescString = "日燃油花费统计 (单位:￥)";
			mColor = getResources().getColor(R.color.chart_yellow);
		}
	}

	private void initViews() {
		mMonthUnitTextView.setText(mMonthUnitString);
		mMonthDescTextView.setText(mMonthDescString);
		// Change arrows stay hidden until initDataViews has a report with a nonzero change.
		mMonthChangeView.setVisibility(View.INVISIBLE);
		mMonthChangeValue.setText("");

		mDayUnitTextView.setText(mDayUnitString);
		mDayDescTextView.setText(mDayDescString);
		mDayChangeView.setVisibility(View.INVISIBLE);
		mDayChangeValue.setText("");

		mChartDescTextView.setText(mChartDescString);
		mChartDescTextView.setTextColor(mColor);
		initDataViews();
	}

	private void initDataViews() {
		// The report is parsed even when the fragment is hidden, but the views are then left
		// unchanged until a later call.
		parseReport(mMonthReport);
		if (!isVisible()) {
			return;
		}
		mYearTextView.setText(mFormatYear.format(mDate));
		mMonthTextView.setText(mFormatMonth.format(mDate));
		mViewPager.setChartData(mPoints, mColor);
		if (mMonthReport == null) {
			mMonthValueTextView.setText(R.string.chart_default);
			mDayValueTextView.setText(R.string.chart_default);
		} else {
			mMonthValueTextView.setText(StringUtil.obdValueOf(mMonthValue));
			// The sign picks the arrow and the magnitude is shown, so a change of -12.5 shows
			// change_down with 12.5 passed on and "%" appended.
			if (mMonthChange > 0) {
				mMonthChangeView.setImageResource(R.drawable.change_up);
				mMonthChangeView.setVisibility(View.VISIBLE);
				mMonthChangeValue.setText(StringUtil.obdValueOf(mMonthChange, 1)
						+ "%");
			} else if (mMonthChange < 0) {
				mMonthChangeView.setImageResource(R.drawable.change_down);
				mMonthChangeView.setVisibility(View.VISIBLE);
				mMonthChangeValue.setText(StringUtil.obdValueOf(-mMonthChange,
						1)
						+ "%");
			} else {
				mMonthChangeView.setVisibility(View.INVISIBLE);
				mMonthChangeValue.setText("");
			}
			mDayValueTextView.setText(StringUtil.obdValueOf(mDayValue));
			if (mDayChange > 0) {
				mDayChangeView.setImageResource(R.drawable.change_up);
				mDayChangeView.setVisibility(View.VISIBLE);
				mDayChangeValue.setText(StringUtil.obdValueOf(mDayChange, 1)
						+ "%");
			} else if (mDayChange < 0) {
				mDayChangeView.setImageResource(R.drawable.change_down);
				mDayChangeView.setVisibility(View.VISIBLE);
				mDayChangeValue.setText(StringUtil.obdValueOf(-mDayChange, 1)
						+ "%");
			} else {
				mDayChangeView.setVisibility(View.INVISIBLE);
				mDayChangeValue.setText("");
			}
		}
	}

	/**
	 * Turns page swipes into month steps (true moves forward, false back) and shows or hides the
	 * focused day's detail.
	 */
	class CharViewAdapter extends ChartPagerAdapter implements View.OnClickListener {

		private Date mFocusedDate;
		private ViewHandler mDetailHandler = new ViewHandler(mDayDetailView);
		private ViewHandler mDateHandler = new ViewHandler(mDateTextView);
		private ViewHandler mMonthHandler = new ViewHandler(mMonthTextView);
		/**
		 * A daemon timer, so a pending hide task does not keep the process alive.
		 */
		private Timer mTimer = new Timer(true);
		private TimerTask mTask;
		/**
		 * Milliseconds the day detail stays visible after focus is removed.
		 */
		private static final int mDelay = 2000;

		public CharViewAdapter() {
			super();
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public float[] getChartData() {
			return null;
		}

		@Override
		public ChartView getView(int position) {
			// Each page is a fresh chart drawn in the current metric's color.
			return new Coordinate(getActivity(), mColor);
		}

		@Override
		public void onPageChanged(boolean state) {
			if (state) {
				// Swiping forward is refused when the next month is after the current month; for
				// example, showing the current month blocks the step with a toast and leaves mDate
				// unchanged.
				mCalendar.setTime(new Date());
				int currentYear = mCalendar.get(Calendar.YEAR);
				int currentMonth = mCalendar.get(Calendar.MONTH);
				mCalendar.setTime(mDate);
				mCalendar.add(Calendar.MONTH, 1);
				if ((mCalendar.get(Calendar.YEAR) > currentYear)
						|| ((mCalendar.get(Calendar.YEAR) == currentYear) && (mCalendar
								.get(Calendar.MONTH) > currentMonth))) {
					Toast.makeText(mContext, "已经是最新的年月", Toast.LENGTH_SHORT)
							.show();
					return;
				}
				mDate = mCalendar.getTime();
				mYearTextView.setText(mFormatYear.format(mDate));
				mMonthTextView.setText(mFormatMonth.format(mDate));
				mMonthReport = null;
				initDataViews();
				mSimpleRPC.queryMonthReport(mDate);
			} else {
				// Moving back has no lower bound; each step goes one month earlier and requests
				// that month.
				mCalendar.setTime(mDate);
				mCalendar.add(Calendar.MONTH, -1);
				mDate = mCalendar.getTime();
				mYearTextView.setText(mFormatYear.format(mDate));
				mMonthTextView.setText(mFormatMonth.format(mDate));
				mMonthReport = null;
				initDataViews();
				mSimpleRPC.queryMonthReport(mDate);
			}
		}

		@Override
		public void onChartFocused(float[] position) {
			// Cancelling any pending hide keeps the detail visible while a new point is focused.
			if (mTask != null) {
				mTask.cancel();
			}
			mCalendar.setTime(mDate);
			// position[0] is the day-of-month from mPoints, set into the month shown; position[1]
			// is that day's value.
			mCalendar.set(Calendar.DATE, (int) position[0]);
			mFocusedDate = mCalendar.getTime();
			mDateTextView.setText(mFormatDate.format(mFocusedDate));
			mDayDetailTextView.setText(StringUtil.obdValueOf(position[1]) + " "
					+ mDayUnitString);
			mDateTextView.setVisibility(View.VISIBLE);
			mMonthTextView.setVisibility(View.GONE);
			mDayDetailView.setVisibility(View.VISIBLE);
		}

		@Override
		public void onChartFocusRemoved() {
			if (mTask != null) {
				mTask.cancel();
			}
			// A new task is created each time because a TimerTask that was cancelled or already
			// scheduled cannot be scheduled again.
			mTask = new DetailTimerTask();
			mTimer.schedule(mTask, mDelay);
		}

		@Override
		public void onClick(View v) {
			// Taps are ignored until a chart point has been focused at least once.
			if (mFocusedDate != null) {
				Fragment newFragment = FragementHistoryDay
						.newInstance(mFormatTripDate.format(mFocusedDate));
				addToBackStack(newFragment);
			}
		}

		class DetailTimerTask extends TimerTask {
			@Override
			public void run() {
				// Runs on the timer's thread, so the visibility changes go as messages through the
				// handlers instead of being set on the views directly.
				Message msg = mDateHandler
						.obtainVisibilityMessage(View.GONE);
				mDateHandler.sendMessage(msg);
				msg = mDetailHandler.obtainVisibilityMessage(View.GONE);
				mDetailHandler.sendMessage(msg);
				msg = mMonthHandler
						.obtainVisibilityMessage(View.VISIBLE);
				mMonthHandler.sendMessage(msg);
			}
		}
	}

	@Override
	public void onMonthReport(MonthReport report) {
		// Stores the report in the shared static cache, then redraws from it.
		mMonthReport = report;
		initDataViews();
	}

	@Override
	public void onClick(View v) {
		String tag = (String) v.getTag();
		// The clicked view's tag names the metric; clicking the metric already shown does nothing,
		// and a new one reloads labels before redrawing values.
		if (!tag.equals(mTag)) {
			mTag = tag;
			initParams();
			initViews();
		}
	}
}
