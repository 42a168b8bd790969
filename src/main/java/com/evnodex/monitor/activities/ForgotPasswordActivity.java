/*
 * Activity that inflates the forgot password layout and overrides onClick with an empty body.
 */
package com.evnodex.monitor.activities;

import android.os.Bundle;
import android.view.View;

import com.evnodex.monitor.R;

public class ForgotPasswordActivity extends ACActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_forgot_password);
    }

    @Override
    public void onClick(View view) {

    }
}
