/*
 * Activity that inflates the confirmation message layout and overrides onClick from ACActivity
 * with an empty body.
 */
package com.evnodex.monitor.activities;

import android.os.Bundle;
import android.view.View;

import com.evnodex.monitor.R;

public class ConfirmationMessageActivity extends ACActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_confirmation_message);
    }

    @Override
    public void onClick(View v) {

    }
}
