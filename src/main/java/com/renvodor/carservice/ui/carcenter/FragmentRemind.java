/*
 * Shows the car-service reminders as a list and lets the user set each reminder's due date. The
 * reminder data is fetched in onStart, and onRemind later hands it back to replace the list.
 * Tapping a row's setting button, or a row with no date, records that row in mClickedRemind and
 * opens a date picker. doPositiveClick keeps the picked date in mDate and submits it for the row's
 * position. onRemindUpdate then writes that date and the returned flag into the same row object
 * and redraws the list. A row that already has a date opens FragmentRemindInfo instead.
 */
package com.renvodor.carservice.ui.carcenter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvodor.carservice.R;
import com.renvodor.carservice.ui.CommonRPCFragment;
import com.renvodor.carservice.ui.widget.FragmentAlertDatePicker;
import com.renvodor.common.RemindInfo;
import com.renvodor.util.AniUtil;
import com.renvodor.util.DateUtil;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class FragmentRemind extends CommonRPCFragment {
	/**
	 * Starts as an empty RemindInfo so the list can bind before onRemind delivers data; each reply
	 * replaces it wholesale.
	 */
	private RemindInfo mRemindInfo = new RemindInfo();
	private ListView mRemindListView;
	private RemindListViewAdapter mRemindListViewAdapter;
	/**
	 * Date from the last confirmed picker. onRemindUpdate formats it into the clicked row, so
	 * doPositiveClick must set it before the update reply arrives.
	 */
	private Date mDate;
	/**
	 * Row whose setting button was last tapped, directly or through a row click. onClick sets it;
	 * doPositiveClick and onRemindUpdate read it.
	 */
	private RemindInfo.Remind mClickedRemind;
	private View mProgressBar;

	public static FragmentRemind newInstance(String sTitle) {
		FragmentRemind f = new FragmentRemind();
		f.setTitle(sTitle);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.module_remind, container, false);
		mRemindListView = (ListView) view.findViewById(R.id.remind_list);
		mProgressBar = view.findViewById(R.id.progressbar);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getSherlockActivity().setTitle("车务提醒");
		setHasOptionsMenu(false);

		mRemindListViewAdapter = new RemindListViewAdapter();
		mRemindListView.setAdapter(mRemindListViewAdapter);
		mRemindListView.setOnItemClickListener(mRemindListViewAdapter);
	}

	@Override
	public void onStart() {
		super.onStart();
		// This runs on every start, so coming back to the screen fetches the reminders again.
		mSimpleRPC.queryRemindInfo();

	}

	@Override
	public void doPositiveClick(String sTag, Bundle args) {
		// Nothing is submitted unless the picker's args carry a Date under "date" and a row was
		// clicked first.
		if (args != null) {
			Serializable serial = args.getSerializable("date");
			if (serial != null) {
				mDate = (Date) serial;
				if (mClickedRemind != null) {
					mSimpleRPC.commitRemindInfo(mClickedRemind.mPosition,
							mDate);
				}
			}
		}
	}

	@Override
	public void onRemind(RemindInfo remindInfo) {
		mRemindInfo = remindInfo;
		mRemindListViewAdapter.notifyDataSetChanged();
	}

	@Override
	public void onRemindUpdate(boolean flag) {
		if (mClickedRemind != null) {
			// Stores the date as display text in the row object the adapter already holds, so the
			// list shows it without another query.
			mClickedRemind.mDate = DateUtil.mFormatDate.format(mDate);
			mClickedRemind.mFlag = flag;
			mRemindListViewAdapter.notifyDataSetChanged();
		}
	}

	class RemindListViewAdapter extends BaseAdapter implements View.OnClickListener,
			AdapterView.OnItemClickListener {

		@Override
		public int getCount() {
			// The row count comes from the static RemindInfo.getCount, not from the loaded data,
			// so the number of rows is the same before and after onRemind.
			return RemindInfo.getCount();
		}

		@Override
		public RemindInfo.Remind getItem(int position) {
			return mRemindInfo.getRemind(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final RemindItemHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.module_remind_item, null);
				holder = new RemindItemHolder();
				holder.mIconImageView = (ImageView) convertView
						.findViewById(R.id.remind_icon);
				holder.mNameTextView = (TextView) convertView
						.findViewById(R.id.remind_name);
				holder.mBtnView = convertView.findViewById(R.id.remind_setting);
				holder.mUnableView = (TextView) convertView.findViewById(R.id.unable);
				holder.mEnableView = convertView.findViewById(R.id.enable);
				holder.mDateTextView = (TextView) convertView
						.findViewById(R.id.remind_date);
				holder.mActionTextView = (TextView) convertView
						.findViewById(R.id.remind_do);
				holder.mAlertView = convertView.findViewById(R.id.remind_alert);
				// The animation is attached only when a row is first inflated; recycled rows keep
				// the one they already have.
				AniUtil.setFlashAni(convertView.findViewById(R.id.remind_flash), 400);

				convertView.setTag(holder);
			} else {
				holder = (RemindItemHolder) convertView.getTag();
			}
			holder.mRemind = getItem(position);
			// The button carries its row's Remind in its tag, because recycled views change
			// position and the shared onClick needs to know which reminder to edit.
			holder.mBtnView.setOnClickListener(this);
			holder.mBtnView.setTag(holder.mRemind);
			holder.mIconImageView.setBackgroundResource(holder.mRemind.mIcon);

			holder.mNameTextView.setText(holder.mRemind.mDesc);
			holder.mActionTextView.setText(holder.mRemind.mAction);

			// A null date means the reminder is not switched on, so only the disabled text shows.
			// With a date, the alert view follows mFlag and the date is displayed.
			if (holder.mRemind.mDate == null) {
				holder.mUnableView.setText("该项提醒功能未开启");
				holder.mAlertView.setVisibility(View.GONE);
				holder.mUnableView.setVisibility(View.VISIBLE);
				holder.mEnableView.setVisibility(View.GONE);
			} else {
				if (holder.mRemind.mFlag) {
					holder.mAlertView.setVisibility(View.VISIBLE);
				} else {
					holder.mAlertView.setVisibility(View.GONE);
				}
				holder.mUnableView.setVisibility(View.GONE);
				holder.mEnableView.setVisibility(View.VISIBLE);
				holder.mDateTextView.setText(holder.mRemind.mDate);
			}
			return convertView;
		}

		@Override
		public void onClick(View v) {
			mClickedRemind = (RemindInfo.Remind) v.getTag();
			// The picker covers the current year through ten years later and starts at today. The
			// confirmed result returns through doPositiveClick.
			FragmentAlertDatePicker picker = FragmentAlertDatePicker
					.newInstance("设置提醒时间", Calendar.getInstance().get(Calendar.YEAR),
							Calendar.getInstance().get(Calendar.YEAR) + 10,
							new Date(), false, true, true);
			picker.show(getSupportFragmentManager(), "alert");
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			RemindItemHolder holder = (RemindItemHolder) view.getTag();
			// A row with a date opens its detail page. A row without one goes straight to the
			// picker by reusing the button's click path with the holder's button.
			if (holder.mRemind != null && holder.mRemind.mDate != null) {
				addToBackStack(FragmentRemindInfo
						.newInstance(holder.mRemind));
			} else {
				onClick(holder.mBtnView);
			}

		}

		class RemindItemHolder {
			ImageView mIconImageView;
			TextView mNameTextView;
			View mBtnView;
			TextView mUnableView;
			View mEnableView;
			TextView mDateTextView;
			TextView mActionTextView;
			View mAlertView;
			RemindInfo.Remind mRemind;
		}
	}
}
