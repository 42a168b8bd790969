package com.evnodex.monitor.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.evnodex.monitor.api.Api;
import com.evnodex.monitor.api.ApiListener;

public class NetworkUtils {

    private static final String TAG = "NetworkUtils";

    /**
     * Answers once, on the UI thread: onFailure at once when the phone has no connected network,
     * otherwise the answer of Api.ping.
     */
    public static void isApiAccessible(final Context context, final ApiListener listener) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    isApiAccessible(context, listener);
                }
            });
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            LoggingAndAnalytics.log(TAG, "No active network");
            listener.onFailure(new Exception("No active network"));
            return;
        }
        // The ping handler is made on this (UI) thread, so its answer comes back here too.
        Api.ping(listener);
    }
}
