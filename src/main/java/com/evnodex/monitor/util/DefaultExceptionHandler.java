/*
 * Uncaught-exception handler that removes the persistent camera-connected notification, then
 * passes the crash on to the default handler that existed when this object was built. It must
 * therefore be constructed before it is installed.
 */
package com.evnodex.monitor.util;

import android.util.Log;

import com.evnodex.monitor.ACApplication;
import com.evnodex.monitor.api.covia.CameraManager;

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
	private Thread.UncaughtExceptionHandler defaultUEH;

	public DefaultExceptionHandler() {
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	public void uncaughtException(Thread t, Throwable e) {
		LoggingAndAnalytics.log(Log.ERROR, "DefaultExceptionHandler", "Removing persistent 'Connected to Camera' notification");
		CameraManager.hideConnectedNotification(ACApplication.self);
		this.defaultUEH.uncaughtException(t, e);
	}
}
