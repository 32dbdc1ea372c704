/*
 * Activity that hosts a CommonFragment in the fragmentcontent container and relays new intents,
 * dialog clicks and activity results to it. On each start and on each new intent it offers the app
 * update pending on the application object, then clears it. The back key tries the activity's back
 * stack, then the hosted fragment's onGoBack, then the hosted fragment's own manager. If none of
 * them has anything to pop, it asks whether to quit and offers to switch Bluetooth off when the
 * adapter is on.
 */
package com.renvodor.carservice.ui;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Window;
import com.renvodor.RenvodorApplication;
import com.renvodor.carservice.R;
import com.renvodor.common.Version;
import com.renvodor.entity.AppConfig;
import com.renvodor.version.AppUpdateService;

public class CommonFragmentActivity extends SherlockFragmentActivity {
	// Identifies the fragment object.
	public static final int mFragmentID	= R.id.fragmentcontent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        // Progress
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // Window features must be requested before a content view is set, so a layout can only be
        // set after this runs.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        
        // Both progress indicators start hidden and the bar starts in determinate mode, so
        // fragments turn them on through BaseFragment as needed.
        setSupportProgressBarIndeterminate(false);
        setSupportProgressBarVisibility(false);
        setSupportProgressBarIndeterminateVisibility(false);
        
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        
	}
	
	@Override
	protected void onStart() {
		super.onStart();
        // onStart runs on every return to the foreground, but the pending version is cleared after
        // the first check, so the prompt appears once per pending update.
        onSpecialIntent(getIntent());
	}
	
	@Override
	public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        onSpecialIntent(intent);
        // Dispatch
        Fragment sfragment = getSupportFragmentManager().findFragmentById(mFragmentID);
        if (sfragment!=null && sfragment instanceof CommonFragment) {
        	CommonFragment commonFragment = (CommonFragment) sfragment;
        	commonFragment.onNewIntent(intent);
        }
        Log.d("WEIXIN", "onNewIntent");
    }
	
	// Offers the pending app update, if any, then clears it.
	private void onSpecialIntent(Intent intent) {
		// The version is captured before the shared field is cleared below, so the upgrade button
		// still has its URL when clicked later.
		final Version newVersion = RenvodorApplication.getInstance().mNewVersion;
		if (newVersion != null) {
            AlertDialog.Builder dlg = new AlertDialog.Builder(this)
                    .setTitle("版本更新")
                    .setMessage(newVersion.mUpdate)
                    .setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            dlg.setPositiveButton("立刻升级", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Uses the application context so that starting the download does not depend
                    // on this activity staying alive.
                    Intent service = new Intent(getApplicationContext(), AppUpdateService.class);
                    service.setAction(AppUpdateService.ACTION_DOWNLOAD);
                    service.putExtra("URL", newVersion.mUrl);
                    getApplicationContext().startService(service);
                }
            });
            dlg.show();
		}
		
        // Cleared whether or not a dialog was shown; choosing "later" does not restore it.
        RenvodorApplication.getInstance().mNewVersion = null;
	}
	
	public void onPositiveClick(String tag, Bundle arg) {
	    	// Routes dialog results to the hosted CommonFragment, which passes them on to its
	    	// CommonSubFragment child.
	    	Fragment sfragment = getSupportFragmentManager().findFragmentById(mFragmentID);
	        if (sfragment!=null && sfragment instanceof CommonFragment) {
	        	CommonFragment commonFragment = (CommonFragment) sfragment;
	        	commonFragment.onPositiveClick(tag, arg);
	        }
	}

	public void onNegativeClick(String tag) {
		Fragment sfragment = getSupportFragmentManager().findFragmentById(mFragmentID);
        if (sfragment!=null && sfragment instanceof CommonFragment) {
        	CommonFragment commonFragment = (CommonFragment) sfragment;
        	commonFragment.onNegativeClick(tag);
        }
	}
	
 	@Override
    public boolean onKeyDown(final int keyCode, KeyEvent msg) {

        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // Order of back handling: the activity stack first, then the fragment's nested stacks,
            // and only then the exit prompt.
            if (getSupportFragmentManager().getBackStackEntryCount()>0) {
            	getSupportFragmentManager().popBackStack();
            	return true;
            }
        	Fragment sfragment = getSupportFragmentManager().findFragmentById(mFragmentID);
            if (sfragment!=null) {
            	if (sfragment instanceof CommonFragment) {
	            	CommonFragment commonFragment = (CommonFragment) sfragment;
	            	// A false result means both of the fragment's stacks are empty, so control
	            	// falls through to the exit dialog.
	            	if (commonFragment.onGoBack()) {
	                	return true;
	                }
            	} else {
	            	FragmentManager fm = sfragment.getFragmentManager();
	            	if (fm.getBackStackEntryCount() > 0) {
	            		fm.popBackStack();
	            		return true;
	            	}
            	}
            }
        	
            AlertDialog.Builder dlg = new AlertDialog.Builder(this)
                .setTitle("退出")
                .setMessage("您确定退出" + AppConfig.mApkName + "吗？")
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            dlg.setPositiveButton("退出", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	// Passes false here; the neutral button below takes the same exit path with
                	// true.
                	RenvodorApplication.getInstance().disconnectBluetoothDevice(false);
                	RenvodorApplication.getInstance().mHasStarted = false;
                	finish();
                }
            });
            
            // getDefaultAdapter returns null on devices without Bluetooth, so the extra button
            // appears only when an adapter exists and is enabled.
            if (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                dlg.setNeutralButton("关闭蓝牙", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	RenvodorApplication.getInstance().disconnectBluetoothDevice(true);
                    	RenvodorApplication.getInstance().mHasStarted = false;
                    	finish();
                    }
                });
            }
            dlg.show();
            // Consumed, so the key does not also reach the base handler, which would finish the
            // activity behind the dialog.
            return true;
            
        case KeyEvent.KEYCODE_MENU:
            // The base onMenuClicked returns true, so the menu key is consumed unless a subclass
            // overrides it.
            return onMenuClicked();
        }
        return super.onKeyDown(keyCode, msg);
    }

    protected boolean onMenuClicked() {
        return true;
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The super call comes first; the hosted CommonFragment then gets its copy, and it passes
		// the result on to its child.
		super.onActivityResult(requestCode, resultCode, data);
		Fragment sfragment = getSupportFragmentManager()
				.findFragmentById(mFragmentID);
		if (sfragment != null && sfragment instanceof CommonFragment) {
			CommonFragment commonFragment = (CommonFragment) sfragment;
			commonFragment.onActivityResult(requestCode, resultCode, data);
		}
		Log.d("WEIXIN", "onActivityResult");
	}
}
