/*
 * Launch screen that slides the logo into place, waits, then checks whether the API is reachable.
 * When it is, the user goes to SignUpActivity or, with a stored login, to CameraViewActivity. When
 * it is not, AP mode opens CameraViewActivity with the AP-mode extra and otherwise
 * NoConnectionActivity opens. Each target is started as a new task, and the check reruns whenever
 * the screen resumes later.
 */
package com.evnodex.monitor.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.evnodex.monitor.AppPreferences;
import com.evnodex.monitor.R;
import com.evnodex.monitor.api.ApiListener;
import com.evnodex.monitor.api.covia.CameraManager;
import com.evnodex.monitor.fragments.ACFragment;
import com.evnodex.monitor.util.LoggingAndAnalytics;
import com.evnodex.monitor.util.NetworkUtils;

public class SplashActivity extends ACActivity {
    /**
     * Duration of wait
     */
    protected final static long SPLASH_DISPLAY_LENGTH = 1000L;

    /**
     * Set false by the first onResume, which comes straight after onCreate while the animation is
     * still due to start the check; later resumes, such as coming back to this screen, run the
     * check directly.
     */
    private boolean justStarted = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ui_splash);

        ImageView imgSplash = (ImageView) findViewById(R.id.splash_img);

        // Moves vertically from one parent height above (-1.0 relative to parent) to its own
        // laid-out position (0), with no horizontal movement.
        TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
            Animation.RELATIVE_TO_SELF, 0.0f);
        anim.setDuration(SPLASH_DISPLAY_LENGTH);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation anim) {
            }

            @Override
            public void onAnimationRepeat(Animation anim) {
            }

            @Override
            public void onAnimationEnd(Animation anim) {
                // Starts the check only after the animation ends: 1000 ms of animation, 1000 ms of
                // delay and a 500 ms sleep, about 2.5 s from start.
                new Handler().postDelayed(new Runnable() {
                    /*
                     * Display the next activity after scheduled seconds.
                     */
                    @Override
                    public void run() {
                        // Cool-down
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        showValidity();
                    }
                }, SPLASH_DISPLAY_LENGTH);
            }
        });
        imgSplash.startAnimation(anim);

        // The client id is turned into a string by concatenation for the analytics dimension.
        LoggingAndAnalytics.setCustomDimension(this, LoggingAndAnalytics.ANALYTICS_DIMENSION.user_id, AppPreferences.getClientId() + "");
    }

    @Override
    public void onResume() {
        super.onResume();

        if (justStarted) // do not show validity the first time onResume() is called
            justStarted = false;
        else
            showValidity();
    }

    @Override
    public void onClick(View v) {
    }

    private void showValidity() {
        NetworkUtils.isApiAccessible(this, new ApiListener() {
            @Override
            public void onSuccess(Object results) {
                if (!AppPreferences.isLoggedIn()) {
                    startNewTask(SignUpActivity.class);
                } else
                    startNewTask(CameraViewActivity.class);
            }

            @Override
            public void onFailure(Throwable error) {
                if (CameraManager.isApMode()) {
                    // AP mode passes the string "true" as its extra, while the no-connection path
                    // passes a boolean.
                    startNewTaskWithExtra(CameraViewActivity.class, ACFragment.EXTRA_AP_MODE, "true");
                } else
                    startNewTaskWithExtra(NoConnectionActivity.class, NoConnectionActivity.EXTRA_FROM_SPLASH, true);
            }
        });
    }
}
