package com.evnodex.monitor.activities.views;

import com.evnodex.monitor.fragments.CameraViewFragment;

import java.nio.ByteBuffer;

/**
 * A View that shows the live video of one camera. drawFrame is called on the SDK's callback
 * thread, all other methods on the UI thread, except getTestResult, which is polled from a
 * background thread.
 */
public interface CameraSurfaceViewInterface {

    void setContainer(CameraSurfaceView.ACCameraFragment container);

    void setDisplaySize(int width, int height);

    void setVideoSize(int width, int height);

    void setViewSize(int width, int height);

    void onResume();

    void onPause();

    /**
     * frame holds one decoded I420 picture: the Y plane (width x height bytes), then the U and the
     * V plane (width/2 x height/2 bytes each), from position 0.
     */
    void drawFrame(ByteBuffer frame, long sendCount, int width, int height);

    /**
     * resolution is a CVBM_RESOLUTION ordinal.
     */
    void changeResolution(int resolution);

    /**
     * One of the AppPreferences.GL_TEST_RESULT_* values.
     */
    int getTestResult();

    /**
     * Saves the last frame as a JPEG in the public Pictures folder and hands the file to cb.
     */
    void getFrameBitmap(CameraViewFragment.MediaCaptureCallback cb);
}
