/*
 * Modal screen that inflates the edit media library layout through super.setContentView.
 */
package com.evnodex.monitor.activities;

import android.os.Bundle;

import com.evnodex.monitor.R;

public class EditMediaLibraryActivity extends ACModalActivity {

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.ui_edit_media_library);
    }

}
