// Stand-in for Crashlytics: log lines go to Android's log; no crash report is ever made or sent.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    /** Works from any thread, before or after Fabric.with. */
    public static void log(int priority, String tag, String msg) {
        Log.println(priority, String.valueOf(tag), String.valueOf(msg));
    }

    public static void setUserIdentifier(String identifier) {
        // Crash reports are never made here, so the user is not recorded.
    }

    public static void setUserEmail(String email) {
        // Crash reports are never made here, so the user is not recorded.
    }
}
