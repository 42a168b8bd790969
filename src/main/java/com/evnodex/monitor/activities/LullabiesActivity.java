/*
 * Modal screen that inflates the lullabies layout through super.setContentView.
 */
package com.evnodex.monitor.activities;

import android.os.Bundle;

import com.evnodex.monitor.R;

public class LullabiesActivity extends ACModalActivity {

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.ui_lullabies);
    }

}
