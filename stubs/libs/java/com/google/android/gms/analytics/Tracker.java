// Stand-in for Google Analytics: a tracker that writes each hit to Android's log; nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String mTrackingId;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void enableExceptionReporting(boolean enable) {
        // No crash or exception data is collected here.
    }

    public void enableAdvertisingIdCollection(boolean enable) {
        // No advertising id is read here.
    }

    public void enableAutoActivityTracking(boolean enable) {
        // Only hits sent explicitly are logged.
    }

    public void send(Map<String, String> params) {
        Log.i("GoogleAnalytics", mTrackingId + " hit " + params);
    }
}
