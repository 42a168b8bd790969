/*
 * Plays the recorded video from the intent's "media" extra and acts as the player control behind a
 * VideoControllerView, forwarding pause, seek, position and duration calls to the VideoView.
 * onCreateView finds the views. onResume builds the controller, anchors it to the video container,
 * sets the file URI and starts playback. A touch on the root view shows the controller while the
 * video is visible. When playback completes, stop() halts it and finishes the hosting activity.
 */
package com.evnodex.monitor.fragments;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.evnodex.monitor.R;
import com.evnodex.monitor.activities.views.VideoControllerView;
import com.evnodex.monitor.model.RecordedMedia;

/**
 * Plays a recorded video.
 */
public class RecordedVideoPlaybackFragment extends ACModalFragment implements
        VideoControllerView.MediaPlayerControl, View.OnTouchListener {

    VideoView       videoView;
    FrameLayout     videoViewContainer;

    VideoControllerView         controller;
    private RecordedMedia       currentMedia;

    @Override
    public int getPane() {
        return R.id.land_pane_left;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_recorded_video_playback, container, false);
        super.onCreateView(v);
        onCreate(savedInstanceState, v);

        v.setOnTouchListener(this);

        return v;
    }

    private void onCreate(Bundle savedInstanceState, View v) {

        currentMedia = (RecordedMedia) getIntent().getSerializableExtra("media");

        videoView = (VideoView) v.findViewById(R.id.ui_video_view);

        // In the landscape layout the video view is turned by 90 degrees.
        if (useLandscapeLayout()) {
            videoView.setRotation(90);
        }

        videoViewContainer = (FrameLayout) v.findViewById(R.id.ui_video_view_container);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new controller is built and anchored on every resume rather than kept from the last
        // one.
        controller = new VideoControllerView(getActivity());
        controller.setMediaPlayer(this);
        controller.setAnchorView(videoViewContainer);

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                stop();
            }
        });

        // The URI is set again on every resume, so the file is reloaded and playback starts over
        // after each resume.
        videoView.setVideoURI(Uri.fromFile(currentMedia.getVideo()));

        videoView.start();
    }


    /**
     * Also reached from the completion listener, so the end of the video closes the screen.
     */
    public void stop() {
        videoView.stopPlayback();
        getActivity().finish();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes the touch once the controller is shown; with no visible video
        // the touch is left to other handlers.
        if (videoView != null && videoView.getVisibility() == View.VISIBLE) {
            controller.show();
            return true;
        }
        return false;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return videoView.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    @Override
    public void pause() {
        videoView.pause();
    }

    @Override
    public void seekTo(int pos) {
        videoView.seekTo(pos);
    }

    @Override
    public void start() {
        videoView.start();
    }
}
