/*
 * Shows a no-internet view and probes the API when the user taps refresh or presses back. On
 * success it enters the app through SignUpActivity if it was opened from the splash screen, and
 * otherwise closes to reveal the previous screen. On failure it opens the camera view in AP mode
 * if CameraManager reports AP mode; otherwise it stays open.
 */
package com.evnodex.monitor.activities;

import android.os.Bundle;
import android.view.View;

import com.evnodex.monitor.R;
import com.evnodex.monitor.api.ApiListener;
import com.evnodex.monitor.api.covia.CameraManager;
import com.evnodex.monitor.fragments.ACFragment;
import com.evnodex.monitor.util.NetworkUtils;

public class NoConnectionActivity extends ACActivity implements View.OnClickListener {

    /**
     * Extra key; its mere presence marks a launch from the splash screen, whatever value it
     * carries.
     */
    public static final String EXTRA_FROM_SPLASH = "from_splash";

    private boolean fromSplashScreen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.ui_no_network);
        prepareEmptyView(null);
        showNoInternetView();

        // Only whether the extra is present is checked; its value is never read.
        if (hasExtra(EXTRA_FROM_SPLASH)) {
            fromSplashScreen = true;
        }
    }

    @Override
    public void onClick(View clickedView) {
        // Reacts only to views tagged "refresh"; a view with a null tag would throw here.
        if (clickedView.getTag().equals("refresh")) {
            checkForInternet();
        }
    }

    @Override
    public void onBackPressed() {
        // From the splash screen back behaves normally; from elsewhere back only retries the
        // check, so the user cannot leave while offline.
        if (fromSplashScreen) {
            super.onBackPressed();
        } else {
            checkForInternet();
        }
    }

    public void checkForInternet() {

        NetworkUtils.isApiAccessible(this, new ApiListener() {
            @Override
            public void onSuccess(Object results) {
                // Skips navigation if the activity is already finishing when the async result
                // arrives.
                if (!isFinishing()) {
                    if (fromSplashScreen) {
                        // enter app without params
                        startNewTask(SignUpActivity.class);
                    } else {
                        // return to the previous Activity
                        finish();
                    }
                }
            }

            @Override
            public void onFailure(Throwable tr) {
                // When the API cannot be reached, only AP mode leads somewhere: a new task with
                // CameraViewActivity and EXTRA_AP_MODE set to true.
                if (CameraManager.isApMode() && !isFinishing()) {
                    startNewTaskWithExtra(CameraViewActivity.class, ACFragment.EXTRA_AP_MODE, true);
                }
            }
        });

    }
}
