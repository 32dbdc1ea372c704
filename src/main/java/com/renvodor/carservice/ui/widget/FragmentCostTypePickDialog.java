/*
 * Lets the user pick one of six cost categories in a dialog and returns it as "type" when OK is
 * pressed. The initial type comes from the arguments. onCreateDialog inflates the rows, sets this
 * fragment as their click listener and calls updateView. Each row click replaces mType and calls
 * updateView again, so exactly one mark is visible at a time. OK wraps the current mType in a new
 * bundle for doPositiveClick, and cancel calls doNegativeClick.
 */
package com.renvodor.carservice.ui.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renvodor.carservice.R;

public class FragmentCostTypePickDialog extends FragmentAlertDialog implements View.OnClickListener {

	/**
	 * The current selection; after updateView has run it is one of the six literals.
	 */
	public String mType;

	public View mWashView;
	public View mParkView;
	public View mInsuranceView;
	public View mMaintainView;
	public View mWeizhangView;
	public View mTrafficView;
	
	public TextView mWashMark;
	public TextView mParkMark;
	public TextView mInsuranceMark;
	public TextView mMaintainMark;
	public TextView mWeizhangMark;
	public TextView mTrafficMark;
	
	public static FragmentCostTypePickDialog newInstance(String title, String type) {
		FragmentCostTypePickDialog f = new FragmentCostTypePickDialog();
		f.setTitle(title);

		// The type is kept in the arguments, so it is restored if the fragment is recreated.
		Bundle args = new Bundle();
		args.putString("type", type);
		f.setArguments(args);

		return f;
	}

	/**
	 * Hides every mark, then shows the one for mType. Any unrecognised value is reset to "wash",
	 * so an initial type of "fuel" shows the wash mark and OK returns "wash". mType must be
	 * non-null when this is called.
	 */
	public void updateView() {
		mWashMark.setVisibility(View.INVISIBLE);
		mParkMark.setVisibility(View.INVISIBLE);
		mInsuranceMark.setVisibility(View.INVISIBLE);
		mMaintainMark.setVisibility(View.INVISIBLE);
		mWeizhangMark.setVisibility(View.INVISIBLE);
		mTrafficMark.setVisibility(View.INVISIBLE);
		
		if (mType.equals("wash")) {
			mWashMark.setVisibility(View.VISIBLE);
		} else if (mType.equals("park")) {
			mParkMark.setVisibility(View.VISIBLE);
		} else if (mType.equals("insurance")) {
			mInsuranceMark.setVisibility(View.VISIBLE);
		} else if (mType.equals("maintain")) {
			mMaintainMark.setVisibility(View.VISIBLE);
		} else if (mType.equals("weizhang")) {
			mWeizhangMark.setVisibility(View.VISIBLE);
		} else if (mType.equals("traffic")) {
			mTrafficMark.setVisibility(View.VISIBLE);
		} else {
			mType = new String("wash");
			mWashMark.setVisibility(View.VISIBLE);
		}
		
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		String title = getArguments().getString("title");
		// Any "positive" bundle taken from the arguments is replaced when OK is pressed.
		mPositive = getArguments().getBundle("positive");
		mType = getArguments().getString("type");

		builder.setTitle(title);

		View subView = getActivity().getLayoutInflater().inflate(R.layout.costtype_pick, null);

		mWashView = subView.findViewById(R.id.wash);
		mParkView = subView.findViewById(R.id.park);
		mInsuranceView = subView.findViewById(R.id.insurance);
		mMaintainView = subView.findViewById(R.id.maintain);
		mWeizhangView = subView.findViewById(R.id.weizhang);
		mTrafficView = subView.findViewById(R.id.traffic);
		
		mWashMark = (TextView) subView.findViewById(R.id.washMark);
		mParkMark = (TextView) subView.findViewById(R.id.parkMark);
		mInsuranceMark = (TextView) subView.findViewById(R.id.insuranceMark);
		mMaintainMark = (TextView) subView.findViewById(R.id.maintainMark);
		mWeizhangMark = (TextView) subView.findViewById(R.id.weizhangMark);
		mTrafficMark = (TextView) subView.findViewById(R.id.trafficMark);

		mWashView.setOnClickListener(this);
		mParkView.setOnClickListener(this);
		mInsuranceView.setOnClickListener(this);
		mMaintainView.setOnClickListener(this);
		mWeizhangView.setOnClickListener(this);
		mTrafficView.setOnClickListener(this);
		
		// Runs only after all six marks are found, because it touches each of them.
		updateView();
		
		return builder.setView(subView).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// A fresh bundle is made on each press, holding only the selection at that moment.
				mPositive = new Bundle();
				
				mPositive.putString("type", mType);
				
				doPositiveClick(mPositive);
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				doNegativeClick();
			}
		}).create();
	}

	@Override
	public void onClick(View v) {
		// Row ids map to the same literals that updateView checks, and any other id falls back to
		// "wash". For example, tapping the park row sets "park", and updateView then leaves only
		// the park mark visible.
		switch (v.getId()) {
		case R.id.wash:
			mType = new String("wash");
			break;
		case R.id.park:
			mType = new String("park");
			break;
		case R.id.insurance:
			mType = new String("insurance");
			break;
		case R.id.maintain:
			mType = new String("maintain");
			break;
		case R.id.weizhang:
			mType = new String("weizhang");
			break;
		case R.id.traffic:
			mType = new String("traffic");
			break;
		default:
			mType = new String("wash");
			break;
		}
		
		updateView();
	}
}
