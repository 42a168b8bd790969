/*
 * Modal screen that inflates the purchase lullaby layout in onCreate.
 */
package com.evnodex.monitor.activities;

import android.os.Bundle;

import com.evnodex.monitor.R;

public class PurchaseLullabyActivity extends ACModalActivity {

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_purchase_lullaby);
    }
}
