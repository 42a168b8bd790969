/*
 * Reuses the camera list screen with the edit layout by overriding its layout hook.
 */
package com.evnodex.monitor.activities;

import com.evnodex.monitor.R;

public class EditCamerasListActivity extends CamerasListActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.ui_edit_cameras_list);
    }
}
