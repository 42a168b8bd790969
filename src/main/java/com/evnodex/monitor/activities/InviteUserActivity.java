/*
 * Modal screen that inflates the user invite layout in onCreate.
 */
package com.evnodex.monitor.activities;

import android.os.Bundle;

import com.evnodex.monitor.R;

public class InviteUserActivity extends ACModalActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_user_invite);
    }
}
