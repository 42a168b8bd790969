/*
 * Activity that inflates the registration layout and overrides onClick with an empty body.
 */
package com.evnodex.monitor.activities;

import android.os.Bundle;
import android.view.View;

import com.evnodex.monitor.R;

public class RegisterActivity extends ACActivity implements
        View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_register_angelcare);
    }

    @Override
    public void onClick(View v) {

    }
}
