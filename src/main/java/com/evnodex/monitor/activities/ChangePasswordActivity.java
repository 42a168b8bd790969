/*
 * Modal screen that inflates the change password layout and is declared as a click listener.
 */
package com.evnodex.monitor.activities;

import android.os.Bundle;
import android.view.View;

import com.evnodex.monitor.R;

public class ChangePasswordActivity extends ACModalActivity implements
        View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_change_password);
    }
}
