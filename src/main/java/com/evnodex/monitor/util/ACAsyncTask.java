/*
 * Base class for background tasks that carry a log label. Tasks run through
 * SDKUtils.executeAsyncTask, and the label is logged when the background step and the post-execute
 * step run.
 */
package com.evnodex.monitor.util;

import android.os.AsyncTask;

import java.util.concurrent.RejectedExecutionException;

public abstract class ACAsyncTask<D, E, F> extends AsyncTask<Void, Void, Void> {
	public static final String TAG = "ACAsyncTask";
	private String log;
	private int numRetries = 0;
	
	public String getLog() {
		return log;
	}

	public ACAsyncTask(String log) {
		super();
		this.log = log;
	}
	
	public void execute()
    {
		try {
			SDKUtils.executeAsyncTask(this);
		} catch(RejectedExecutionException e) {
			// The counter lives in the instance and is never reset, so a rejected launch is
			// retried at most 10 times, 500 ms apart. This blocks the caller for up to 5 s before
			// giving up.
			if(numRetries++ < 10) {
		        try {
		        	Thread.sleep(500L);
		        	execute();
		        } catch (InterruptedException e1) {
		            e.printStackTrace();
		        } catch(IllegalStateException e2) {}
			} else {
				e.printStackTrace();
			}
		}
    }
	
	@Override
	protected Void doInBackground(Void... params) {
		if(log!= null) LoggingAndAnalytics.log(TAG, "[doInBackground] "+log);
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		if(log!= null) LoggingAndAnalytics.log(TAG, "[onPostExecute] "+log);
	}
	
}
