/*
 * Plays a camera's live video by drawing its latest frame as an OpenGL texture. One VideoFrame is
 * shared between the SDK callback thread, where drawFrame converts each picture into its bitmap,
 * and the GL thread, where FrameRenderer uploads that bitmap and draws it over the whole view. The
 * frame is turned when its orientation differs from the view's. A second thread runs the same
 * renderer once in its own off-screen context, and its outcome is kept for getTestResult.
 */
package com.evnodex.monitor.activities.views;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.view.ViewGroup;

import com.evnodex.monitor.AppPreferences;
import com.evnodex.monitor.fragments.CameraViewFragment;
import com.evnodex.monitor.model.Camera;
import com.evnodex.monitor.util.LoggingAndAnalytics;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Shows the live video with OpenGL ES 2.0: each frame is converted to a Bitmap and drawn as a
 * texture, whose sides (for example 1280x720) are not powers of two. On creation it tests on a
 * background thread whether such a texture really draws; getTestResult reports the outcome.
 */
public class CameraGLSurfaceView extends GLSurfaceView implements CameraSurfaceViewInterface {

    private static final String TAG = "CameraGLSurfaceView";

    private final CameraSurfaceView.VideoFrame mFrame;
    /**
     * Written by the test thread and read by whichever thread polls getTestResult, hence volatile;
     * it reads UNKNOWN until the test has finished.
     */
    private volatile int mTestResult = AppPreferences.GL_TEST_RESULT_UNKNOWN;

