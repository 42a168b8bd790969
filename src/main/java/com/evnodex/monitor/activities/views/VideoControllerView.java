/*
 * Lets the platform's stock media controller drive a player that implements only this class's
 * smaller MediaPlayerControl. setMediaPlayer wraps that player in the platform interface,
 * forwarding each call unchanged.
 */
package com.evnodex.monitor.activities.views;

import android.content.Context;
import android.widget.MediaController;

/**
 * The platform's play/pause, seek bar and time overlay, shown over the anchor view (setAnchorView)
 * for a few seconds on show(), driven through this class's MediaPlayerControl.
 */
public class VideoControllerView extends MediaController {

    /**
     * It has the same methods as the platform interface, except getAudioSessionId.
     */
    public interface MediaPlayerControl {
        void start();
        void pause();
        int getDuration();
        int getCurrentPosition();
        void seekTo(int pos);
        boolean isPlaying();
        int getBufferPercentage();
        boolean canPause();
        boolean canSeekBackward();
        boolean canSeekForward();
    }

    public VideoControllerView(Context context) {
        super(context);
    }

    public void setMediaPlayer(final MediaPlayerControl player) {
        // The anonymous adapter holds the final player and passes every call straight through to
        // it.
        setMediaPlayer(new MediaController.MediaPlayerControl() {
            @Override public void start() { player.start(); }
            @Override public void pause() { player.pause(); }
            @Override public int getDuration() { return player.getDuration(); }
            @Override public int getCurrentPosition() { return player.getCurrentPosition(); }
            @Override public void seekTo(int pos) { player.seekTo(pos); }
            @Override public boolean isPlaying() { return player.isPlaying(); }
            @Override public int getBufferPercentage() { return player.getBufferPercentage(); }
            @Override public boolean canPause() { return player.canPause(); }
            @Override public boolean canSeekBackward() { return player.canSeekBackward(); }
            @Override public boolean canSeekForward() { return player.canSeekForward(); }
            // The app interface has no audio session, so a fixed 0 is returned.
            @Override public int getAudioSessionId() { return 0; }
        });
    }
}
