/*
 * Builds three view animations once in a static initializer and hands the same instances to every
 * caller: an endlessly repeating fade in and out, an endless spin about the view's centre, and a
 * one-off horizontal grow from the left edge. Because the instances are shared, a duration set by
 * one caller applies to every view using that animation.
 */
package com.renvodor.util;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;

public class AniUtil {

	private static AlphaAnimation mAlphaAnimation = new AlphaAnimation(0F, 1F);
	private static RotateAnimation mRotateAnimation = null;
	private static ScaleAnimation mScaleAnimation = null;

	static {
		mAlphaAnimation.setDuration(500);
		mAlphaAnimation.setRepeatCount(Animation.INFINITE);
		mAlphaAnimation.setRepeatMode(Animation.REVERSE);

		// 3600 degrees over 10000 ms with a linear interpolator gives a steady 360 degrees per
		// second, pivoting at the view's centre.
		mRotateAnimation = new RotateAnimation(0, 360 * 10, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		mRotateAnimation.setDuration(10000);
		mRotateAnimation.setRepeatCount(Animation.INFINITE);
		mRotateAnimation.setRepeatMode(Animation.RESTART);
		mRotateAnimation.setFillAfter(true);
		mRotateAnimation.setInterpolator(new LinearInterpolator());

		mScaleAnimation = new ScaleAnimation(0, 1, 1, 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		mScaleAnimation.setDuration(600);
		mScaleAnimation.setFillEnabled(true);
		mScaleAnimation.setFillAfter(true);
	}

	public static void setFlashAni(View view) {
		setFlashAni(view, 500);
	}

	public static void setFlashAni(View view, int duration) {
		mAlphaAnimation.setDuration(duration);
		view.setAnimation(mAlphaAnimation);
	}

	public static void startRotateAni(View view) {
		view.startAnimation(mRotateAnimation);
	}

	public static void startScaleAnim(View view) {
		view.startAnimation(mScaleAnimation);
	}

}
