/*
 * Groups Android helpers whose work depends on the API level. Each public static method forwards
 * to a protected instance method on a singleton, and the subclasses for newer levels override
 * those methods. The singleton's class is picked once, on first use, from Build.VERSION.SDK_INT.
 */
package com.evnodex.monitor.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;

public class SDKUtils {

	private static SDKUtils instance;

	private static SDKUtils getInstance () {
		if (instance == null) {
			// Levels are checked from the newest down, so the most specific class wins: SDK_INT 18
			// gives SDKJellyBeanUtils, 13 gives SDKHoneycombUtils and 10 gives SDKUtils.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				instance = new SDKJellyBeanUtils();
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				instance = new SDKHoneycombUtils();
			} else {
				instance = new SDKUtils();
			}
		}
		return instance;
	}

	public static void setAlpha (View v, float alpha) {
		getInstance()._setAlpha(v, alpha);
	}

	protected void _setAlpha (View v, float alpha) {
		// A zero-length animation from alpha to alpha, kept by setFillAfter, holds the view at
		// that alpha.
		AlphaAnimation alphaAnim = new AlphaAnimation(alpha, alpha);
		alphaAnim.setDuration(0);
		alphaAnim.setFillAfter(true);
		v.startAnimation(alphaAnim);
	}

	public static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
		ViewTreeObserver viewTreeObserver = v.getViewTreeObserver();
		// A dead observer throws on removal, so the call is skipped.
		if (viewTreeObserver.isAlive()) {
			getInstance()._removeOnGlobalLayoutListener(viewTreeObserver, listener);
		}
	}

	protected void _removeOnGlobalLayoutListener(ViewTreeObserver viewTreeObserver, ViewTreeObserver.OnGlobalLayoutListener listener) {
		viewTreeObserver.removeGlobalOnLayoutListener(listener);
	}


	public static void enableHardwareAcceleration(Activity activity) {
		getInstance()._enableHardwareAcceleration(activity);
	}

	/**
	 * Does nothing at this level.
	 */
	protected void _enableHardwareAcceleration(Activity activity) {}

	public static void executeAsyncTask(ACAsyncTask<?,?,?> task) {
		getInstance()._executeAsyncTask(task);
	}

	protected void _executeAsyncTask(ACAsyncTask<?,?,?> task) {
		LoggingAndAnalytics.log(ACAsyncTask.TAG, "[execute] " + task.getLog());
		task.execute(new Void[]{null, null, null});
	}

}
