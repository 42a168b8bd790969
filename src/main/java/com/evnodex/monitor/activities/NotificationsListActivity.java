/*
 * Menu screen for the notifications list; reinitView refreshes it by asking the fragment to show
 * user data again.
 */
package com.evnodex.monitor.activities;

import android.os.Bundle;
import android.view.View;

import com.evnodex.monitor.R;
import com.evnodex.monitor.fragments.NotificationsListFragment;

public class NotificationsListActivity extends ACMenuActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState, R.layout.ui_notifications_list);
    }

    protected NotificationsListFragment getFragment() {
        return (NotificationsListFragment) super.getFragment();
    }

    @Override
    protected void reinitView() {

        // Has no null check, so the hosted fragment must be a NotificationsListFragment.
        getFragment().showUserData();
    }
}
