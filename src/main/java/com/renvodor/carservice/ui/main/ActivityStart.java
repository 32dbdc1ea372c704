/*
 * Splash screen that sweeps a scan line down the screen for about two seconds while the car
 * background grows behind it. It then opens the main screen for a logged-in user or the account
 * screen otherwise. The sweep starts once, on the first pre-draw, and is driven by messages whose
 * what field carries the elapsed milliseconds. Any launch after the first in the same process
 * skips straight to the next screen.
 */
package com.renvodor.carservice.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.renvodor.RenvodorApplication;
import com.renvodor.carservice.R;
import com.renvodor.carservice.ui.account.ActivityAccount;
import com.renvodor.entity.AppUser;
import com.renvodor.entity.Platform;
import com.renvodor.widget.TailoredView;

public class ActivityStart extends Activity implements OnPreDrawListener {

	private View mScanlineView;
	private TailoredView mCarBgImageView;
	private Handler mHandler = new ScanLineHandler();
	private AccelerateDecelerateInterpolator mInterpolator = new AccelerateDecelerateInterpolator();
	private final int mAnimDuration = 2000; // 2s
	/**
	 * Step size in milliseconds: both the delay between frames and the amount added to the elapsed
	 * count.
	 */
	private final int mCycle = 15; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// finish() is called here, yet the layout below still inflates. If the sweep starts
		// anyway, the isFinishing check in the handler stops it.
		if (RenvodorApplication.getInstance().mHasStarted) {
			onAnimFinished();
		}
		
		setContentView(R.layout.main_start);
		mScanlineView = findViewById(R.id.scanline);
		mCarBgImageView = (TailoredView) findViewById(R.id.carbg_image);
		
		mCarBgImageView.getViewTreeObserver().addOnPreDrawListener(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
	}
	
	private void onAnimFinished() {
		// Marks the splash as shown so later onCreate calls skip the sweep. finish() keeps the
		// splash off the back stack.
		RenvodorApplication.getInstance().mHasStarted = true;
		Intent intent; 
		if (AppUser.isLogin) {
			intent = new Intent(this, ActivityMain.class);
		} else {
			intent = new Intent(this, ActivityAccount.class);
		}
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		finish();
	}

	@Override
	public boolean onPreDraw() {
		// Removed first so the sweep starts only once, at the first frame after layout, when view
		// sizes are known.
		mCarBgImageView.getViewTreeObserver().removeOnPreDrawListener(this);
		mHandler.sendEmptyMessage(0);
		return true;
	}
	
	class ScanLineHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// A finishing splash, e.g. after back, stops its sweep and opens no next screen.
			if (isFinishing()) {
				return;
			}
			// The count runs 0, 15, ..., 1995, 2010, so 1995 is the last frame drawn and 2010 ends
			// the sweep, 135 messages in all. Elapsed time follows the steps, not the clock.
			if (msg.what > mAnimDuration) {
				onAnimFinished();
			} else {
				float percent = mInterpolator.getInterpolation(msg.what / (float) mAnimDuration);
				// Integer math with the multiply done first. On a 1920-pixel screen the line
				// travels to 1920*595/960 = 1190. The car image starts growing once the line
				// passes 140 minus half the line's height, which is 120 for a 40-pixel line, so an
				// offset of 500 gives it a height of 380.
				int scanlineOffsetY = (int) (percent * (Platform.mHeight * 595 / 960));
				mScanlineView.layout(0, scanlineOffsetY ,  mScanlineView.getWidth(), scanlineOffsetY + mScanlineView.getHeight());			
				if (scanlineOffsetY > (Platform.mHeight * 70 / 960 - mScanlineView.getHeight() / 2)) {
					mCarBgImageView.setHeight(scanlineOffsetY - (Platform.mHeight * 70 / 960 - mScanlineView.getHeight() / 2));
				}
				sendEmptyMessageDelayed(msg.what + mCycle, mCycle);
			}

		}
	}
}
