/*
 * Activity that inflates the login layout and overrides onClick with an empty body.
 */
package com.evnodex.monitor.activities;

import android.os.Bundle;
import android.view.View;

import com.evnodex.monitor.R;

public class LoginActivity extends ACActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_login_angelcare);
    }

    @Override
    public void onClick(View view) {

    }
}
