/*
 * Honeycomb-level versions of the SDKUtils hooks: setting view alpha, turning on window hardware
 * acceleration, and launching tasks.
 */
package com.evnodex.monitor.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.WindowManager.LayoutParams;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SDKHoneycombUtils extends SDKUtils {
  
	@Override
	public void _setAlpha(View v, float alpha) {  
		v.setAlpha(alpha);
	}

	@Override
	protected void _enableHardwareAcceleration(Activity activity) {
		activity.getWindow().setFlags(
			LayoutParams.FLAG_HARDWARE_ACCELERATED,
			LayoutParams.FLAG_HARDWARE_ACCELERATED);
	}

	@Override
	protected void _executeAsyncTask(ACAsyncTask<?, ?, ?> task) {
		LoggingAndAnalytics.log(ACAsyncTask.TAG, "[executeOnExecutor] "+task.getLog());
		// Runs the task on the shared thread pool, so tasks can overlap instead of queueing on the
		// serial default executor. The three nulls fill the Void varargs.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
	}
}
