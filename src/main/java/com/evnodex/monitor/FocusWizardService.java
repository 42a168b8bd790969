package com.evnodex.monitor;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.evnodex.monitor.util.LoggingAndAnalytics;

/**
 * Bound by every ACActivity from onStart to onStop. As activity switches overlap, it is bound
 * exactly while the app is in the foreground: the first bind and the last unbind broadcast the
 * focus change that CameraViewFragment listens for.
 */
public class FocusWizardService extends Service {

    private static final String TAG = "FocusWizardService";
    private static final String FOCUS_CHANGED_ACTION = "com.evnodex.monitor.FOCUS_CHANGED_ACTION";
    private static final String EXTRA_KEY_HAS_FOCUS = "com.evnodex.monitor.EXTRA_KEY_HAS_FOCUS";

    private final IBinder mBinder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        sendFocusChanged(true);
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        sendFocusChanged(false);
        return false;
    }

    private void sendFocusChanged(boolean hasFocus) {
        LoggingAndAnalytics.log(TAG, "App has focus: " + hasFocus);
        Intent intent = new Intent(FOCUS_CHANGED_ACTION);
        intent.putExtra(EXTRA_KEY_HAS_FOCUS, hasFocus);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
