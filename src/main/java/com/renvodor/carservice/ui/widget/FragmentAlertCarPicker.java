/*
 * Shows two linked wheels inside an alert dialog. The first wheel lists the strings that
 * CarModel.getModel returns for the given serial. The second lists the CarTrim entries that
 * getTrimByYear returns for the string picked in the first. Turning the first wheel swaps the
 * second wheel's adapter. OK packs the picked model string and trim into a Bundle for
 * doPositiveClick; cancel calls doNegativeClick.
 */
package com.renvodor.carservice.ui.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.renvodor.adapter.AbstractWheelTextAdapter;
import com.renvodor.adapter.ArrayWheelAdapter;
import com.renvodor.carservice.R;
import com.renvodor.common.CarModel;
import com.renvodor.common.CarTrim;
import com.renvodor.widget.OnWheelChangedListener;
import com.renvodor.widget.WheelView;

import java.io.Serializable;
import java.util.List;

public class FragmentAlertCarPicker extends FragmentAlertDialog {
	/**
	 * Holds the strings shown in the model wheel. ModelAdapter's constructor fills it, and code
	 * indexes it with the model wheel's current position.
	 */
	private String[] mYearArray;
	private String mSerial;
	private CarModel mCarModel;

	private WheelView mModelWheelView;
	private WheelView mTrimWheelView;

	/**
	 * get car picker fragment
	 */
	static public FragmentAlertCarPicker newInstance(String title,
			CarModel carModel, String serial) {
		FragmentAlertCarPicker f = new FragmentAlertCarPicker();
		f.setTitle(title);
		Bundle b = new Bundle();
		b.putSerializable("com.renvodor.carservice.common.CarModel", carModel);
		b.putString("serial", serial);
		f.setArguments(b);
		return f;
	}

	/**
	 * get alert dialog view
	 */
	@Override
	public View onCreateView(LayoutInflater inflater) {
		Serializable carModel = getArguments()
				.getSerializable("com.renvodor.carservice.common.CarModel");
		mSerial = getArguments().getString("serial");
		View v = inflater.inflate(R.layout.widget_carpicker, null);

		// Without a CarModel argument, the wheels get no adapters and mCarModel stays null; the OK
		// handler then sends an empty Bundle.
		if (carModel != null) {
			final CarModel carModelObj = (CarModel) carModel;
			mCarModel = carModelObj;
			mModelWheelView = (WheelView) v.findViewById(R.id.model);
			mTrimWheelView = (WheelView) v.findViewById(R.id.trim);

			// Creating ModelAdapter sets mYearArray, so this line must come before the trim
			// adapter reads mYearArray[0].
			mModelWheelView.setViewAdapter(new ModelAdapter(mContext,
					carModelObj.getModel(mSerial)));
			// The trim wheel starts on the trims for the first model string.
			mTrimWheelView.setViewAdapter(new TrimAdapter(mContext,
					carModelObj
							.getTrimByYear(mSerial, mYearArray[0])));

			// Each change rebuilds the trim adapter from the newly picked model string. For
			// example, moving from index 0 to 2 loads getTrimByYear(mSerial, mYearArray[2]).
			mModelWheelView.addChangingListener(new OnWheelChangedListener() {
				@Override
				public void onChanged(WheelView wheel, int oldValue, int newValue) {
					mTrimWheelView.setViewAdapter(new TrimAdapter(mContext,
							carModelObj.getTrimByYear(mSerial,
									mYearArray[newValue])));
					// Resets to the first trim so a position from the previous list is not kept.
					mTrimWheelView.setCurrentItem(0);
				}
			});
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
		// The view is built here, so both wheel fields are set before either button can be
		// pressed.
		return builder.setView(onCreateView(getActivity().getLayoutInflater()))
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								Bundle positive = new Bundle();
								if (mCarModel != null) {
									CarTrim carTrim = null;
									// If the trim list is shorter than the wheel position, for
									// example empty, get throws and carTrim stays null. In that
									// case "trim" is stored as null.
									try {
										carTrim = mCarModel.getTrimByYear(
												mSerial,
												mYearArray[mModelWheelView.getCurrentItem()])
												.get(mTrimWheelView
														.getCurrentItem());
									} catch (IndexOutOfBoundsException e) {
									}

									// The model string is read from the wheel position on its own,
									// so "model" is filled even when no trim was found.
									positive.putString("model",
											mYearArray[mModelWheelView.getCurrentItem()]);
									positive.putSerializable("trim",
											carTrim);
								}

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

	class ModelAdapter extends ArrayWheelAdapter<String> {

		public ModelAdapter(Context context, String[] items) {
			super(context, items);
			// The rest of the class depends on this side effect: mYearArray always refers to the
			// items of the most recently built ModelAdapter.
			mYearArray = items;
		}

		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			// setPadding takes pixels, giving 8 px above and below; the text is 18 scaled pixels,
			// bold, sans-serif and centred, the same style TrimAdapter uses.
			view.setPadding(0, 8, 0, 8);
			view.setGravity(Gravity.CENTER);
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			view.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		}
	}

	class TrimAdapter extends AbstractWheelTextAdapter {
		private List<CarTrim> mTrimList;

		protected TrimAdapter(Context context, List<CarTrim> trimList) {
			super(context);
			mTrimList = trimList;
		}

		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			view.setGravity(Gravity.CENTER);
			view.setPadding(0, 8, 0, 8);
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			view.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		}

		@Override
		public int getItemsCount() {
			// The count and the text both read mTrimList, which holds the trims for one model
			// string.
			return mTrimList.size();
		}

		@Override
		protected CharSequence getItemText(int index) {
			// Each wheel row shows the trim's trimName field.
			return mTrimList.get(index).trimName;
		}
	}
}
