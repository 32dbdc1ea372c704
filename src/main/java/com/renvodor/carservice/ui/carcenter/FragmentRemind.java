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

/**
 * Lists reminders from queryRemindInfo and lets the user set a reminder date through a date
 * picker; the picked date is committed for the clicked row's mPosition.
 */
public class FragmentRemind extends CommonRPCFragment {
	private RemindInfo mRemindInfo = new RemindInfo();
	private ListView mRemindListView;
	private RemindListViewAdapter mRemindListViewAdapter;
	/**
	 * Holds the last picked date, so onRemindUpdate can format it onto the clicked row once the
	 * commit answer arrives.
	 */
	private Date mDate;
	/**
	 * Set on every settings-button click and kept afterwards; picker results and update callbacks
	 * apply only to this row.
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
		// Runs on every start, so coming back from the detail page reloads the reminder list.
		mSimpleRPC.queryRemindInfo();

	}

	/**
	 * Ignores the result unless the bundle carries a "date"; without a clicked row the date is
	 * stored but nothing is committed.
	 */
	@Override
	public void doPositiveClick(String sTag, Bundle args) {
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

	/**
	 * Assumes mDate still holds the date sent with the last commit; the row shows the new date and
	 * flag without a fresh query.
	 */
	@Override
	public void onRemindUpdate(boolean flag) {
		if (mClickedRemind != null) {
			mClickedRemind.mDate = DateUtil.mFormatDate.format(mDate);
			mClickedRemind.mFlag = flag;
			mRemindListViewAdapter.notifyDataSetChanged();
		}
	}

	class RemindListViewAdapter extends BaseAdapter implements View.OnClickListener,
			AdapterView.OnItemClickListener {

		@Override
		public int getCount() {
			// The row count comes from a static RemindInfo.getCount(), not from mRemindInfo, so
			// rows are laid out even before onRemind arrives.
			return RemindInfo.getCount();
		}

		@Override
		public RemindInfo.Remind getItem(int position) {
			return mRemindInfo.getRemind(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row has id 0, so ids can't be used to tell rows apart.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final RemindItemHolder mHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.module_remind_item, null);
				mHolder = new RemindItemHolder();
				mHolder.mIconImageView = (ImageView) convertView
						.findViewById(R.id.remind_icon);
				mHolder.mNameTextView = (TextView) convertView
						.findViewById(R.id.remind_name);
				mHolder.mBtnView = convertView.findViewById(R.id.remind_setting);
				mHolder.mUnableView = (TextView) convertView.findViewById(R.id.unable);
				mHolder.mEnableView = convertView.findViewById(R.id.enable);
				mHolder.mDateTextView = (TextView) convertView
						.findViewById(R.id.remind_date);
				mHolder.mActionTextView = (TextView) convertView
						.findViewById(R.id.remind_do);
				mHolder.mAlertView = convertView.findViewById(R.id.remind_alert);
				// The flash animation starts only when a row view is first inflated, not when it
				// is recycled.
				AniUtil.setFlashAni(convertView.findViewById(R.id.remind_flash), 400);

				convertView.setTag(mHolder);
			} else {
				mHolder = (RemindItemHolder) convertView.getTag();
			}
			mHolder.mRemind = getItem(position);
			// The button's tag is reset on each bind, so a recycled view always points at the
			// Remind it currently shows.
			mHolder.mBtnView.setOnClickListener(this);
			mHolder.mBtnView.setTag(mHolder.mRemind);
			mHolder.mIconImageView.setBackgroundResource(mHolder.mRemind.mIcon);

			mHolder.mNameTextView.setText(mHolder.mRemind.mDesc);
			mHolder.mActionTextView.setText(mHolder.mRemind.mAction);

			// A null mDate means the reminder is off: only the "not enabled" text shows and the
			// alert is hidden.
			if (mHolder.mRemind.mDate == null) {
				mHolder.mUnableView.setText("该项提醒功能未开启");
				mHolder.mAlertView.setVisibility(View.GONE);
				mHolder.mUnableView.setVisibility(View.VISIBLE);
				mHolder.mEnableView.setVisibility(View.GONE);
			} else {
				if (mHolder.mRemind.mFlag) {
					mHolder.mAlertView.setVisibility(View.VISIBLE);
				} else {
					mHolder.mAlertView.setVisibility(View.GONE);
				}
				mHolder.mUnableView.setVisibility(View.GONE);
				mHolder.mEnableView.setVisibility(View.VISIBLE);
				mHolder.mDateTextView.setText(mHolder.mRemind.mDate);
			}
			return convertView;
		}

		@Override
		public void onClick(View v) {
			mClickedRemind = (RemindInfo.Remind) v.getTag();
			// The picker allows the current year through ten years ahead and starts at today.
			FragmentAlertDatePicker mFragment = FragmentAlertDatePicker
					.newInstance("设置提醒时间", Calendar.getInstance().get(Calendar.YEAR),
							Calendar.getInstance().get(Calendar.YEAR) + 10,
							new Date(), false, true, true);
			mFragment.show(getSupportFragmentManager(), "alert");
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Rows with a date open the detail page; rows without one open the date picker as if
			// the button was tapped.
			RemindItemHolder mHolder = (RemindItemHolder) view.getTag();
			if (mHolder.mRemind != null && mHolder.mRemind.mDate != null) {
				addToBackStack(FragmentRemindInfo
						.newInstance(mHolder.mRemind));
			} else {
				onClick(mHolder.mBtnView);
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
