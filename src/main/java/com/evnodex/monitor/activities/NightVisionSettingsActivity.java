/*
 * Modal night vision settings screen; pressing back ends it with the fragment's current setting as
 * the result.
 */
package com.evnodex.monitor.activities;

import android.os.Bundle;
import android.view.View;

import com.evnodex.monitor.R;
import com.evnodex.monitor.fragments.NightVisionSettingsFragment;

public class NightVisionSettingsActivity extends ACModalActivity implements
        View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_night_vision_settings);
    }

    protected NightVisionSettingsFragment getFragment() {
        return (NightVisionSettingsFragment) super.getFragment();
    }

    @Override
    public void onBackPressed() {
        // Back returns mNightVisionSetting through finishWithResult instead of the default back
        // handling.
        finishWithResult(getFragment().mNightVisionSetting);
    }
}
