/*
 * Lets the user type the car's current mileage and submit it. The screen is pre-filled from the
 * application-wide car state, including the last update time, and it opens the soft keyboard on
 * the input. Confirm or cancel always hides the keyboard first. Cancel leaves at once, while
 * confirm waits for onResponseOK before leaving.
 */
package com.renvodor.carservice.ui.carcenter;

import android.content.Context;
import android.os.Bundle;
import android.text.Selection;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.renvodor.RenvodorApplication;
import com.renvodor.carservice.R;
import com.renvodor.carservice.ui.CommonRPCFragment;
import com.renvodor.util.DateUtil;
import com.renvodor.util.StringUtil;
import com.renvodor.util.TypefaceUtil;

public class FragmentSetMileage extends CommonRPCFragment implements
		View.OnClickListener, View.OnTouchListener {
	private View mConfirmView;
	private View mCancelView;
	private TextView mDateTextView;
	private EditText mMileageTextView;

	public static FragmentSetMileage newInstance(String sTitle) {
		FragmentSetMileage f = new FragmentSetMileage();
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
		View view = inflater.inflate(R.layout.carcenter_setmileage, container,
				false);

		mConfirmView = view.findViewById(R.id.confirm);
		mCancelView = view.findViewById(R.id.cancel);
		mDateTextView = (TextView) view.findViewById(R.id.mileage_date);
		mMileageTextView = (EditText) view.findViewById(R.id.mileage_value);
		TypefaceUtil.setDigitalFonts(mMileageTextView);
		// Consuming every touch on the root view stops taps from passing through to views behind
		// this screen.
		view.setOnTouchListener(this);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mMileageTextView.requestFocus();

		mConfirmView.setOnClickListener(this);
		mCancelView.setOnClickListener(this);
		// A null update date means mileage has never been set, so a notice is shown instead of a
		// timestamp.
		if (RenvodorApplication.getInstance().mCarState.mMileageUpdateDate == null) {
			mDateTextView.setText("您尚未设置里程信息");
		} else {
			mDateTextView.setText("当前里程最后更新于 "
					+ DateUtil.mFormatGeneralShort.format(RenvodorApplication
							.getInstance().mCarState.mMileageUpdateDate));
		}

		// The stored mileage is cast to int before it is formatted. The cursor then goes to the
		// end of the text so typing appends to it.
		String mileageStr = StringUtil
				.obdValueOf((int) RenvodorApplication.getInstance().mCarState.mCurrentMileage);
		mMileageTextView.setText(mileageStr);
		Selection.setSelection(mMileageTextView.getEditableText(),
				mileageStr.length());

		// 显示软键盘
		InputMethodManager inputManager = (InputMethodManager) mMileageTextView
				.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is raised straight away because the input already has focus.
		inputManager.showSoftInput(mMileageTextView, 0);
	}

	@Override
	public void onClick(View v) {
		InputMethodManager imm = (InputMethodManager) mMileageTextView
				.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden before either button acts, so it does not stay up after the
		// screen is popped.
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(
					mMileageTextView.getApplicationWindowToken(), 0);
		}
		switch (v.getId()) {
		case R.id.cancel:
			popBackStack();
			break;
		case R.id.confirm:
			String mileage = mMileageTextView.getText().toString();
			int intMileage = 0;
			// An empty field is submitted as 0.
			if (mileage.length() > 0) {
				intMileage = Integer.valueOf(mileage);
			}
			// The screen stays open after this call; onResponseOK pops it once the server accepts
			// the value.
			mSimpleRPC.commitMileage(intMileage, 0.0F, null);
			break;
		default:
			break;
		}
	}

	@Override
	public void onResponseOK() {
		popBackStack();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}
}
