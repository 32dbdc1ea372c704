/*
 * Shows a two-row gender picker inside an alert dialog, reports the choice through doPositiveClick
 * as a "gender" string, then closes. newInstance stores the starting gender in the arguments.
 * onCreateDialog builds the view through onCreateView, which wires both rows and both radio
 * buttons to onClick and pre-checks the button matching the stored value. Only a cancel button is
 * added, because tapping a row or a button is itself the confirmation.
 */
package com.renvodor.carservice.ui.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.RadioButton;

import com.renvodor.carservice.R;

public class FragmentAlertGender extends FragmentAlertDialog implements View.OnClickListener {
	/**
	 * Set from the hosting activity in onAttach.
	 */
	private Context mContext;

	private RadioButton mMaleButton;
	private RadioButton mFemaleButton;
	private View mMaleView;
	private View mFemaleView;

	private String mGender;
	
	private ListAdapter mListAdapter;
	
	class GenderAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return null;
		}
		
	}
	
	public static FragmentAlertGender newInstance(String title, String gender) {
		FragmentAlertGender f = new FragmentAlertGender();
		f.setTitle(title);
		Bundle args = new Bundle();
		args.putString("gender", gender);

		f.setArguments(args);

		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		mContext = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
	}

	@Override
	public View onCreateView(LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.widget_gender, null);

		mMaleView = view.findViewById(R.id.malerow);
		mFemaleView = view.findViewById(R.id.femalerow);

		mMaleButton = (RadioButton) view.findViewById(R.id.male);
		mFemaleButton = (RadioButton) view.findViewById(R.id.female);

		mMaleView.setOnClickListener(this);
		mFemaleView.setOnClickListener(this);
		
		mMaleButton.setOnClickListener(this);
		mFemaleButton.setOnClickListener(this);
		
		// A null or unrecognised gender leaves both buttons unchecked.
		String gender = getArguments().getString("gender");
		if (gender != null) {
			if (gender.equals("男")) {
				mMaleButton.setChecked(true);
			} else if (gender.equals("女")) {
				mFemaleButton.setChecked(true);
			}
		}

		return view;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		View view = onCreateView(getActivity().getLayoutInflater());

		String title = getArguments().getString("title");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (title != null) {
			builder.setTitle(title);
		}

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				doNegativeClick();
			}
		});

		return builder.setView(view).create();
	}

	@Override
	public void onClick(View v) {
		
		Bundle args = new Bundle();
		
		// Tapping a row checks its button and then falls through into that button's case. That
		// case unchecks the other button and records the value. A tapped button has already been
		// checked by the widget itself. Any other view reaches the default case, and an empty
		// bundle is still sent.
		switch (v.getId()) {
		case R.id.malerow:
			mMaleButton.setChecked(true);
		case R.id.male:
			mFemaleButton.setChecked(false);
			args.putString("gender", "男");
			break;
		case R.id.femalerow:
			mFemaleButton.setChecked(true);
		case R.id.female:
			mMaleButton.setChecked(false);
			args.putString("gender", "女");
			break;
		default:
			break;
		}
		
		// Every click, including the default case, reports a result and closes the dialog.
		doPositiveClick(args);
		dismiss();
	}
}
