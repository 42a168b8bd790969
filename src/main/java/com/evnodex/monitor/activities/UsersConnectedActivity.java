/*
 * Modal screen that only inflates the connected-users layout, leaving all its content to that
 * layout.
 */
package com.evnodex.monitor.activities;

import android.os.Bundle;

import com.evnodex.monitor.R;

public class UsersConnectedActivity extends ACModalActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ui_users_connected);
    }
}
