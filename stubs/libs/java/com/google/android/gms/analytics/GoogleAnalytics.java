// Stand-in for Google Analytics: makes trackers whose hits go to Android's log; nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void setLocalDispatchPeriod(int seconds) {
        // Hits are logged as they are sent; there is no queue to dispatch.
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
