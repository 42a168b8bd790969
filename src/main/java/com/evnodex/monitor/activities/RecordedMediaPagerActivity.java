/*
 * Modal screen that inflates the recorded media pager layout in onCreate.
 */
package com.evnodex.monitor.activities;

import android.os.Bundle;

import com.evnodex.monitor.R;

public class RecordedMediaPagerActivity extends ACModalActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_recorded_media_pager);
    }
}
