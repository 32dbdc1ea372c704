/*
 * Two-tab screen that shows either the DTC panel or the monthly check panel in the detail area.
 * Both child fragments are made once in onCreate and swapped in with the child fragment manager on
 * each tap. onActivityCreated calls onClick on the DTC tab so that it starts selected.
 */
package com.renvodor.carservice.ui.carcenter;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvodor.RenvodorApplication;
import com.renvodor.carservice.R;
import com.renvodor.carservice.ui.CommonSubFragment;
import com.renvodor.common.CarState;

public class FragmentCarState extends CommonSubFragment 
	implements View.OnClickListener{
	public static FragmentCarState newInstance(String title, CarState state){
		FragmentCarState f = new FragmentCarState();
		f.setTitle(title);
		Bundle args = new Bundle();
		args.putSerializable("state", state);
		return f;
	}
	private View mDTCView;
	private View mCheckView;
	private CommonSubFragment mFragmentDTC;
	private CommonSubFragment mFragmentMonthlyCheck;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The DTC fragment is built from the codes in the application-wide car state as they are
		// when this fragment is created.
		mFragmentDTC = FragmentDTC.newInstance("", RenvodorApplication.getInstance().mCarState.mDTC);
		mFragmentMonthlyCheck = FragmentMonthlyCheck.newInstance();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.carcenter_carstate, container, false);
		mDTCView = view.findViewById(R.id.dtc);
		mCheckView = view.findViewById(R.id.check);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mDTCView.setOnClickListener(this);
		mCheckView.setOnClickListener(this);
		onClick(mDTCView);
	}

	@Override
	public void onClick(View view) {
		// Clearing both tabs before selecting the tapped one keeps exactly one tab highlighted.
		mDTCView.setSelected(false);
		mCheckView.setSelected(false);
		view.setSelected(true);
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		switch(view.getId()){
			case R.id.dtc:
				// replace swaps the detail area's content, so the same instance is shown again
				// each time its tab is tapped.
				ft.replace(R.id.detail, mFragmentDTC);
				break;
			case R.id.check:
				ft.replace(R.id.detail, mFragmentMonthlyCheck);
				break;
		}
		ft.commit();
	}
}
