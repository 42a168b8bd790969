/*
 * Modal sensor sensitivity settings screen; pressing back ends it with the fragment's threshold as
 * the result.
 */
package com.evnodex.monitor.activities;

import android.os.Bundle;
import android.view.View;

import com.evnodex.monitor.R;
import com.evnodex.monitor.fragments.SensorSensitivitySettingsFragment;

public class SensorSensitivitySettingsActivity extends ACModalActivity implements
        View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_sensor_sensitivity_settings);
    }

    protected SensorSensitivitySettingsFragment getFragment() {
        return (SensorSensitivitySettingsFragment) super.getFragment();
    }

    @Override
    public void onBackPressed() {
        // Back returns getThreshold through finishWithResult instead of the default back handling;
        // the fragment must be present.
        finishWithResult(getFragment().getThreshold());
    }
}
