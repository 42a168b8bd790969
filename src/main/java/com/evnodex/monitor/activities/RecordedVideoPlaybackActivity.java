package com.evnodex.monitor.activities;

import android.os.Bundle;

import com.evnodex.monitor.R;

/**
 * Modal screen that plays the recorded video passed as the "media" extra.
 */
public class RecordedVideoPlaybackActivity extends ACModalActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_recorded_video_playback);
    }
}
