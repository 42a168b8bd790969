/*
 * Modal list of cameras for notifications; reloadCameras forwards dismissDialogs to the fragment
 * returned by getFragment.
 */
package com.evnodex.monitor.activities;

import android.os.Bundle;

import com.evnodex.monitor.R;
import com.evnodex.monitor.fragments.NotificationsCamerasListFragment;

public class NotificationsCamerasListActivity extends ACModalActivity implements CamerasList {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_notifications_cameras_list);
    }

    protected NotificationsCamerasListFragment getFragment() {
        return (NotificationsCamerasListFragment) super.getFragment();
    }

    @Override
    public void reloadCameras(boolean dismissDialogs) {
        // Has no null check, so the hosted fragment must be a NotificationsCamerasListFragment.
        getFragment().reloadCameras(dismissDialogs);
    }

}
