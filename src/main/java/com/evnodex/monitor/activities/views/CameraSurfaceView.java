package com.evnodex.monitor.activities.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.evnodex.monitor.AppPreferences;
import com.evnodex.monitor.api.covia.jni.CameraConnect.CVBM_RESOLUTION;
import com.evnodex.monitor.fragments.CameraViewFragment;
import com.evnodex.monitor.model.Camera;
import com.evnodex.monitor.model.Resolution;
import com.evnodex.monitor.util.LoggingAndAnalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows the live video without OpenGL: each frame is converted to a Bitmap, which onDraw scales to
 * the view. Used when AppPreferences says OpenGL does not work.
 */
public class CameraSurfaceView extends View implements CameraSurfaceViewInterface {

    /**
     * The fragment showing the video. The surface views post it message 3 with their Camera once
     * the first frame is shown, which hides the loader.
     */
    public interface ACCameraFragment {
        void postUiMessage(int what, Object value);
    }

    private final VideoFrame mFrame;

    public CameraSurfaceView(ACCameraFragment container, Camera camera) {
        super(((Fragment) container).getActivity());
        mFrame = new VideoFrame(camera);
        setContainer(container);
    }

    @Override
    public void setContainer(ACCameraFragment container) {
        mFrame.setContainer(container);
    }

    /**
     * The view draws to its own size (setViewSize), so the display size is not needed.
     */
    @Override
    public void setDisplaySize(int width, int height) {
    }

    @Override
    public void setVideoSize(int width, int height) {
        mFrame.setSize(width, height);
    }

    @Override
    public void setViewSize(int width, int height) {
        setLayoutParams(new ViewGroup.LayoutParams(width, height));
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void drawFrame(ByteBuffer frame, long sendCount, int width, int height) {
        mFrame.update(frame, width, height);
        postInvalidate();
        mFrame.shown();
    }

    @Override
    public void changeResolution(int resolution) {
        mFrame.setResolution(resolution);
    }

    @Override
    public int getTestResult() {
        return AppPreferences.GL_TEST_RESULT_NOT_WORKING;
    }

    @Override
    public void getFrameBitmap(CameraViewFragment.MediaCaptureCallback cb) {
        mFrame.save(cb);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mFrame.draw(canvas, getWidth(), getHeight());
    }

    /**
     * The last frame, shared by both surface views: written on the SDK thread, drawn on the UI (or
     * OpenGL) thread and saved on the UI thread.
     */
    static class VideoFrame {

        private static final String TAG = "VideoFrame";

        Bitmap bitmap;
        boolean hasFrame;
        private byte[] yuv;
        private int[] pixels;
        private final Matrix matrix = new Matrix();
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Camera camera;
        private volatile ACCameraFragment container;
        private volatile boolean firstFrameShown;

        VideoFrame(Camera camera) {
            this.camera = camera;
        }

        void setContainer(ACCameraFragment container) {
            this.container = container;
            firstFrameShown = false;
        }

        /** Once per container, after a frame is shown: message 3 with the camera hides the loader. */
        void shown() {
            ACCameraFragment c = container;
            if (!firstFrameShown && c != null) {
                firstFrameShown = true;
                c.postUiMessage(3, camera);
            }
        }

        /** The native RESOLUTION_CHANGE_NOTIFY value, a CVBM_RESOLUTION ordinal; NUM maps to no size. */
        void setResolution(int resolution) {
            Resolution r = new Resolution(CVBM_RESOLUTION.values()[resolution]);
            if (r.width > 0) {
                setSize(r.width, r.height);
            }
        }

        /** May throw OutOfMemoryError; the caller retries at a lower resolution. */
        synchronized void setSize(int width, int height) {
            yuv = new byte[width * height * 3 / 2];
            pixels = new int[width * height];
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            hasFrame = false;
        }

        /** Converts an I420 frame (BT.601, video range) into the bitmap. */
        synchronized void update(ByteBuffer frame, int width, int height) {
            if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
                setSize(width, height);
            }
            frame.duplicate().get(yuv);
            int frameSize = width * height;
            int chromaSize = frameSize / 4;
            for (int y = 0; y < height; y++) {
                int chromaRow = frameSize + (y / 2) * (width / 2);
                for (int x = 0; x < width; x++) {
                    int c = 298 * ((yuv[y * width + x] & 0xff) - 16);
                    int u = (yuv[chromaRow + x / 2] & 0xff) - 128;
                    int v = (yuv[chromaRow + chromaSize + x / 2] & 0xff) - 128;
                    pixels[y * width + x] = 0xff000000
                            | clamp((c + 409 * v + 128) >> 8) << 16
                            | clamp((c - 100 * u - 208 * v + 128) >> 8) << 8
                            | clamp((c + 516 * u + 128) >> 8);
                }
            }
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            hasFrame = true;
        }

        private static int clamp(int value) {
            return value < 0 ? 0 : value > 255 ? 255 : value;
        }

        /**
         * A frame whose orientation differs from the view's is shown turned 90 degrees clockwise.
         */
        synchronized boolean isTurned(int viewWidth, int viewHeight) {
            return (viewWidth < viewHeight) != (bitmap.getWidth() < bitmap.getHeight());
        }

        synchronized void draw(Canvas canvas, int viewWidth, int viewHeight) {
            if (!hasFrame) {
                return;
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            matrix.reset();
            if (isTurned(viewWidth, viewHeight)) {
                matrix.postRotate(90);
                matrix.postTranslate(height, 0);
                matrix.postScale((float) viewWidth / height, (float) viewHeight / width);
            } else {
                matrix.postScale((float) viewWidth / width, (float) viewHeight / height);
            }
            canvas.drawBitmap(bitmap, matrix, paint);
        }

        void save(CameraViewFragment.MediaCaptureCallback cb) {
            Bitmap snapshot;
            synchronized (this) {
                if (!hasFrame) {
                    LoggingAndAnalytics.log(TAG, "No frame to save yet");
                    return;
                }
                snapshot = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            }
            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            path.mkdirs();
            File file = new File(path, "snapshot_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg");
            try {
                FileOutputStream out = new FileOutputStream(file);
                try {
                    snapshot.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                LoggingAndAnalytics.log(TAG, "Snapshot not saved: " + e);
                return;
            }
            cb.onMediaCaptureComplete(file);
        }
    }
}
