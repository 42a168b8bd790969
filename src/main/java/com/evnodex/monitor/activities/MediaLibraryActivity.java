/*
 * Menu screen for the media library; reinitView forwards to the library fragment in the left
 * landscape pane.
 */
package com.evnodex.monitor.activities;

import android.os.Bundle;

import com.evnodex.monitor.R;
import com.evnodex.monitor.fragments.MediaLibraryFragment;

public class MediaLibraryActivity extends ACMenuActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState, R.layout.ui_media_library);
    }

    @Override
    protected MediaLibraryFragment getFragment() {
        return (MediaLibraryFragment) super.getFragment(R.id.land_pane_left, MediaLibraryFragment.class);
    }

    @Override
    protected void reinitView() {
        // Has no null check, so the left pane must hold a MediaLibraryFragment when reinitView
        // runs.
        getFragment().reinitView();
    }

}
