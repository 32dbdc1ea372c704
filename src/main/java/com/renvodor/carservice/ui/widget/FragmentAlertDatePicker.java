package com.renvodor.carservice.ui.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import com.renvodor.carservice.R;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * Dialog that picks a date between the first day of startYear and the last day of endYear. The
 * range can further end today (past only) or start today (future only), and the day column can be
 * hidden to pick a month. The picked Date comes back under "date".
 */
public class FragmentAlertDatePicker extends FragmentAlertDialog {
	private DatePicker mDatePicker;

	/**
	 * @param title dialog title
	 * @param startYear first year offered
	 * @param endYear last year offered
	 * @param date date shown first; null means today
	 * @param pastOnly no date after today
	 * @param futureOnly no date before today
	 * @param showDay false picks year and month only
	 */
	static public FragmentAlertDatePicker newInstance(String title, int startYear, int endYear,
			Date date, boolean pastOnly, boolean futureOnly, boolean showDay) {
		FragmentAlertDatePicker f = new FragmentAlertDatePicker();
		f.setTitle(title);
		Bundle b = new Bundle();
		b.putInt("startYear", startYear);
		b.putInt("endYear", endYear);
		b.putSerializable("date", date);
		b.putBoolean("pastOnly", pastOnly);
		b.putBoolean("futureOnly", futureOnly);
		b.putBoolean("showDay", showDay);
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater) {
		Bundle args = getArguments();
		View v = inflater.inflate(R.layout.widget_alert_datepicker, null);
		mDatePicker = (DatePicker) v.findViewById(R.id.datepicker);

		Calendar min = Calendar.getInstance();
		// clear() zeroes the time fields, so min is midnight of the first day and max is midnight
		// of the last day below.
		min.clear();
		min.set(args.getInt("startYear"), Calendar.JANUARY, 1);
		Calendar max = Calendar.getInstance();
		max.clear();
		max.set(args.getInt("endYear"), Calendar.DECEMBER, 31);
		Calendar today = Calendar.getInstance();
		// pastOnly caps the range at the current moment, but only when that moment lies before the
		// end of the year range.
		if (args.getBoolean("pastOnly") && today.before(max)) {
			max = today;
		}
		// With both pastOnly and futureOnly set and today inside the range, only today stays
		// selectable.
		if (args.getBoolean("futureOnly") && today.after(min)) {
			// The start of today, which the picker's own date, taken a moment earlier, never precedes.
			min.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
		}
		mDatePicker.setMinDate(min.getTimeInMillis());
		mDatePicker.setMaxDate(max.getTimeInMillis());

		Calendar shown = Calendar.getInstance();
		Serializable date = args.getSerializable("date");
		if (date != null) {
			shown.setTime((Date) date);
		}
		// The first date shown is clamped into min..max; with no date given, today is clamped the
		// same way.
		if (shown.before(min)) {
			shown = (Calendar) min.clone();
		} else if (shown.after(max)) {
			shown = (Calendar) max.clone();
		}
		mDatePicker.updateDate(shown.get(Calendar.YEAR), shown.get(Calendar.MONTH),
				shown.get(Calendar.DAY_OF_MONTH));

		// With the day hidden, the result still carries the picker's day of month, not the first.
		if (!args.getBoolean("showDay")) {
			// The day column is the framework's own spinner with the internal id "day".
			View dayView = mDatePicker.findViewById(Resources.getSystem().getIdentifier("day",
					"id", "android"));
			if (dayView != null) {
				dayView.setVisibility(View.GONE);
			}
		}
		return v;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String title = getArguments().getString("title");
		if (title != null) {
			builder.setTitle(title);
		}
		return builder.setView(onCreateView(getActivity().getLayoutInflater()))
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Commits a value still being typed into a spinner.
								mDatePicker.clearFocus();
								Calendar c = Calendar.getInstance();
								// clear() drops the time of day, so the returned Date is local
								// midnight of the picked day.
								c.clear();
								c.set(mDatePicker.getYear(), mDatePicker.getMonth(),
										mDatePicker.getDayOfMonth());
								Bundle positive = new Bundle();
								positive.putSerializable("date", c.getTime());
								doPositiveClick(positive);
							}
						}).setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								doNegativeClick();
							}
						}).create();
	}
}
