/*
 * Host fragment that picks a default child from its "tag" argument, places it in the
 * subfragmentcontent container and forwards menu, back, dialog, new-intent and activity-result
 * calls to whatever child currently sits there. Changes to the child back stack drive the action
 * bar's up indicator. When that stack is empty and the child is a CommonSubFragment, the child is
 * asked to handle the change instead. onGoBack pops the child's nested stack first, then this
 * fragment's stack, and returns false only when both are empty, so the activity can go on to its
 * exit prompt.
 */
package com.renvodor.carservice.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renvodor.carservice.R;
import com.renvodor.carservice.ui.account.FragmentLogin;
import com.renvodor.carservice.ui.carcenter.FragmentCarCenter;
import com.renvodor.carservice.ui.carcenter.FragmentJifenMall;
import com.renvodor.carservice.ui.obd.FragmentOBDMain;
import com.renvodor.carservice.ui.personal.FragmentPersional;

public class CommonFragment extends SherlockFragment 
implements  FragmentManager.OnBackStackChangedListener {
    private static final String TAG = "CommonFragment";
    // Identifies the fragment object.
    public static final int mSubFragmentID	= 
        R.id.subfragmentcontent;
    /**
     * Built in onCreate and added in onCreateView; it stays null when no known tag was given, and
     * then no child is added.
     */
    protected Fragment mDefaultFragment;
    protected String mTag;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");
        
        // get fragment per tag
        Bundle arguments = getArguments();
        // A missing bundle, a missing tag or an unmatched value all leave mDefaultFragment null.
        if (arguments != null) {
        	mTag = arguments.getString("tag");
        	if (mTag != null) {
        		if (mTag.equals("carcenter")) {
        			mDefaultFragment = FragmentCarCenter.newInstance("爱车车况");
        		} else if (mTag.equals("odb")) {
        			mDefaultFragment = FragmentOBDMain.newInstance("");
        		} else if (mTag.equals("service")) {
        			mDefaultFragment = FragmentJifenMall.newInstance("服务");
        		} else if (mTag.equals("persional")) {
        			mDefaultFragment = FragmentPersional.newInstance("个人中心");
        		} else if (mTag.equals("account")) {
        			mDefaultFragment = FragmentLogin.newInstance("登录");
        		}
        	}
        }
        
        // Pushes and pops on the child manager reach onBackStackChanged below through this
        // listener.
        getChildFragmentManager().addOnBackStackChangedListener(this);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	Log.v(TAG, "onCreateView");
        View view = inflater.inflate(
                R.layout.fragment_common, container, false);
        
        if (mDefaultFragment != null) {
	        // The container may already hold a child that was restored by the child manager or
	        // kept while only the view was rebuilt; adding only when it is empty avoids a second
	        // copy.
	        Fragment fragment = getChildFragmentManager().findFragmentById(mSubFragmentID);
	        if (fragment == null) {
	            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
	            ft.add(mSubFragmentID, mDefaultFragment);
	            ft.commit();
	            // Runs the add now rather than later, so findFragmentById in the menu and dispatch
	            // methods already sees the child.
	            getChildFragmentManager().executePendingTransactions();
	        }
        }
        
        // Same rule as onBackStackChanged, applied when the view is rebuilt: one or more entries
        // shows the up arrow, zero hides it and disables the home button.
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
	        // set up the home-as-up indicator for fragment.
	        getSherlockActivity().getSupportActionBar()
	        	.setDisplayHomeAsUpEnabled(true);
        } else {
        	getSherlockActivity().getSupportActionBar()
        		.setDisplayHomeAsUpEnabled(false);
        	getSherlockActivity().getSupportActionBar()
        		.setHomeButtonEnabled(false);
        }
        
        return view;
    }
    
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Stored under the same "tag" key that the arguments use.
        state.putString("tag", mTag);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.v(TAG, "onActivityCreated");
        
        // Without this, onCreateOptionsMenu below is never called for this fragment.
        setHasOptionsMenu(true);
        
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            // set up the home-as-up indicator for fragment.
        	getSherlockActivity().getSupportActionBar()
                .setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The child must be a SherlockFragment, or this cast throws ClassCastException.
        SherlockFragment fragment = (SherlockFragment) getChildFragmentManager()
                .findFragmentById(mSubFragmentID);
        if (fragment != null) {
            // Clearing first leaves only the child's items in the menu.
            menu.clear();
            fragment.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is reported as handled even when onGoBack had nothing to pop.
        if (item.getItemId() == android.R.id.home) {
            onGoBack();
            return true;
        }
        
        SherlockFragment fragment = (SherlockFragment) getChildFragmentManager()
                .findFragmentById(mSubFragmentID);
        if (fragment != null) {
            return fragment.onOptionsItemSelected(item);
        }
        // With no child, every item is still reported as handled.
        return true;
    }
    
    @Override
    public void onBackStackChanged() {
        Log.v(TAG, "onBackStackChanged");
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            getSherlockActivity().getSupportActionBar()
            	.setDisplayHomeAsUpEnabled(true);
        } else {
            // check if it's CommonSubFragment
            Fragment fragment = getChildFragmentManager().findFragmentById(mSubFragmentID);
            // With an empty stack, a CommonSubFragment child sets the action bar itself; any other
            // child gets the indicator hidden here.
            if (fragment != null && fragment instanceof CommonSubFragment) {
            	CommonSubFragment commonSubFragment = (CommonSubFragment) fragment;
            	commonSubFragment.onBackStackChanged();
            } else {
                getSherlockActivity().getSupportActionBar()
                    .setDisplayHomeAsUpEnabled(false);
                getSherlockActivity().getSupportActionBar()
                    .setHomeButtonEnabled(false);
            }
        }
    }
    
    public void onNewIntent(Intent intent) {
    	Fragment fragment = getChildFragmentManager().findFragmentById(mSubFragmentID);
        // Only CommonSubFragment children receive the intent; any other child, or an empty
        // container, is only logged.
        if (fragment != null && fragment instanceof CommonSubFragment) {
        	CommonSubFragment commonSubFragment = (CommonSubFragment) fragment;
        	commonSubFragment.onNewIntent(intent);
        }
        else {
    		Log.v("CommonFragment", "doPositiveClick CommonSubFragment " + (fragment == null ? "null" : "not null"));
    	}
    }

    /**
     * Example: if the child has two nested entries, one is popped and true is returned. If it has
     * none and this fragment has one, that entry is popped. If both stacks are empty, false is
     * returned. popBackStack only queues the pop, so the counts change after this returns.
     */
    public boolean onGoBack() {

    	Fragment fragment = getChildFragmentManager().findFragmentById(mSubFragmentID);
        if (fragment != null && fragment instanceof CommonSubFragment) {
        	CommonSubFragment commonSubFragment = (CommonSubFragment) fragment;
        	FragmentManager fm = commonSubFragment.getChildFragmentManager();
        	if (fm.getBackStackEntryCount() > 0) {
        		fm.popBackStack();
        		return true;
        	}
        }
    	
        // Reached when the child is not a CommonSubFragment or its own stack is empty.
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
        	getChildFragmentManager().popBackStack();
        	return true;
        }
        return false;
    }
    
    /**
     * Dialog results arrive from the activity and are passed on only to a CommonSubFragment child.
     */
    public void onPositiveClick(String tag, Bundle arg) {
    	Log.v("CommonFragment", "doPositiveClick tag=" + tag);
    	Fragment fragment = getChildFragmentManager().findFragmentById(mSubFragmentID);
        if (fragment != null && fragment instanceof CommonSubFragment) {
    		Log.v("CommonFragment", "doPositiveClick " + (fragment == null ? "null" : "not null"));
        	CommonSubFragment commonSubFragment = (CommonSubFragment) fragment;
        	commonSubFragment.doPositiveClick(tag, arg);
        }
        else {
    		Log.v("CommonFragment", "doPositiveClick CommonSubFragment " + (fragment == null ? "null" : "not null"));
    	}
    }

    /**
     * Same dispatch as onPositiveClick; any other child ignores the click.
     */
    public void onNegativeClick(String tag) {

    	Fragment fragment = getChildFragmentManager().findFragmentById(mSubFragmentID);
    	if (fragment != null && fragment instanceof CommonSubFragment) {
    		CommonSubFragment commonSubFragment = (CommonSubFragment) fragment;
    		commonSubFragment.doNegativeClick(tag);
    	}
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onActivityResult:" + requestCode);
        Fragment fragment = getChildFragmentManager().findFragmentById(mSubFragmentID);
    	// Results are forwarded only to a CommonSubFragment child, so other children never see
    	// them through this path.
    	if (fragment != null && fragment instanceof CommonSubFragment) {
    		CommonSubFragment commonSubFragment = (CommonSubFragment) fragment;
    		commonSubFragment.onActivityResult(requestCode, resultCode, data);
    	}
    }

}
