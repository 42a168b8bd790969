/*
 * Modal camera list that passes reload requests to the fragment returned by getFragment.
 */
package com.evnodex.monitor.activities;

import android.os.Bundle;

import com.evnodex.monitor.R;
import com.evnodex.monitor.fragments.CamerasListFragment;

public class CamerasListActivity extends ACModalActivity implements CamerasList {

    @Override
    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);
        setContentView();
    }

    /**
     * A hook called from onCreate, so subclasses can swap the layout, as EditCamerasListActivity
     * does.
     */
    protected void setContentView() {
        setContentView(R.layout.ui_cameras_list);
    }

    protected CamerasListFragment getFragment() {
        return (CamerasListFragment) super.getFragment();
    }

    @Override
    public void reloadCameras(boolean dismissDialogs) {
        // Has no null check; the layout's fragment must be a CamerasListFragment.
        getFragment().reloadCameras(dismissDialogs);
    }

}