    public CameraGLSurfaceView(CameraSurfaceView.ACCameraFragment container, Camera camera, Context context) {
        super(context);
        mFrame = new CameraSurfaceView.VideoFrame(camera);
        setContainer(container);
        // GLSurfaceView needs the client version before setRenderer, which also starts its GL
        // thread.
        setEGLContextClientVersion(2);
        setRenderer(new FrameRenderer(mFrame));
        // Draws only when drawFrame calls requestRender, not continuously.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on its own thread with its own EGL context, so the view's GL thread and the
                // UI thread are never blocked by it.
                mTestResult = testNonPowerOfTwoTexture();
                LoggingAndAnalytics.log(TAG, "Non-power-of-two texture test: " + mTestResult);
            }
        }, "OpenGL test").start();
    }

    @Override
    public void setContainer(CameraSurfaceView.ACCameraFragment container) {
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
    public void drawFrame(ByteBuffer frame, long sendCount, int width, int height) {
        // The conversion finishes under the frame's lock before the render is requested, so the GL
        // thread uploads a complete bitmap.
        mFrame.update(frame, width, height);
        requestRender();
        // Runs once the render is queued, not once it is drawn; VideoFrame posts the loader
        // message only for the first frame per container.
        mFrame.shown();
    }

    @Override
    public void changeResolution(int resolution) {
        mFrame.setResolution(resolution);
    }

    @Override
    public int getTestResult() {
        return mTestResult;
    }

    @Override
    public void getFrameBitmap(CameraViewFragment.MediaCaptureCallback cb) {
        mFrame.save(cb);
    }

    /**
     * Draws a white 6x6 frame with the renderer into a 1x1 off-screen surface of an own OpenGL ES
     * 2.0 context and reads the pixel back. Where such textures do not work, it reads black; where
     * no OpenGL is present (for example on the JVM), nothing is drawn and it fails too.
     */
    private static int testNonPowerOfTwoTexture() {
        // Starts as NOT_WORKING so that every early return and any caught Throwable report
        // failure.
        int result = AppPreferences.GL_TEST_RESULT_NOT_WORKING;
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        EGLContext context = EGL14.EGL_NO_CONTEXT;
        EGLSurface surface = EGL14.EGL_NO_SURFACE;
        try {
            int[] version = new int[2];
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            // Requires a config that can render ES 2.0 into a pbuffer with 8-bit red, green and
            // blue; count[0] of 0 means none matched.
            if (!EGL14.eglInitialize(display, version, 0, version, 1)
                    || !EGL14.eglChooseConfig(display, new int[] {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8,
                            EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_NONE}, 0, configs, 0, 1, count, 0)
                    || count[0] == 0) {
                return result;
            }
            context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            // A 1x1 surface is enough because only one pixel is read back.
            surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                    new int[] {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
            if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
                // The finally block still runs on this return and releases what was created.
                return result;
            }
            // I420 white: Y 235, U and V 128
            ByteBuffer white = ByteBuffer.allocateDirect(6 * 6 * 3 / 2);
            // 6x6 I420 takes 54 bytes: indices 0-35 are the Y plane, and 36-53 hold the U and V
            // planes of 9 bytes each.
            for (int i = 0; i < white.capacity(); i++) {
                white.put(i, (byte) (i < 36 ? 235 : 128));
            }
            // Its container stays null and shown is never called, so no message is posted.
            CameraSurfaceView.VideoFrame frame = new CameraSurfaceView.VideoFrame(null);   // never shown: no camera
            frame.update(white, 6, 6);
            FrameRenderer renderer = new FrameRenderer(frame);
            // The callbacks use only the static GLES20 calls on the current context, so null GL10
            // and config arguments are never touched.
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, 1, 1);
            // With a 1x1 view and a 6x6 frame neither is portrait, so isTurned gives false and the
            // straight coordinates are used.
            renderer.onDrawFrame(null);
            ByteBuffer pixel = ByteBuffer.allocateDirect(4);
            GLES20.glReadPixels(0, 0, 1, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixel);
            // Y 235 gives c = 298 * 219 = 65262, and red = (65262 + 128) >> 8 = 255, so a drawn
            // frame passes the > 200 check, while an undrawn texture leaves the black from
            // glClear.
            if (GLES20.glGetError() == GLES20.GL_NO_ERROR && (pixel.get(0) & 0xff) > 200) {
                result = AppPreferences.GL_TEST_RESULT_WORKING;
            }
        } catch (Throwable t) {
            // Catching Throwable also covers errors from missing native GL code, so the test
            // thread never dies with an uncaught error.
            LoggingAndAnalytics.log(TAG, "OpenGL test failed: " + t);
        } finally {
            // The context and surface are unbound before they are destroyed, also after an early
            // return.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (surface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(display, surface);
            }
            if (context != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(display, context);
            }
        }
        return result;
    }

    /**
     * Draws the last frame as a texture over the whole view, turned like CameraSurfaceView does.
     */
    static class FrameRenderer implements GLSurfaceView.Renderer {

        private static final String VERTEX_SHADER =
                "attribute vec2 aPosition; attribute vec2 aTexCoord; varying vec2 vTexCoord;"
                + "void main() { gl_Position = vec4(aPosition, 0.0, 1.0); vTexCoord = aTexCoord; }";
        private static final String FRAGMENT_SHADER =
                "precision mediump float; uniform sampler2D uTexture; varying vec2 vTexCoord;"
                + "void main() { gl_FragColor = texture2D(uTexture, vTexCoord); }";
        // Triangle strip: bottom left, bottom right, top left, top right
        private static final FloatBuffer POSITIONS = floats(-1, -1, 1, -1, -1, 1, 1, 1);
        // Texture coordinates at those corners (t = 0 is the frame's top row), straight and turned
        private static final FloatBuffer TEX_STRAIGHT = floats(0, 1, 1, 1, 0, 0, 1, 0);
        /**
         * Traced with t = 0 at the top: the frame's top left lands at the view's top right and its
         * top right at the view's bottom right, a quarter turn clockwise.
         */
        private static final FloatBuffer TEX_TURNED = floats(1, 1, 1, 0, 0, 1, 0, 0);

        private final CameraSurfaceView.VideoFrame mFrame;
        private int mProgram;
        /**
         * Both handles are created in onSurfaceCreated and belong to the current context, so they
         * are recreated whenever the context is.
         */
        private int mTexture;
        private int mWidth;
        /**
         * The surface size, which isTurned compares with the frame's orientation.
         */
        private int mHeight;

        FrameRenderer(CameraSurfaceView.VideoFrame frame) {
            mFrame = frame;
        }

        private static FloatBuffer floats(float... values) {
            // Four bytes per float, in a direct buffer in native order as glVertexAttribPointer
            // needs; position 0 makes GL read from the first value.
            FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            buffer.put(values).position(0);
            return buffer;
        }

        private static int shader(int type, String source) {
            int shader = GLES20.glCreateShader(type);
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            return shader;
        }

        @Override
        public void onSurfaceCreated(GL10 gl, javax.microedition.khronos.egl.EGLConfig config) {
            mProgram = GLES20.glCreateProgram();
            GLES20.glAttachShader(mProgram, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
            GLES20.glAttachShader(mProgram, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
            // Link and compile status are not read; the program handle is used as is in
            // onDrawFrame.
            GLES20.glLinkProgram(mProgram);
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            mTexture = textures[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture);
            // OpenGL ES 2.0 draws textures whose sides are not powers of two only without mipmaps
            // and with clamped edges
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            GLES20.glViewport(0, 0, width, height);
            mWidth = width;
            mHeight = height;
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // Clearing first leaves the view black when no frame exists yet; the texture test
            // relies on this.
            GLES20.glClearColor(0, 0, 0, 1);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            boolean turned;
            // VideoFrame's synchronized methods lock this same object, so setSize or update cannot
            // swap or rewrite the bitmap during the upload.
            synchronized (mFrame) {
                if (!mFrame.hasFrame) {
                    return;
                }
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture);
                // The whole bitmap is uploaded again on every draw, at level 0 only.
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mFrame.bitmap, 0);
                turned = mFrame.isTurned(mWidth, mHeight);
            }
            GLES20.glUseProgram(mProgram);
            int position = GLES20.glGetAttribLocation(mProgram, "aPosition");
            int texCoord = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
            GLES20.glEnableVertexAttribArray(position);
            GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, POSITIONS);
            GLES20.glEnableVertexAttribArray(texCoord);
            GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, turned ? TEX_TURNED : TEX_STRAIGHT);
            // Four strip vertices make two triangles covering clip space from -1 to 1, so the
            // frame fills the viewport.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }
    }
}
