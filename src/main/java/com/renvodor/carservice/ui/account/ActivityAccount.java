/*
 * Account host activity that fills its layout with one CommonFragment tagged "account", passing
 * the same tag in its arguments.
 */
package com.renvodor.carservice.ui.account;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.renvodor.carservice.R;
import com.renvodor.carservice.ui.CommonFragment;
import com.renvodor.carservice.ui.CommonFragmentActivity;

public class ActivityAccount extends CommonFragmentActivity {
	private static final String SUB_TAG = "account";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_main);

		Bundle args = new Bundle();
		args.putString("tag", SUB_TAG);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment f = Fragment.instantiate(this, CommonFragment.class.getName(), args);
		ft.add(R.id.fragmentcontent, f, SUB_TAG);
		ft.commit();
		// Runs the add at once, so the fragment can be found by its tag as soon as onCreate
		// returns.
		getSupportFragmentManager().executePendingTransactions();

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

}
