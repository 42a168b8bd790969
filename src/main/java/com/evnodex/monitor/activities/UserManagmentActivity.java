/*
 * Menu screen for user management that hands camera reloads and view refreshes to the
 * UserManagementFragment it holds.
 */
package com.evnodex.monitor.activities;

import android.os.Bundle;

import com.evnodex.monitor.R;
import com.evnodex.monitor.fragments.UserManagementFragment;

public class UserManagmentActivity extends ACMenuActivity implements CamerasList {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.ui_user_management);
    }

    @Override
    protected UserManagementFragment getFragment() {
        // Casts the base class's fragment; a fragment of any other type would throw
        // ClassCastException here.
        return (UserManagementFragment) super.getFragment();
    }

    @Override
    public void reloadCameras(boolean dismissDialogs) {
        getFragment().reloadCameras(dismissDialogs);
    }

    @Override
    protected void reinitView() {
        getFragment().showUserData();
    }
}
