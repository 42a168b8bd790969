package com.evnodex.monitor.activities;

import android.os.Bundle;
import android.widget.RelativeLayout;

import com.evnodex.monitor.R;
import com.evnodex.monitor.fragments.CameraSettingsFragment;

/**
 * Full-screen camera view in portrait. The settings, menu, motion and volume callbacks below do
 * nothing in this mode.
 */
public class CameraViewFSActivity extends CameraViewActivity
        implements ACPortraitActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Calls the layout-taking onCreate directly, so the landscape fragment setup in
        // CameraViewActivity.onCreate never runs here.
        super.onCreate(savedInstanceState, R.layout.ui_camera_view);
    }

    @Override
    public void setSeekBarMotionSensor(RelativeLayout relativeLayout) {
        // disabled for FS mode
    }

    @Override
    public void showSettingsEmptyView(int viewToShow) {

        // disabled for FS mode
    }

    @Override
    public void showAllSettings() {

        // no settings in FS mode
    }

    @Override
    public void updateSettingsView() {

        // no settings in FS mode
    }

    @Override
    public void updateMenu() {

        // no settings in FS mode
    }

    @Override
    public void motionTick(CameraSettingsFragment.MOTION_TICK_TIMER_STATUS status) {
        // disabled for FS mode
    }

    @Override
    public void registerNewFirmwareCheckNotification() {

        // do nothing
    }

    @Override
    public void updateVolumeSlider(int progress) {

        // do nothing
    }
}
