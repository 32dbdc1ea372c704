/*
 * Base fragment that keeps a screen title in its arguments, logs each lifecycle step, and moves
 * between screens through fragment back stacks while keeping the action bar's Up button in step
 * with them. setTitle and setArguments both write into one shared arguments bundle. updateTitle
 * reads that bundle when the activity is created and again when the child back stack empties.
 * addToBackStack swaps fragments in the container held by the parent fragment or the activity.
 * addToNativeBackStack swaps them inside this fragment's own child manager and registers
 * onBackStackChanged to watch it.
 */
package com.renvodor.carservice.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.renvodor.carservice.R;
import com.renvodor.carservice.ui.widget.FragmentAlertMessage;
import com.renvodor.common.InboxMessage;
import com.renvodor.push.PushBroadcastReceiver;

public class CommonSubFragment extends SherlockFragment implements FragmentManager.OnBackStackChangedListener,
		PushBroadcastReceiver.PushBroadcastListener {
	private static final String TAG = "CommomSubFragment";
	protected Context mContext;
	protected PushBroadcastReceiver mPushBroadcastReceiver;

	/**
	 * Writes the title into the existing arguments bundle, or a new one, then passes it straight
	 * to the superclass so the merge in setArguments below is skipped; updateTitle later reads the
	 * same "title" key.
	 */
	protected void setTitle(String title) {
		Bundle args = getArguments();
		if (args == null) {
			args = new Bundle();
		}
		args.putString("title", title);
		super.setArguments(args);
	}

	/**
	 * Does nothing when there are no arguments or no "title" key, so the activity keeps the title
	 * it already had.
	 */
	protected void updateTitle() {
		Bundle args = getArguments();
		if (args != null) {
			String title = args.getString("title");
			if (title != null) {
				getSherlockActivity().setTitle(title);
			}
		}
	}

	/**
	 * Merges instead of replacing, so a title set earlier survives. For example, after
	 * setTitle("A"), a call with a bundle holding "tag" leaves both "title" and "tag". When there
	 * is no current bundle, the passed bundle itself becomes the arguments, and a later setTitle
	 * writes into it.
	 */
	@Override
	public void setArguments(Bundle bundle) {
		Bundle args = getArguments();
		if (args == null) {
			args = bundle;
		} else {
			args.putAll(bundle);
		}
		super.setArguments(args);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.v(TAG, "onAttach: " + getClass().getSimpleName());
		// The activity is kept as the context, and a push receiver is built with this fragment as
		// its listener; both are replaced on each attach.
		mContext = activity;
		mPushBroadcastReceiver = new PushBroadcastReceiver(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate: " + getClass().getSimpleName());
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.v(TAG, "onActivityCreated: " + getClass().getSimpleName());

		getSherlockActivity().supportInvalidateOptionsMenu();
		// A non-empty stack in the manager that holds this fragment means it was pushed on top of
		// another screen, so Up is shown.
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		setProgressBarVisibility(false);
		setProgressBarIndeterminateVisibility(false);
		updateTitle();
	}

	@Override
	public void onStart() {
		Log.v(TAG, "onStart: " + getClass().getSimpleName());
		super.onStart();
	}

	@Override
	public void onResume() {
		Log.v(TAG, "onResume: " + getClass().getSimpleName());
		super.onResume();
	}

	@Override
	public void onPause() {
		Log.v(TAG, "onPause: " + getClass().getSimpleName());
		super.onPause();
	}

	@Override
	public void onStop() {
		Log.v(TAG, "onStop: " + getClass().getSimpleName());
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		Log.v(TAG, "onDestroyView: " + getClass().getSimpleName());
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy: " + getClass().getSimpleName());
		super.onDestroy();
	}

	public void onNewIntent(Intent intent) {

	}

	protected void alertMessage(final String message) {
		FragmentAlertMessage.newInstance(message).show(this.getChildFragmentManager(), "message");
	}

	/**
	 * Picks the manager that holds this fragment: the parent fragment's child manager when nested,
	 * otherwise the activity's. addToBackStack and popBackStack therefore act on this fragment's
	 * own level of navigation.
	 */
	protected FragmentManager getSupportFragmentManager() {
		return getParentFragment() == null ? getSherlockActivity().getSupportFragmentManager() : getParentFragment()
				.getChildFragmentManager();
	}

	protected void popBackStack() {
		getSupportFragmentManager().popBackStack();
	}

	public void addToBackStack(Fragment newFragment) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// The first pair animates the push, and the second pair plays the reverse when the entry
		// is popped.
		ft.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
				R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
		ft.replace(R.id.subfragmentcontent, newFragment);
		ft.addToBackStack(null);
		ft.commit();
	}

	protected void addToNativeBackStack(int resource, Fragment newFragment) {
		FragmentManager fm = this.getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(resource, newFragment);
		ft.addToBackStack(null);
		ft.commit();
		// Removed first, so the listener is registered once however many children are pushed.
		fm.removeOnBackStackChangedListener(this);
		fm.addOnBackStackChangedListener(this);
	}

	public void doPositiveClick(String tag, Bundle args) {

	}

	public void doNegativeClick(String tag) {

	}

	protected void setProgressBarIndeterminateVisibility(boolean visibility) {
		SherlockFragmentActivity activity = getSherlockActivity();
		if (activity != null) {
			activity.setSupportProgressBarIndeterminateVisibility(visibility);
		}
	}

	protected void setProgressBarVisibility(boolean visibility) {
		SherlockFragmentActivity activity = getSherlockActivity();
		if (activity != null) {
			activity.setSupportProgressBarVisibility(visibility);
		}
	}

	protected void setSupportProgress(int progress) {
		SherlockFragmentActivity activity = getSherlockActivity();
		if (activity != null) {
			activity.setSupportProgress(progress);
		}

	}

	protected void setDisplayHomeAsUpEnabled(boolean status) {
		SherlockFragmentActivity activity = getSherlockActivity();
		if (activity != null) {
			if (status) {
				activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			} else {
				activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
				activity.getSupportActionBar().setHomeButtonEnabled(false);
			}
		}
	}

	/**
	 * Watches only this fragment's child manager, which addToNativeBackStack registers it on.
	 * While child entries remain, Up stays on. Once the last one is popped, Up and the home button
	 * are turned off, this fragment's title is restored over the child's, and onNativeBack is
	 * called.
	 */
	@Override
	public void onBackStackChanged() {
		Log.v(TAG, "onBackStackChanged");
		if (getChildFragmentManager().getBackStackEntryCount() > 0) {
			getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} else {
			getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSherlockActivity().getSupportActionBar().setHomeButtonEnabled(false);
			updateTitle();
			onNativeBack();
		}
	}

	protected void onNativeBack() {

	}

	@Override
	public void onReceiveMessage(InboxMessage msg) {
		
	}
}
