/*
 * Shows one traffic record passed in as a WeizhangInfo. newInstance stores the record in the
 * argument bundle under "info", onCreateView looks up the five text views, and onActivityCreated
 * reads the record back and copies its fields into them. The copy step relies on onCreateView
 * having already filled the view fields.
 */
package com.renvodor.carservice.ui.carcenter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvodor.carservice.R;
import com.renvodor.carservice.ui.CommonSubFragment;
import com.renvodor.common.WeizhangInfo;

import java.io.Serializable;

public class FragmentWeizhangInfo extends CommonSubFragment{
	private TextView mAddressTextView;
	private TextView mActionTextView;
	private TextView mTimeTextView;
	private TextView mMarkTextView;
	private TextView mMoneyTextView;
	
	/**
	 * Keeping the record in the arguments, rather than in a field, means it is still there when
	 * the system recreates the fragment.
	 */
	public static FragmentWeizhangInfo newInstance(String title, WeizhangInfo weizhangInfo){
		FragmentWeizhangInfo f = new FragmentWeizhangInfo();
		f.setTitle(title);
		Bundle b = new Bundle();
		b.putSerializable("info", weizhangInfo);
		f.setArguments(b);
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.carcenter_weizhang_info, container, false);
		mAddressTextView = (TextView) v.findViewById(R.id.address);
        mActionTextView = (TextView) v.findViewById(R.id.action);
        mTimeTextView = (TextView) v.findViewById(R.id.time);
        mMarkTextView = (TextView) v.findViewById(R.id.mark);
        mMoneyTextView = (TextView) v.findViewById(R.id.money);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// This screen adds no items to the options menu.
		setHasOptionsMenu(false);
		Bundle args = getArguments();
		if (args != null) {
			// The key must match the one written in newInstance. With no arguments or no record,
			// the text views keep whatever the layout gives them.
			Serializable serial = args.getSerializable("info");
			if (serial != null) {
				// Assumes the stored object is a WeizhangInfo; anything else makes this cast throw
				// ClassCastException.
				WeizhangInfo weizhangInfo = (WeizhangInfo) serial;
				mAddressTextView.setText(weizhangInfo.weiAddress);
		        mActionTextView.setText(weizhangInfo.weiAction);
		        mTimeTextView.setText(weizhangInfo.weiTime);
		        mMarkTextView.setText(weizhangInfo.weiMark);
		        mMoneyTextView.setText(weizhangInfo.weiMoney);
			}
		}
		
	
	}
	
	
}
