/*
 * Base fragment that forwards progress-bar calls to the hosting Sherlock activity and gives empty
 * back-stack and dialog-button callbacks for subclasses to override.
 */
package com.renvodor.carservice.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.SherlockFragment;
import com.renvodor.carservice.ui.widget.FragmentAlertDialog;

public class BaseFragment extends SherlockFragment
implements  FragmentManager.OnBackStackChangedListener,
FragmentAlertDialog.AlertDialogListener {
	
	/**
	 * These helpers need an attached fragment, since getSherlockActivity() returns null before
	 * attach and after detach.
	 */
	protected void setProgressBarIndeterminateVisibility(boolean visible) {
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(visible);
	}

	protected void setProgressBarVisibility(boolean visible) {
		getSherlockActivity().setSupportProgressBarVisibility(visible);
	}
	
	protected void setSupportProgress(int progress) {
		getSherlockActivity().setSupportProgress(progress);
	}

	@Override
	public void onBackStackChanged() {
    }

	@Override
	public void onDialogPositive(String tag, Bundle props) {
	}

	@Override
	public void onDialogNegative(String tag) {
	}
}
