/*
 * Shows a live camera stream and the controls around it: a shared camera is chosen, a video
 * surface is built for it, and audio and video are started through that camera's manager, with
 * snapshot, video recording and talkback driven by the footer buttons. Manager callbacks and
 * camera change events report state as numbered messages to UIHandler, which updates this view and
 * the host activity on the UI thread. The selected camera, the resume flags and the photo or video
 * mode are static, so they outlive any single instance and its view. onAttach must run first so
 * the activity listener exists; onCreateView builds the view and handler; onResume registers
 * request notifications and then resumes or starts the camera; onPause and onDestroyView release
 * the receiver, the surface and the handler. A one-second timer fades the header and footer out
 * once the screen has gone untouched for more than five seconds.
 */
package com.evnodex.monitor.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evnodex.monitor.AppPreferences;
import com.evnodex.monitor.R;
import com.evnodex.monitor.activities.CamerasListActivity;
import com.evnodex.monitor.activities.SignUpActivity;
import com.evnodex.monitor.activities.views.CameraGLSurfaceView;
import com.evnodex.monitor.activities.views.CameraSurfaceView;
import com.evnodex.monitor.activities.views.CameraSurfaceViewInterface;
import com.evnodex.monitor.api.ACJsonHttpResponseHandler;
import com.evnodex.monitor.api.Api;
import com.evnodex.monitor.api.ApiListener;
import com.evnodex.monitor.api.covia.CameraManager;
import com.evnodex.monitor.api.covia.CameraManager.CoviaApiRequest;
import com.evnodex.monitor.api.covia.CameraManager.PersistentCodeBlock;
import com.evnodex.monitor.api.covia.CameraManager.SingleCodeBlock;
import com.evnodex.monitor.api.covia.CameraManagerImpl;
import com.evnodex.monitor.api.covia.jni.CameraConnect.CVBM_CHANGE_EVENT;
import com.evnodex.monitor.api.covia.jni.CameraConnect.CVBM_LIVE_TYPE;
import com.evnodex.monitor.api.covia.jni.CameraConnect.CVBM_RESOLUTION;
import com.evnodex.monitor.api.covia.jni.OnCameraChangeListener;
import com.evnodex.monitor.model.Camera;
import com.evnodex.monitor.model.Camera.ConnectionMode;
import com.evnodex.monitor.model.Camera.Ownership;
import com.evnodex.monitor.model.Resolution;
import com.evnodex.monitor.util.ACAsyncTask;
import com.evnodex.monitor.util.LoggingAndAnalytics;
import com.evnodex.monitor.util.LoggingAndAnalytics.ANALYTICS_ACTION;
import com.evnodex.monitor.util.LoggingAndAnalytics.ANALYTICS_CATEGORY;
import com.evnodex.monitor.util.NetworkUtils;
import com.slidingmenu.lib.SlidingMenu;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as the container the surface view and camera manager call back into, as the click listener
 * for its own buttons, as the camera change listener and as the media scanner client. The host
 * activity must implement CameraViewActivityListener, or onAttach throws.
 */
public class CameraViewFragment extends ACFragment implements CameraSurfaceView.ACCameraFragment, View.OnClickListener, OnCameraChangeListener, MediaScannerConnection.MediaScannerConnectionClient {

    /**
     * Audio meter scale used by setAudioLevel: levels above 500 give one bar per 625 units, and
     * 13000 or more fills all 20 bars. The numbers line up, since (13000 - 500) / 625 = 20
     * exactly.
     */
    private static final int AUDIO_LEVELS_PER_BAR   = 625;
    private static final int MAX_AUDIO_LEVEL        = 13000;
    private static final int MIN_AUDIO_LEVEL        = 500;
    private static final int NUM_AUDIO_BARS         = 20;

    /**
     * States of toggleToolbars; while a fade is SHOWING or HIDING any new request is ignored until
     * onAnimationEnd sets IDLE again.
     */
    private static final int TOOLBARS_ANIM_IDLE     = 0;
    private static final int TOOLBARS_ANIM_SHOWING  = 1;
    private static final int TOOLBARS_ANIM_HIDING   = 2;

    /**
     * Static so every instance and the static helpers isApMode and sharedCamera see the same
     * camera; getCameraManager returns null while it is null.
     */
    private static Camera mCamera = null;
    /**
     * Set by onResumeCamera so a second resume call does nothing; onPauseCamera, showOnBattery and
     * setSharedCamera clear it so the next resume acts again.
     */
    private static boolean cameraWasResumed = false;
    /**
     * True selects video recording and false photo snapshots for the capture button; being static,
     * the mode carries over into new instances.
     */
    private static boolean recordingMode = false;

    /**
     * Half the display height in pixels, set in setUiContents; a full audio meter reaches this
     * height.
     */
    public static int audioBarsMaxHeight;
    /**
     * Saved by onPauseCamera and showOnBattery, read by onResumeCamera to decide which streams to
     * restart and at what volume; onActivityResult clears both flags after starting a chosen
     * camera.
     */
    public static boolean restartVideoOnResume = false;
    public static boolean restartAudioOnResume = false;
    public static int audioVolumeOnResume = 0;

    /**
     * Null whenever no stream is shown; createSurfaceView fills it and removeSurfaceView clears
     * it, and takeSnapshot and the OpenGL wait loop both check for null.
     */
    protected CameraSurfaceViewInterface cameraSurfaceView;
    /**
     * Time of the last user touch; null turns auto-hide off in showHideToolbars, which is how the
     * no-connection, battery and paused views keep the toolbars visible.
     */
    protected Date mLastTouchTime = null;
    /**
     * Last paused state the fragment acted on; the GET_CAMERA_MODE handlers compare it with the
     * manager so each change posts one message rather than one per response.
     */
    protected boolean isPaused = false;
    /**
     * Same role as isPaused for the battery state, driving messages 10 and 11.
     */
    protected boolean isOnBattery = false;

    private CameraViewActivityListener mActivityListener;
    private MediaScannerConnection conn;
    private View mAudioView;
    private ViewGroup mVideoView;
    private ImageView mBtnMicrophone;
    private ImageView mBtnCameraOrVideo;
    private ImageView mBtnRecord;
    private View mBtnSettings;
    /**
     * Null before onCreateView and after onDestroyView; every poster checks it, so events in those
     * windows are dropped.
     */
    private Handler mUiHandler;
    /**
     * Frame captured when recording starts, handed to the manager's stopRecording together with
     * the recording length.
     */
    private File mVideoSnapshot;
    /**
     * The first onResume chooses between starting a camera and showing the list; later resumes
     * only refresh the settings view.
     */
    private boolean firstLaunch = true;
    /**
     * -1 means not yet known and leads continueStartCamera to wait for the surface's test result;
     * 0 selects the plain CameraSurfaceView; the log treats 1 as a pass.
     */
    private int openGLTestResult = -1;
    /**
     * Seconds since the epoch, subtracted in stopRecording to get the recording length.
     */
    private long recordingStartTime;
    /**
     * Zero while no talkback runs; any other value keeps the toolbars visible in showHideToolbars.
     */
    private long talkbackStartTime = 0;

    private Handler mTimerHandler = new Handler();
    /**
     * Re-posts itself every second until removed in onStop, showNoConnection, showOnBattery or
     * showPaused; UIHandler message 3 starts it.
     */
    private Runnable mToolbarsTimerTask = new Runnable() {
        @Override
        public void run() {
            showHideToolbars();

            final int SECOND_ms = 1000;
            mTimerHandler.postDelayed(mToolbarsTimerTask, SECOND_ms); //Note: length of seconds in ms
        }
    };
    private int toggleToolbarsAnimation = TOOLBARS_ANIM_IDLE;
    /**
     * Registered in onResume and unregistered in onPause; pauses the streams when the app loses
     * focus and restores them when it regains it, but only while a camera is selected.
     */
    private BroadcastReceiver screenStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getExtras() is used without a null check, so a broadcast on this action must carry
            // the focus extra.
            boolean hasFocus = intent.getExtras().getBoolean("com.evnodex.monitor.EXTRA_KEY_HAS_FOCUS");
            LoggingAndAnalytics.log(TAG, "App state changed: " + (hasFocus ? "willEnterForeground": "didEnterBackground"));

            if (sharedCamera() != null) {
                if (!hasFocus) {
                    onPauseCamera();
                }
                else if (hasFocus) {
                    onResumeCamera();
                }
            }
        }
    };

    /**
     * Static with a weak reference so queued messages do not keep a destroyed fragment alive; each
     * code maps to one UI update on the handler's thread.
     */
    private static class UIHandler extends Handler {

        private WeakReference<CameraViewFragment> mFragment;

        public UIHandler(CameraViewFragment fragment) {
            mFragment = new WeakReference<CameraViewFragment>(fragment);
        }

        @Override public void handleMessage(Message msg) {
            boolean clearCamera;

            // The weak reference lets the fragment be collected while messages are still queued.
            // The handler is also dropped in onDestroyView. A message still queued for a collected
            // fragment is dropped.
            CameraViewFragment fragment = mFragment.get();
            if (fragment == null) {
                return;
            }
            // The activity is read before logging but checked after, so a message arriving while
            // detached is logged and then ignored.
            CameraViewActivityListener activity = fragment.getACActivity();

            // audio level messages are too frequent to log
            if (msg.what != 5) {
                LoggingAndAnalytics.log(fragment.TAG, "Received message " + msg.what + " for fragment " + fragment);
            }

            if (activity == null) {
                return;
            }

            // Cases 1 and 3 break out of the switch and fall to the loader hide after it; every
            // other case returns, leaving the loader as it is.
            switch (msg.what) {
                case 1:
                    break;

                case 3:

                    // Counts as a fresh touch, starts the one-second toolbar timer and dims the
                    // header and footer controls to 80 percent.
                    fragment.mLastTouchTime = new Date();
                    fragment.mToolbarsTimerTask.run();
                    fragment.setHeaderFooterAlpha(0.8f);

                    break;

                case 4:
                    activity.updateSettingsView();
                    return;

                case 5:
                    fragment.setAudioLevel( msg.arg1 );
                    return;

                case 6:
                    activity.updateSettingsViewForLullaby();
                    return;

                case 7:
                    activity.updateSettingsViewForLullaby();
                    return;

                // Updates the settings, then disconnects; the camera is cleared only when arg1
                // equals the given constant, otherwise it stays selected.
                case 8:

                    activity.updateSettingsView();
                    clearCamera = msg.arg1 == 182763;
                    activity.disconnect(clearCamera);

                    return;

                // Passes the new resolution to the surface; stopRecording(false) ends the file
                // without a loading dialog before a new recording starts.
                case 9:

                    if(fragment.cameraSurfaceView != null) {
                        fragment.cameraSurfaceView.changeResolution(msg.arg1);
                    }

                    // User changed resolution; need to save the video if they're recording
                    if(CameraViewFragment.sharedCamera() != null && fragment.getCameraManager().isRecording()) {
                        fragment.stopRecording(false);
                        fragment.startRecording();
                    }

                    return;

                // Switches to the battery view and asks the manager for ON_BATTERY live type at
                // volume 0; showOnBattery saves which streams were playing first.
                case 10:

                    activity.updateSettingsView();
                    fragment.showOnBattery();
                    fragment.getCameraManager().setupForLiveView(fragment, CVBM_LIVE_TYPE.ON_BATTERY, 0);

                    return;

                // onResumeCamera restarts streams from the flags showOnBattery saved and cleared
                // cameraWasResumed for.
                case 11:

                    LoggingAndAnalytics.log(fragment.TAG, "Camera is not on battery anymore. Restarting audio/video feed.");
                    fragment.onResumeCamera();

                    return;

                case 12:

                    // Disconnects while keeping the camera selected, then shows the paused view.
                    activity.disconnect(false);
                    fragment.showPaused();

                    return;

                case 13:

                    // Starts both streams at volume 100 after the camera left its paused state.
                    fragment.startCamera();

                    return;

                case 14:

                    // arg1 carries the volume for the activity's slider.
                    activity.updateVolumeSlider(msg.arg1);

                    return;

                case 15:

                    activity.updateSettingsViewForMotionSensor();

                    return;

                default:
                    return;
            }

            // Reached only by codes 1 and 3; getView() is not checked here.
            fragment.getView().findViewById(R.id.ui_loader).setVisibility(View.GONE);
        }
    }

    /**
     * Drives pulseRecordButton: ON and OFF swap the record icon on a timer, STOP ends the loop on
     * its next tick.
     */
    private enum Pulse {
        STOP,
        ON,
        OFF
    }
    private Pulse pulseState = Pulse.STOP;

    public static Camera sharedCamera() {
        return mCamera;
    }

    /**
     * Passing null clears the selection; the connection mode carries over only when the new camera
     * has the same id as the current one.
     */
    public static void setSharedCamera(Camera camera) {
        // keep the connection mode when the same camera is set again
        if(mCamera != null && camera != null && mCamera.getId().equals(camera.getId())) {
            camera.setConnectionMode(mCamera.getConnectionMode());
        }

        mCamera = camera;
        // Cleared so the next onResumeCamera for this camera restarts its streams.
        cameraWasResumed = false;

        AppPreferences.updateCamera(camera);
    }

    /**
     * Stops recording and talkback, records which streams were playing and the volume, then takes
     * the surface down and disables video; the audio meter is hidden so a later audio-only resume
     * shows it again. Callers check sharedCamera first, because getCameraManager returns null
     * without a camera.
     */
    public void onPauseCamera() {
        if(getCameraManager().isRecording()) {
            stopRecording(false);
        }
        if(getCameraManager().isTalking()) {
            stopTalking();
        }

        restartVideoOnResume = getCameraManager().isPlayingVideo();
        restartAudioOnResume = getCameraManager().isPlaying();
        audioVolumeOnResume = getCameraManager().getAudioVolume();

        removeSurfaceView();
        if (getCameraManager().isPlayingVideo()) {
            getCameraManager().disableVideo();
        }
        if (getView() != null && getView().findViewById(R.id.audioView) != null) {
            getView().findViewById(R.id.audioView).setVisibility(View.GONE);
        }

        cameraWasResumed = false;
    }
    /**
     * Acts once per pause: does nothing when neither stream was playing before. For example, with
     * audio playing and video off, it resets the manager, shows the audio view and starts
     * AUDIO_ONLY at the saved volume.
     */
    private void onResumeCamera() {

        //protects against two calls to this method on resume
        if(!cameraWasResumed) {
            cameraWasResumed = true;

            if (restartVideoOnResume || restartAudioOnResume) {
                getCameraManager().resetNew();

                CVBM_LIVE_TYPE liveMode = CVBM_LIVE_TYPE.BOTH;

                if(!restartVideoOnResume) {
                    getView().findViewById(R.id.audioView).setVisibility(View.VISIBLE);
                    liveMode = CVBM_LIVE_TYPE.AUDIO_ONLY;
                }

                startCamera(liveMode, audioVolumeOnResume);
            }
        }
    }

    /**
     * An Integer value is sent as arg1; any other value, null included, sends an empty message
     * with just the code. Nothing is sent once the handler is gone.
     */
    @Override
    public void postUiMessage(int what, Object value) {
        if (mUiHandler != null) {
            if( value instanceof Integer ) {
                mUiHandler.obtainMessage(what, ((Integer) value).intValue(), 0).sendToTarget();
            }
            else {
                mUiHandler.sendEmptyMessage(what);
            }
        }
    }

    @Override
    protected CameraViewActivityListener getACActivity() {
        return mActivityListener;
    }

    @Override
    public int getPane() {
        return R.id.land_pane_center;
    }

    /*---- Lifecycle ----*/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The handler is created after updateUI, so messages posted during setup are dropped;
        // onResume calls updateUI again.
        View v = inflater.inflate(R.layout.fragment_camera_view, container, false);
        super.onCreateView(v);

        onCreate(savedInstanceState, v);

        updateUI();

        mUiHandler = new UIHandler(this);

        return v;
    }

    /**
     * Fails fast when the host activity does not implement the listener; getACActivity returns
     * this reference everywhere else.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mActivityListener = (CameraViewActivityListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement CameraViewActivityListener");
        }
    }

    /**
     * Landscape shows the left separator; the settings button is optional in the layout, hence the
     * null check.
     */
    private void onCreate(Bundle savedInstanceState, View v) {

        if(useLandscapeLayout()) {
            v.findViewById(R.id.vertical_separator_left).setVisibility(View.VISIBLE);
        }

        mBtnSettings = v.findViewById(R.id.ui_header_right_btn);
        if(mBtnSettings != null) {
            mBtnSettings.setOnClickListener(this);
        }
    }

    /**
     * Returns early without a view or video container. With the access point extra, the access
     * point camera id becomes the shared camera unless it already is, and its mode is set to ap.
     * In ap mode landscape shows the access point holder and portrait puts the sliding menu on the
     * right; otherwise a camera in the intent replaces the shared camera and the menu close
     * callback is added.
     */
    public void updateUI() {
        if (getView() == null) {
            LoggingAndAnalytics.log(TAG, "DBG updateUI() called and getView() == null");
            return;
        }
        if (getView().findViewById(R.id.videoView) == null) {
            LoggingAndAnalytics.log(TAG, "DBG updateUI() called but can't find R.id.videoView in view: " + getView());
            return;
        }

        /* Access Point Mode */
        if (hasExtra(EXTRA_AP_MODE)) {
            // Null means no access point camera is known, and the shared camera is then left as it
            // was.
            final String cameraId = CameraManager.getApCameraId();

            if (cameraId != null) {
                //current camera should override ap camera
                if (sharedCamera() == null || !cameraId.equals(sharedCamera().getId())) {
                    setSharedCamera(new Camera(cameraId));
                }
                sharedCamera().setConnectionMode(ConnectionMode.ap);
            }
        }

        setUiContents();

        if (isApMode()) {
            if (useLandscapeLayout()) {
                if (getActivity().findViewById(R.id.ui_menu_access_point_mode_holder) != null) {
                    getActivity().findViewById(R.id.ui_menu_access_point_mode_holder).setVisibility(View.VISIBLE);
                }
                if (getActivity().findViewById(R.id.vertical_separator_left) != null) {
                    getActivity().findViewById(R.id.vertical_separator_left).setVisibility(View.GONE);
                }
            } else {
                getACActivity().getSlidingMenu().setMode(SlidingMenu.RIGHT);
            }
        }
        else {
            if (hasExtra(EXTRA_CAMERA) && getIntent().getSerializableExtra(EXTRA_CAMERA) != null) {
                setSharedCamera((Camera) getIntent().getSerializableExtra(EXTRA_CAMERA));
                addSettingsMenuCallback();
            } else{
                addSettingsMenuCallback();
            }
        }
    }

    /**
     * Run on the first onResume only. Access point mode with a known camera, or a camera passed in
     * the intent, starts streaming; a previously selected camera without either shows the
     * no-connection view; with nothing selected the user is sent to the cameras list.
     */
    private void startCameraOrGoToCamerasList() {

        if (isApMode()) {
            final String cameraId = CameraManager.getApCameraId();
            if (cameraId != null) {
                startCamera();
            } else {
                showNoConnection();
            }
        }
        else if (hasExtra(EXTRA_CAMERA) && getIntent().getSerializableExtra(EXTRA_CAMERA) != null) {
            startCamera();
        }
        else {
            CameraManager.hideConnectedNotification(getActivity());
            if (sharedCamera() != null) {                        // scenario: user previously selected a camera, then starts/resumes application
                showNoConnection();
            }
            else {

                showNoCameraSelected();
                // With no stored cameras, landscape shows the list and opens the setup dialog on
                // top, while portrait only opens the list; with cameras stored, only portrait
                // opens the list.
                if (AppPreferences.getCameras().size() == 0) {
                    if (useLandscapeLayout()) {
                        //this makes the right side of the screen populate
                        showCamerasList(true);
                        showFragmentAsDialog(new CameraSetupFragment());
                    }
                    else {
                        showCamerasList(true);
                    }
                }
                else if (!useLandscapeLayout()) {
                    showCamerasList( true );
                }
            }
        }
    }

    /**
     * The starting flag is cleared so the chosen camera starts at once. The restart flags are
     * cleared so a following onResumeCamera does not start it a second time.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the cameras list request is handled here; a result without data or without a camera
        // extra leaves the current camera unchanged.
        switch (requestCode) {
            case REQ_CODE_BACK_FROM_CAMERAS_LIST:
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    if(bundle != null && bundle.containsKey(EXTRA_CAMERA)) {
                        Camera camera = (Camera) bundle.getSerializable(EXTRA_CAMERA);
                        setSharedCamera(camera);
                        getCameraManager().isStarting(false);

                        startCamera();

                        restartVideoOnResume = false;
                        restartAudioOnResume = false;
                    }
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Landscape shows the list as a fragment in a pane; portrait starts CamerasListActivity for a
     * result that comes back through onActivityResult. The current camera id goes along as the
     * selected object.
     */
    public void showCamerasList(boolean animate) {
        if (useLandscapeLayout()) {
            if(sharedCamera() != null) {
                showFragmentWithExtra(new CamerasListFragment(), EXTRA_SELECTED_OBJECT, sharedCamera().getId());
            }
            else {
                showFragment(new CamerasListFragment());
            }
        } else {
            if(sharedCamera() != null) {
                startActivityForResultWithExtra(CamerasListActivity.class, REQ_CODE_BACK_FROM_CAMERAS_LIST, EXTRA_SELECTED_OBJECT, sharedCamera().getId());
            }
            else {
                startActivityForResult(CamerasListActivity.class, REQ_CODE_BACK_FROM_CAMERAS_LIST);
            }
            if (animate)
                getActivity().overridePendingTransition(R.anim.pull_up_from_bottom, R.anim.nothing);
        }
    }

    /**
     * Shows the no-camera empty view, lets the screen sleep and hides the footer; the settings
     * panel switches to its own empty view once it exists.
     */
    private void showNoCameraSelected() {

        // Activity or View may already have been destroyed
        if (getActivity() == null || getView() == null) {
            return;
        }

        setupHeader(getView(), getString(R.string.no_camera_selected));
        allowScreenSleep();

        prepareEmptyView(null);
        showNoCameraView();

        getView().findViewById(R.id.bottomMenuView).setVisibility(View.GONE);
        // The settings fragment may not have a view yet, so the switch is deferred until it does
        // or the wait gives up.
        executeWhenSettingsViewExists(new Runnable() {
            @Override
            public void run() {
                getACActivity().showSettingsEmptyView(R.id.ui_settings_no_camera_holder);
            }
        });
    }
    /**
     * Unlike showNoCameraSelected this keeps the camera's name in the header, and it clears the
     * touch time and stops the timer so the toolbars stay fully opaque.
     */
    public void showNoConnection() {

        allowScreenSleep();

        if (getView() == null) {
            LoggingAndAnalytics.log(TAG, "DBG showNoConnection() called with getView() == null");
            return;
        }

        if (sharedCamera() != null) {
            setupHeader(getView(), sharedCamera().getName());
        }

        prepareEmptyView(null);
        showDisconnectedView();

        mLastTouchTime = null;
        mTimerHandler.removeCallbacks(mToolbarsTimerTask);
        setHeaderFooterAlpha(1);

        getView().findViewById(R.id.bottomMenuView).setVisibility(View.GONE);
        executeWhenSettingsViewExists(new Runnable() {
            @Override
            public void run() {
                getACActivity().showSettingsEmptyView(R.id.ui_settings_no_connection_holder);
            }
        });
    }
    /**
     * Saves the playing state like onPauseCamera and clears cameraWasResumed, so message 11's call
     * to onResumeCamera restarts the same streams. getView() must be non-null here.
     */
    private void showOnBattery() {

        restartVideoOnResume = getCameraManager().isPlayingVideo();
        restartAudioOnResume = getCameraManager().isPlaying();
        audioVolumeOnResume = getCameraManager().getAudioVolume();
        cameraWasResumed = false;

        allowScreenSleep();

        if (sharedCamera() != null) {
            setupHeader(getView(), sharedCamera().getName());
        }

        getView().findViewById(R.id.ui_loader).setVisibility(View.GONE);

        removeSurfaceView();
        prepareEmptyView(null);
        showOnBatteryView();

        mLastTouchTime = null;
        mTimerHandler.removeCallbacks(mToolbarsTimerTask);
        setHeaderFooterAlpha(1);

        getView().findViewById(R.id.bottomMenuView).setVisibility(View.GONE);
    }
    /**
     * Requires a shared camera, which it dereferences. Only the owner gets a resume button; its
     * click reaches unpauseCamera because isPaused is set.
     */
    private void showPaused() {

        allowScreenSleep();
        prepareEmptyView(null);
        showPausedView();

        if (sharedCamera().getOwnership() == Ownership.owner) {
            emptyViewUtils.showRefreshButton(R.drawable.btn_resume);
        }

        mLastTouchTime = null;
        mTimerHandler.removeCallbacks(mToolbarsTimerTask);
        setHeaderFooterAlpha(1);

        getView().findViewById(R.id.bottomMenuView).setVisibility(View.GONE);
        executeWhenSettingsViewExists(new Runnable() {
            @Override
            public void run() {
                getACActivity().showSettingsEmptyView(R.id.ui_settings_camera_paused_holder);
            }
        });
        dismissAllDialogs();
    }
    @Override
    public void onResume() {
        super.onResume();

        updateUI();

        // firstLaunch is cleared only after the choice, so an exception inside it would make the
        // next resume try again.
        if(firstLaunch) {
            startCameraOrGoToCamerasList();
            firstLaunch = false;
        }
        else {
            getACActivity().updateSettingsView();
            getACActivity().restoreScrollPosition();
        }

        // In access point mode, a reachable main API means the phone has normal internet: the
        // camera is disconnected and cleared, and sign up starts as a new task.
        if (!isApMode()) {
            getACActivity().checkForInternet();
        }
        else {
            // Check for whether the main API is accessible; if so leave access point mode
            // and go to sign up
            NetworkUtils.isApiAccessible(getActivity(), new ApiListener() {

                @Override
                public void onSuccess(Object response) {
                    disconnect(true);
                    startNewTask( SignUpActivity.class);
                }

                @Override
                public void onFailure(Throwable error) {
                    // Do nothing; the API is not accessible
                }
            });
        }

        // Paired with the unregister in onPause.
        getACActivity().registerReceiver(screenStatusReceiver, new IntentFilter("com.evnodex.monitor.FOCUS_CHANGED_ACTION"));
        // Persistent, so every live mode response is checked; a change into paused posts message
        // 12 and closes open dialogs.
        registerNotification(CoviaApiRequest.SET_LIVE_MODE, new PersistentCodeBlock() {
            @Override public void onSuccess(CoviaApiRequest request, CameraManagerImpl manager) {
                if (manager.isPaused() && !isPaused) {
                    LoggingAndAnalytics.log(TAG, "Camera is paused.");
                    isPaused = true;
                    if (mUiHandler != null) {
                        mUiHandler.sendEmptyMessage(12);
                        dismissAllDialogs();
                    }
                }
            }
        });
        // The else-if chain acts on at most one change per response, and pause wins over battery.
        // For example, a camera that is both paused and on battery first posts 12, and the battery
        // change posts 10 only on a later response.
        registerNotification(CoviaApiRequest.GET_CAMERA_MODE, new PersistentCodeBlock() {
            @Override public void onSuccess(CoviaApiRequest request, CameraManagerImpl manager) {
                LoggingAndAnalytics.log(TAG, "GET_CAMERA_MODE onSuccess");
                if (manager.isPaused() && !isPaused) {
                    LoggingAndAnalytics.log(TAG, "Camera is paused.");
                    isPaused = true;
                    if (mUiHandler != null) {
                        mUiHandler.sendEmptyMessage(12);
                    }
                }
                else if (!manager.isPaused() && isPaused) {
                    LoggingAndAnalytics.log(TAG, "Camera has resumed.");
                    isPaused = false;
                    if (mUiHandler != null) {
                        mUiHandler.sendEmptyMessage(13);
                    }
                }
                else if (manager.isOnBattery() && !isOnBattery) {
                    LoggingAndAnalytics.log(TAG, "Camera is on battery.");
                    isOnBattery = true;
                    if (mUiHandler != null) {
                        mUiHandler.sendEmptyMessage(10);
                    }
                }
                else if (!manager.isOnBattery() && isOnBattery) {
                    LoggingAndAnalytics.log(TAG, "Camera is not on battery anymore. Restarting audio feed.");
                    isOnBattery = false;
                    if (mUiHandler != null) {
                        mUiHandler.sendEmptyMessage(11);
                    }
                }
            }

            @Override public void onFailure(CoviaApiRequest request, CameraManagerImpl manager) {
                LoggingAndAnalytics.log(TAG, "GET_CAMERA_MODE onFailed");
            }
        });
        getACActivity().registerNewFirmwareCheckNotification();

        // Receive updates on various camera settings
        {
            // One listener instance serves all seven requests; each response only posts message 4
            // to refresh the settings view.
            PersistentCodeBlock settingChangedListener = new PersistentCodeBlock() {
                @Override public void onSuccess(CoviaApiRequest request, CameraManagerImpl manager) {
                    if (mUiHandler != null) {
                        mUiHandler.sendEmptyMessage(4);
                    }
                }
            };

            registerNotification(CoviaApiRequest.GET_MOTION_SENSOR_AVAILABLE, settingChangedListener);
            registerNotification(CoviaApiRequest.GET_MOTION_THRESHOLD, settingChangedListener);
            registerNotification(CoviaApiRequest.GET_MUTE_SPEAKER, settingChangedListener);
            registerNotification(CoviaApiRequest.GET_NIGHT_LIGHT, settingChangedListener);
            registerNotification(CoviaApiRequest.GET_NIGHT_VISION_MODE, settingChangedListener);
            registerNotification(CoviaApiRequest.GET_NIGHT_VISION_STATUS, settingChangedListener);
            registerNotification(CoviaApiRequest.GET_NUMBER_OF_CLIENTS_STREAMING, settingChangedListener);
        }

        // Refreshes the camera from stored data; setSharedCamera clears cameraWasResumed, so
        // onResumeCamera restarts any streams saved at pause.
        if (sharedCamera() != null) {
            // refresh the shared camera with the stored data
            Camera updatedCamera = AppPreferences.getCameraById(sharedCamera().getId());
            if(updatedCamera != null) {
                setSharedCamera(updatedCamera);
            }

            setupHeader(getView(), sharedCamera().getName());

            onResumeCamera();
        }
        else {
            showNoCameraSelected();
        }
    }

    /**
     * The IllegalArgumentException Android throws for a receiver that is not registered is
     * ignored.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (screenStatusReceiver != null)
        try {
            getACActivity().unregisterReceiver(screenStatusReceiver);
        } catch(IllegalArgumentException e) {}
    }

    /**
     * Stops the toolbar timer chain; message 3 or a new start posts it again.
     */
    @Override
    public void onStop() {
        super.onStop();

        mTimerHandler.removeCallbacks(mToolbarsTimerTask);
    }

    /**
     * Nulling the handler makes every later post a no-op.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (sharedCamera() != null) {
            removeSurfaceView();
        }

        mUiHandler = null;
    }

    /**
     * True shows the right header button, which in portrait opens the sliding menu.
     */
    @Override
    protected boolean prepHeaderRightButton(ImageView rightButton) {

        return !useLandscapeLayout(); // sliding menu right-side button
    }

    /**
     * The left button shows only in portrait outside access point mode.
     */
    @Override
    protected boolean prepHeaderLeftButton(ImageView leftButton) {

        return (!isApMode() && !useLandscapeLayout());
    }

    /**
     * Default start: both streams at volume 100.
     */
    public void startCamera() {
        startCamera(CVBM_LIVE_TYPE.BOTH);
    }
    protected void startCamera(CVBM_LIVE_TYPE liveMode) {
        startCamera(liveMode, 100);
    }
    /**
     * Requires a shared camera and a view. It selects the camera in the activity, clears the pause
     * and battery flags, shows the loader and footer and saves the camera as the latest; streaming
     * begins in continueStartCamera, at once or after a start already in progress ends.
     */
    protected void startCamera(final CVBM_LIVE_TYPE liveMode, final int volumeOnStart) {

        LoggingAndAnalytics.log(TAG, "startCamera(" + sharedCamera().getId() + ", " + liveMode.ordinal() + ")");

        getACActivity().selectCamera(sharedCamera());
        isPaused = false;
        isOnBattery = false;

        setupHeader(getView(), sharedCamera().getName());
        prepareEmptyView(null);
        hideEmptyView();

        getView().findViewById(R.id.ui_loader).setVisibility(View.VISIBLE);

        getACActivity().showAllSettings();
        getACActivity().updateSettingsView();

        hideEmptyView();

        getView().findViewById(R.id.bottomMenuView).setVisibility(View.VISIBLE);

        AppPreferences.setLatestCamera(sharedCamera());
        getACActivity().updateMenu();

        // Wait for a camera start already in progress before continuing
        if( ! getCameraManager().isStarting() ) {
            continueStartCamera(liveMode, volumeOnStart);
        }
        else {
            LoggingAndAnalytics.log(TAG, "startCamera postponed; camera is already starting...");

            // Polls once a second off the UI thread until the manager stops starting or the camera
            // is cleared, then continues on the UI thread.
            new ACAsyncTask<Void, Void, Void>("startCamera sleeping") {
                @Override
                protected Void doInBackground( Void... params ) {
                    super.doInBackground(params);

                    while (getCameraManager() != null && getCameraManager().isStarting()) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // getCameraManager is null once the shared camera was cleared while waiting.
                    if (getCameraManager() == null) {
                        LoggingAndAnalytics.log("ACAsyncTask", "We don't know what camera is selected anymore; aborting startCamera.");
                    }
                    else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                continueStartCamera(liveMode, volumeOnStart);
                            }
                        });
                    }
                    return null;
                }
            }.execute();
        }
    }
    /**
     * Marks the manager as starting and attaches this container, builds the surface, then
     * registers a one-shot GET_CAMERA_MODE handler before asking for the mode. The handler clears
     * the starting flag on success and, when a camera is still set, on failure.
     */
    private void continueStartCamera(final CVBM_LIVE_TYPE liveMode, final int volumeOnStart) {
        getCameraManager().isStarting(true);
        getCameraManager().setCameraContainer(this);

        // Read before createSurfaceView, which picks the surface type from this value.
        openGLTestResult = AppPreferences.canUseOpenGL();
        createSurfaceView();

        // Start media streams
        registerNotification(CoviaApiRequest.GET_CAMERA_MODE, new SingleCodeBlock() {
            @Override public void onSuccess(CoviaApiRequest request, CameraManagerImpl manager) {
                if (manager != null) {
                    LoggingAndAnalytics.log(TAG, "GET_CAMERA_MODE onSuccess");

                    manager.isStarting(false);

                    // A paused camera posts 12; a change in battery state only clears the starting
                    // flag and starts no stream; otherwise live view starts with the requested
                    // type and volume, and message 4 refreshes the settings.
                    if (manager.isPaused() && !isPaused) {
                        LoggingAndAnalytics.log(TAG, "Camera is paused.");
                        getCameraManager().isStarting(false);
                        isPaused = true;
                        if (mUiHandler == null) {
                            return;
                        }
                        mUiHandler.sendEmptyMessage(12);
                    }
                    else if (manager.isOnBattery() && !isOnBattery) {
                        getCameraManager().isStarting(false);
                    }
                    else if (!manager.isOnBattery() && isOnBattery) {
                        getCameraManager().isStarting(false);
                    }
                    else {

                        LoggingAndAnalytics.logEventWithCamera(TAG,
                                "Camera is not paused. Will start the audio & video feeds now.",
                                ANALYTICS_CATEGORY.camera,
                                ANALYTICS_ACTION.connect,
                                "",
                                CameraViewFragment.sharedCamera());

                        getCameraManager().setupForLiveView(CameraViewFragment.this, liveMode, volumeOnStart);
                        if( mUiHandler != null)
                            mUiHandler.sendEmptyMessage(4);
                    }

                    // An untested OpenGL surface is polled for its result every 100 ms, blocking
                    // the callback's thread. The count runs from 0 to 30, so about 31 sleeps or
                    // 3.1 seconds pass before it gives up and removes the surface on the UI
                    // thread.
                    if (openGLTestResult == -1) {
                        LoggingAndAnalytics.log(TAG, "Waiting for OpenGL test result.");

                        int count = 0;
                        while (cameraSurfaceView != null && (openGLTestResult = cameraSurfaceView.getTestResult()) == -1) {
                            try {
                                if (count <= 30) { // Wait about 3 seconds at most for a result to return
                                    count++;
                                    Thread.sleep(100);
                                }
                                else {
                                    LoggingAndAnalytics.log(TAG, "Gave up waiting on result for OpenGL test.");

                                    runOnUiThread(new Runnable() {
                                        @Override public void run() {
                                            removeSurfaceView();
                                        }
                                    });
                                    break;
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // A stored result of 0 makes the rebuilt surface a plain
                        // CameraSurfaceView, because removeSurfaceView nulls the field and
                        // createSurfaceView then sees openGLTestResult == 0.
                        if (cameraSurfaceView != null) {
                            LoggingAndAnalytics.log(TAG, "OpenGL test result: " + (openGLTestResult == 1 ? "OK" : "NOK"));
                            AppPreferences.setCanUseOpenGL(openGLTestResult);
                            if (openGLTestResult == 0) {
                                runOnUiThread(new Runnable() {
                                    @Override public void run() {
                                        removeSurfaceView();
                                        createSurfaceView();
                                    }
                                });
                            }
                        }
                    }
                }
            }
            // Falls back to the no-connection view and an internet check on the UI thread.
            @Override public void onFailure(CoviaApiRequest request, CameraManagerImpl manager) {
                if (sharedCamera() != null) {
                    getCameraManager().isStarting(false);
                }
                LoggingAndAnalytics.log(TAG, "GET_CAMERA_MODE onFailed");

                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        showNoConnection();
                        getACActivity().checkForInternet();
                    }
                });
            }
        });
        // Issued after registering so the response finds its handler.
        getCameraManager().updateCameraMode();

        // Makes the footer icons match the static photo or video mode.
        updateRecordingMode(recordingMode);
    }
    /**
     * Portrait only: closing the sliding menu counts as a touch and restarts the five-second hide
     * countdown.
     */
    public void addSettingsMenuCallback() {
        if(!useLandscapeLayout()) {
            SlidingMenu sm = getACActivity().getSlidingMenu();
            sm.setOnClosedListener(new SlidingMenu.OnClosedListener() {
                @Override
                public void onClosed() {
                    mLastTouchTime = new Date();
                }
            });
        }
    }
    /**
     * Requires a view. It caches the video and audio containers and the footer buttons and wires
     * their clicks; the header arrow and the cameras list button are active only in portrait
     * outside access point mode.
     */
    public void setUiContents() {
        LoggingAndAnalytics.log(TAG, "DBG setUiContents() called");

        mVideoView = (ViewGroup) getView().findViewById(R.id.videoView);
        mAudioView = getView().findViewById(R.id.audioView);
        // A full sound meter is half the screen high.
        audioBarsMaxHeight = getResources().getDisplayMetrics().heightPixels / 2;

        // Taps on the video or audio area reach onClick, which refreshes the toolbar timer.
        mVideoView.setOnClickListener(this);
        mAudioView.setOnClickListener(this);

        mBtnRecord        = (ImageView) getView().findViewById(R.id.ui_cview_footer_btn_camera_capture);
        mBtnCameraOrVideo = (ImageView) getView().findViewById(R.id.ui_cview_footer_btn_camera_or_video);
        mBtnMicrophone    = (ImageView) getView().findViewById(R.id.ui_cview_footer_btn_microphone);

        mBtnRecord.setOnClickListener(this);
        mBtnCameraOrVideo.setOnClickListener(this);
        mBtnMicrophone.setOnClickListener(this);

        LoggingAndAnalytics.log(TAG, "DBG mBtnCameraOrVideo = " + mBtnCameraOrVideo );

        // In ap mode or landscape the arrow is hidden and the center button gets no listener, so
        // it cannot open the cameras list.
        if(!isApMode() && !useLandscapeLayout()) {
            getView().findViewById(R.id.header_arrow).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.ui_header_center_btn).setOnClickListener(this);
        }
        else {
            getView().findViewById(R.id.header_arrow).setVisibility(View.GONE);
        }

        if(!useLandscapeLayout() && isApMode()) {
            SlidingMenu sm = getACActivity().getSlidingMenu();
            sm.setOnClosedListener(new SlidingMenu.OnClosedListener() {
                @Override
                public void onClosed() {
                    mLastTouchTime = new Date();
                }
            });
        }
    }

    /**
     * A missing view or motion sensor element throws a NullPointerException, which is printed and
     * ignored.
     */
    public void setSettingsUiContents() {
        try {
            LoggingAndAnalytics.log(TAG, "setSettingsUiContents() with seekBarMotionSensor = " + getView().findViewById(R.id.ui_cview_motion_sensor));
            getACActivity().setSeekBarMotionSensor((RelativeLayout) getView().findViewById(R.id.ui_cview_motion_sensor));
        } catch(NullPointerException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Sets the same alpha on the three footer buttons and three header buttons and forces the
     * holders visible; getView() must be non-null.
     */
    private void setHeaderFooterAlpha(float alpha) {

        setAlpha(getView().findViewById(R.id.ui_cview_footer_btn_camera_or_video), alpha);
        setAlpha(getView().findViewById(R.id.ui_cview_footer_btn_camera_capture), alpha);
        setAlpha(getView().findViewById(R.id.ui_cview_footer_btn_microphone), alpha);
        setAlpha(getView().findViewById(R.id.ui_header_left_btn),   alpha);
        setAlpha(getView().findViewById(R.id.ui_header_right_btn),  alpha);
        setAlpha(getView().findViewById(R.id.ui_header_center_btn), alpha);

        getView().findViewById(R.id.ui_header_footer_holder).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.ui_header).setVisibility(View.VISIBLE);
    }
    /**
     * Reuses an existing surface by re-pointing its container. Otherwise it builds the plain view
     * only when OpenGL failed its test (0); untested (-1) also builds the GL view so its test can
     * run. The manager is given the surface in both cases.
     */
    private void createSurfaceView() {

        if(cameraSurfaceView != null) {
            cameraSurfaceView.setContainer(this);
        } else {
            // 0: OpenGL was tested and cannot be used
            if (openGLTestResult == 0) {
                cameraSurfaceView = new CameraSurfaceView(this, sharedCamera());
            } else {
                cameraSurfaceView = new CameraGLSurfaceView(this, sharedCamera(), getActivity());
            }


            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

            cameraSurfaceView.setDisplaySize(dm.widthPixels, dm.heightPixels);

            // An OutOfMemoryError while sizing the video lowers the stored initial resolution and
            // retries at 640x360; a second failure is not caught.
            Resolution r = AppPreferences.getInitialResolution();
            int videoWidth = r.width;
            int videoHeight = r.height;
            try {
                cameraSurfaceView.setVideoSize(videoWidth, videoHeight);
            }
            catch( OutOfMemoryError e) {
                System.gc();
                LoggingAndAnalytics.log(Log.WARN, TAG, "OOM catched; lowering default video stream resolution");
                AppPreferences.lowerInitialResolution();

                r = new Resolution( CVBM_RESOLUTION._640x360 );
                videoWidth = r.width;
                videoHeight = r.height;
                cameraSurfaceView.setVideoSize(videoWidth, videoHeight);
            }

            // Fits the video aspect to the display height first. When the computed width exceeds
            // the display width, the width is clamped to the display width and the height is
            // recomputed from it. For example, a 1280x720 video on a 1080x1800 display gives an
            // aspect of 1.778, a height of 1800 and a width of round(1800 * 1.778) = 3200, which
            // is clamped to 1080, with a height of round(1080 / 1.778) = 608.
            float videoAspectRatio = (float)videoWidth / (float)videoHeight;
            // Math.round makes the computed side an integer pixel count.
            int view_height = dm.heightPixels;
            int view_width = Math.round(view_height * videoAspectRatio);
            if(view_width > dm.widthPixels){
                view_width = dm.widthPixels;
                view_height = Math.round(view_width / videoAspectRatio);
            }

            cameraSurfaceView.setViewSize(view_width, view_height);

            // The surface is shown inside mVideoView, which removeSurfaceView later empties.
            mVideoView.addView((View)cameraSurfaceView);

            // The surface is resumed after being added; removeSurfaceView pauses it.
            cameraSurfaceView.onResume();
        }

        getCameraManager().setSurfaceView(cameraSurfaceView);
        ((View) cameraSurfaceView).setOnClickListener(this);
    }
    /**
     * Portrait only: turns auto-hide off, shows the toolbars at full opacity and gives the surface
     * a transparent background.
     */
    public void fixViewForSlidingMenu() {
        if(!useLandscapeLayout()) {
            mLastTouchTime = null;
            setHeaderFooterAlpha(1);
            if(cameraSurfaceView != null) {
                ((View)cameraSurfaceView).setBackgroundColor(getResources().getColor(R.color.transparent));
            }
        }
    }
    /**
     * Does nothing when there is no surface. The manager is detached only while a camera exists,
     * since getCameraManager reaches it through the camera; the surface is then paused, unlinked
     * from this container and removed from the layout.
     */
    private void removeSurfaceView() {
        LoggingAndAnalytics.log(TAG, "DBG removeSurfaceView()");
        if(cameraSurfaceView != null) {
            if(sharedCamera() != null) {
                getCameraManager().setSurfaceView(null);
            }
            cameraSurfaceView.onPause();
            cameraSurfaceView.setContainer(null);
            cameraSurfaceView = null;

            mVideoView.removeAllViews();
        }
    }

    /*---- OnClick ----*/

    @Override
    public void onClick(View clickedView) {

        // Every click except the disconnect holder counts as a touch and refreshes the toolbars.
        if (clickedView.getId() != R.id.ui_camera_setting_disconnect_holder) {
            mLastTouchTime = new Date();
            showHideToolbars();
        }

        switch (clickedView.getId()) {

            case R.id.ui_cview_footer_btn_camera_or_video:
                toggleRecordingMode();     // Toggle between recording mode: photo vs video
                break;

            case R.id.ui_cview_footer_btn_camera_capture:

                // Capture does nothing unless video is playing.
                if (!getCameraManager().isPlayingVideo())
                    break;

                // Video mode starts or stops a recording; photo mode flashes the screen, captures
                // a frame, sends it to the media scanner and adds it to the stored snapshots.
                if (recordingMode) {
                    if (getCameraManager().isRecording()) {
                        stopRecording(true);
                    }
                    else {
                        startRecording();
                    }
                }
                else {

                    flashScreen();

                    takeSnapshot(new MediaCaptureCallback() {
                        @Override public void onMediaCaptureComplete(File screenshotFile) {
                            startScan(screenshotFile, "image/jpeg");
                            AppPreferences.addSnapshot(screenshotFile);
                            LoggingAndAnalytics.logEventWithCamera(TAG,
                                    "Took snapshot: " + screenshotFile,
                                    ANALYTICS_CATEGORY.camera,
                                    ANALYTICS_ACTION.snapshot,
                                    "",
                                    CameraViewFragment.sharedCamera());
                        }
                    });

                    // AP Mode photo/video dialog notice
                    if (isApMode() && AppPreferences.isFirstSnapshot()) {
                        showDialogError(
                                R.string.photos___videos_in_access_point_mode,
                                R.string.recorded_photos_and_videos_in_access_point_mode_are_saved_to_your_device_s_sd_card__in_the_pictures_and_movies_folders_);
                        AppPreferences.setFirstSnapshot(false);
                    }
                }

                break;

            case R.id.ui_cview_footer_btn_microphone:
                if (getCameraManager().isTalking()) {
                    stopTalking();
                }
                else {
                    startTalking();
                }
                break;

            case R.id.ui_header_center_btn:

                showCamerasList(true);
                break;
            case R.id.ui_header_right_btn:

                if(!useLandscapeLayout()) {
                    getACActivity().toggleSecondary();
                }
                break;
            // Refresh button order: cameras list when the empty view asks for it, then unpause,
            // then restart the selected camera, then an internet check.
            case R.id.ui_message_btn_refresh:

                if(emptyViewUtils.isRefreshButtonForCameras()) {
                    showCamerasList(true);
                }
                else if(isPaused) {
                    unpauseCamera();
                }
                else if (sharedCamera() != null) {
                    startCamera();
                }
                else {
                    getACActivity().checkForInternet();
                }
                break;

            // Unhandled ids go to the ACFragment handler.
            default:
                super.onClick(clickedView);
        }
    }

    /**
     * Starts the button pulse, notes the start time in seconds, captures a frame into
     * mVideoSnapshot and starts the manager's recording; the frame arrives through a callback.
     */
    private void startRecording() {

        startPulseRecordButton();

        LoggingAndAnalytics.logEventWithCamera(TAG,
                "Recording started",
                ANALYTICS_CATEGORY.camera,
                ANALYTICS_ACTION.record_video,
                "start",
                CameraViewFragment.sharedCamera());

        recordingStartTime = (new Date()).getTime() / 1000;

        takeSnapshot(new MediaCaptureCallback() {
            @Override public void onMediaCaptureComplete(File screenshot) {
                mVideoSnapshot = screenshot;
            }
        });

        getCameraManager().startRecording();
    }
    /**
     * The STOP state makes pulseRecordButton restore the normal icon now and end the pending loop.
     * The loading dialog, when shown, is dismissed once encoding completes, and the file is then
     * sent to the media scanner.
     */
    private void stopRecording(final boolean showLoading) {

        pulseState = Pulse.STOP;
        pulseRecordButton();    // Show that recording has stopped
        // Whole seconds; a start at 1000 and a stop at 1075 give 75.
        long recordingLength = (new Date()).getTime() / 1000 - recordingStartTime; // Recording length in seconds

        // AP Mode photo/video dialog notice
        if (isApMode() && AppPreferences.isFirstSnapshot()) {
            showDialogError(
                    R.string.photos___videos_in_access_point_mode,
                    R.string.recorded_photos_and_videos_in_access_point_mode_are_saved_to_your_device_s_sd_card__in_the_pictures_and_movies_folders_);
            AppPreferences.setFirstSnapshot(false);
        }

        LoggingAndAnalytics.logEventWithCamera(TAG,
                "Recording stopped",
                ANALYTICS_CATEGORY.camera,
                ANALYTICS_ACTION.record_video,
                "stop",
                CameraViewFragment.sharedCamera(),
                recordingLength);

        if(showLoading) {
            showDialogLoading();
        }

        MediaCaptureCallback onEncodeComplete = new MediaCaptureCallback() {
            @Override public void onMediaCaptureComplete(File videoFile) {
                if(showLoading) {
                    dismissAllDialogs();
                }
                startScan(videoFile, "video/mpeg");
                LoggingAndAnalytics.log(TAG, "Recording finished encoding: " + videoFile);
            }
        };
        getCameraManager().stopRecording(mVideoSnapshot, recordingLength, onEncodeComplete);
    }

    /**
     * Receives the captured file: a frame from the surface or an encoded video from the manager.
     */
    public interface MediaCaptureCallback {
        void onMediaCaptureComplete(File screenshotFile);
    }
    /**
     * Without a surface nothing is captured and the callback is not called.
     */
    private void takeSnapshot(MediaCaptureCallback callback) {
        if (cameraSurfaceView != null) {
            cameraSurfaceView.getFrameBitmap(callback);
        }
    }

    /**
     * Selects the microphone button and starts sending voice; the non-zero start time keeps the
     * toolbars visible. A muted camera speaker brings up a warning dialog.
     */
    private void startTalking() {
        mBtnMicrophone.setSelected(true);
        getCameraManager().sendVoice();

        talkbackStartTime = (new Date()).getTime() / 1000;
        LoggingAndAnalytics.logEventWithCamera(TAG,
                "Talkback started",
                ANALYTICS_CATEGORY.camera,
                ANALYTICS_ACTION.talkback,
                "start",
                CameraViewFragment.sharedCamera());

        if( getCameraManager().isCameraSpeakerMuted() ) {
            getACActivity().getDialog().showCameraMutedWarning(sharedCamera());
        }
    }
    private void stopTalking() {
        getCameraManager().stopVoice();

        // Resetting to 0 marks talkback as ended for showHideToolbars.
        long talkbackLength = (new Date()).getTime() / 1000 - talkbackStartTime; // Talkback length in seconds
        talkbackStartTime = 0;
        LoggingAndAnalytics.logEventWithCamera(TAG,
                "Talkback ended",
                ANALYTICS_CATEGORY.camera,
                ANALYTICS_ACTION.talkback,
                "stop",
                CameraViewFragment.sharedCamera(),
                talkbackLength);

        mBtnMicrophone.setSelected(false);
    }

    /**
     * Removes the surface, registers a one-shot SET_CAMERA_MODE handler, shows a loading dialog
     * and asks the manager to unpause; on success the dialog closes and the camera restarts if it
     * is no longer paused.
     */
    private void unpauseCamera() {
        removeSurfaceView();

        registerNotification(CoviaApiRequest.SET_CAMERA_MODE, new SingleCodeBlock() {
            @Override public void onSuccess(CoviaApiRequest request, CameraManagerImpl manager) {
                dismissAllDialogs();

                if (!manager.isPaused()) {
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            startCamera();
                        }
                    });
                }
            }
        });

        showDialogLoading();
        getCameraManager().unpause();
    }
    /**
     * Toggles: a paused camera is resumed; otherwise recording and talkback stop, the surface and
     * motion timer stop, and the manager is asked to pause behind a loading dialog.
     */
    public void pauseCamera() {
        if (isPaused) {
            unpauseCamera();
        }
        else {
            if (getCameraManager().isRecording()) {
                stopRecording(true);
            }
            if (getCameraManager().isTalking()) {
                stopTalking();
            }

            removeSurfaceView();
            getACActivity().motionTick(CameraSettingsFragment.MOTION_TICK_TIMER_STATUS.STOP);
            getCameraManager().pause();
            showDialogLoading();
        }
    }
    /**
     * Recording stops on the calling thread; talkback, surface removal and the no-connection view
     * run on the UI thread. getCameraManager is checked only for the recording step.
     */
    public void stopCamera() {
        getACActivity().resetNewFirmwareDeclinedState();

        if(getCameraManager() != null && getCameraManager().isRecording()) {
            stopRecording( true );
        }

        runOnUiThread( new Runnable() {
            @Override public void run() {
                if( getCameraManager().isTalking() ) {
                    stopTalking();
                }
                removeSurfaceView();
                showNoConnection();
            }
        } );

        getACActivity().motionTick(CameraSettingsFragment.MOTION_TICK_TIMER_STATUS.STOP);
    }
    /**
     * Does nothing without a camera. stopCamera and the manager's disconnect both reach the
     * camera, so they run before it is optionally cleared.
     */
    public void disconnect(boolean clearCamera) {

        if (sharedCamera() != null) {
            // Stopped and disconnected first: both reach the camera through sharedCamera().
            stopCamera();
            // Disconnects the manager; the camera stays selected unless clearCamera is set.
            getCameraManager().disconnect();

            if(clearCamera) {
                setSharedCamera(null);
                showNoCameraSelected();
            }
        }
    }

    /**
     * Clears the starting flag so startCamera continues at once instead of waiting for an earlier
     * start.
     */
    public void startCameraFromList(Camera camera) {
        setSharedCamera(camera);
        getCameraManager().isStarting(false);

        startCamera();
    }

    /**
     * Flips the static mode and updates the footer icons to match.
     */
    private void toggleRecordingMode() {
        recordingMode = !recordingMode;
        updateRecordingMode(recordingMode);
    }
    /**
     * With video, the screen stays on and capture is enabled; without it, capture is disabled, the
     * video area hidden and sleep allowed. Only the disabled branch checks the views for null.
     */
    public void showUpdatedScreenForVideo() {
        boolean videoEnabled = getCameraManager().isPlayingVideo();

        LoggingAndAnalytics.log(TAG, "showUpdatedScreenForVideo: video enabled? " + videoEnabled);

        if (videoEnabled) {
            keepScreenOn();
            mBtnCameraOrVideo.setEnabled(true);
            mBtnRecord.setEnabled(true);
            mVideoView.setVisibility(View.VISIBLE);
        }
        else {
            allowScreenSleep();
            if (mBtnCameraOrVideo!=null) mBtnCameraOrVideo.setEnabled(false);
            if (mBtnRecord!=null) mBtnRecord.setEnabled(false);
            if (mVideoView!=null) mVideoView.setVisibility(View.GONE);
        }
    }
    /**
     * The same drawables serve pulseRecordButton, so recording mode shows the icon the pulse loop
     * starts and ends on.
     */
    private void updateRecordingMode(boolean recordingMode) {
        LoggingAndAnalytics.log(TAG, "updateRecordingMode: video? " + recordingMode);

        mBtnCameraOrVideo.setImageResource( recordingMode ? R.drawable.camera_footer_left_switch_cam : R.drawable.camera_footer_left_switch_camera);
        mBtnRecord.setImageResource(recordingMode ? R.drawable.camera_footer_center_cam : R.drawable.camera_footer_center_camera);
    }

    /**
     * Only runs while the audio meter is visible. For example, a level of 3000 gives round(2500 /
     * 625) = 4 bars; on a 1800 px display each bar is 900 / 20 = 45 px, so the meter is 180 px
     * high. Levels of 500 or less give 0 bars.
     */
    private void setAudioLevel( final int audioLevel ) {
        if(mAudioView.getVisibility() == View.VISIBLE) {
            runOnUiThread(new Runnable() { // views must be changed on the ui thread
                @Override
                public void run() {
                    int numBars = audioLevel > MIN_AUDIO_LEVEL ? Math.round(((float) (audioLevel - MIN_AUDIO_LEVEL)) / AUDIO_LEVELS_PER_BAR) : 0;
                    if (audioLevel >= MAX_AUDIO_LEVEL)
                        numBars = NUM_AUDIO_BARS;

                    // Integer division, so bar heights round down and a full meter can fall a few
                    // pixels short of audioBarsMaxHeight.
                    int heightPerBar = audioBarsMaxHeight / NUM_AUDIO_BARS;

                    ImageView animatedImage = ((ImageView) getView().findViewById(R.id.ui_audio_meter));
                    ViewGroup.LayoutParams layout = animatedImage.getLayoutParams();
                    layout.height = heightPerBar * numBars;
                    animatedImage.setLayoutParams(layout);
                }
            });
        }
    }

    /**
     * Does nothing without a touch time. The idle time stays 0, and the toolbars stay shown, when
     * there is no camera, an empty view is up, or recording, talkback or a pause is active.
     * Otherwise 6.2 seconds idle gives 6 > 5 and hides them, while 5.9 seconds gives 5 and shows
     * them.
     */
    private void showHideToolbars() {
        if (mLastTouchTime != null) {
            long seconds = 0;
            if (sharedCamera() != null && !emptyViewUtils.isEmptyViewVisible() && !getCameraManager().isRecording() && talkbackStartTime == 0 && !isPaused) {
                seconds = ((new Date()).getTime() - mLastTouchTime.getTime()) / 1000;
            }

            // hide the toolbars 5 seconds after the last touch
            if (seconds > 5) {
                toggleToolbars(false);
            }
            else {
                toggleToolbars(true);
            }
        }
    }
    /**
     * Fades over 800 ms only when visibility must actually change; the final visibility is set in
     * onAnimationEnd, which also returns the state to idle.
     */
    private void toggleToolbars(boolean show) {
        // Avoid two simultaneous animations
        if (toggleToolbarsAnimation != TOOLBARS_ANIM_IDLE) {
            return;
        }

        // Without a view the state is reset to idle and nothing animates.
        if (getView() == null) {
            toggleToolbarsAnimation = TOOLBARS_ANIM_IDLE;
        }
        else if (show && getView().findViewById(R.id.ui_header_footer_holder).getVisibility() == View.GONE) {

            toggleToolbarsAnimation = TOOLBARS_ANIM_SHOWING;
            Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setDuration(800);
            fadeIn.setAnimationListener(new AnimationListener() {
                @Override public void onAnimationStart(Animation animation) { }
                @Override public void onAnimationRepeat(Animation animation) { }
                @Override
                public void onAnimationEnd(Animation animation) {
                    toggleToolbarsAnimation = TOOLBARS_ANIM_IDLE;
                    if (getView() != null) {
                        getView().findViewById(R.id.ui_header_footer_holder).setVisibility(View.VISIBLE);
                    }
                }
            });
            getView().findViewById(R.id.ui_header_footer_holder).startAnimation(fadeIn);
        }
        else if (!show && getView().findViewById(R.id.ui_header_footer_holder).getVisibility() == View.VISIBLE) {

            toggleToolbarsAnimation = TOOLBARS_ANIM_HIDING;
            Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setDuration(800);
            fadeOut.setAnimationListener(new AnimationListener() {
                @Override public void onAnimationStart(Animation animation) { }
                @Override public void onAnimationRepeat(Animation animation) { }
                @Override
                public void onAnimationEnd(Animation animation) {
                    toggleToolbarsAnimation = TOOLBARS_ANIM_IDLE;
                    if (getView() != null) {
                        getView().findViewById(R.id.ui_header_footer_holder).setVisibility(View.GONE);
                    }
                }
            });
            getView().findViewById(R.id.ui_header_footer_holder).startAnimation(fadeOut);
        }
    }

    /**
     * Ignored without a camera. The event id is an index into the CVBM_CHANGE_EVENT values; each
     * settings event registers a one-shot block and then issues the matching update request, and
     * the block posts message 4 to refresh the settings.
     */
    @Override
    public void onCameraChange(int eventId) {

        final CVBM_CHANGE_EVENT event;
        final SingleCodeBlock updateSettingsUIBlock = new SingleCodeBlock() {
            @Override public void onSuccess(CoviaApiRequest request, CameraManagerImpl manager) {
                if (mUiHandler != null)
                    mUiHandler.sendEmptyMessage(4);
            }
        };

        if (sharedCamera() != null) {
            // The event is logged before the switch, so unhandled values still appear in the log.
            event = CVBM_CHANGE_EVENT.values()[eventId];
            LoggingAndAnalytics.log(TAG, "onCameraChange received " + event);
            switch (event) {
                case MODE:

                    registerNotification(CoviaApiRequest.GET_CAMERA_MODE, updateSettingsUIBlock);
                    getCameraManager().updateCameraMode();

                    break;

                // Connection or streaming count changes also re-fetch the user's camera list after
                // two seconds to refresh the stored connection data.
                case CONNECTION_NUM:
                case STREAMING_NUM:

                    registerNotification(CoviaApiRequest.GET_NUMBER_OF_CLIENTS_STREAMING, updateSettingsUIBlock);
                    getCameraManager().updateNumberOfClientsStreaming();

                    // Reload the cameras after a delay, on the UI thread, to show the updated
                    // connection data
                    final int DELAY_ms = 2 * 1000; // in ms
                    mTimerHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Api.getCamerasForUser(new ACJsonHttpResponseHandler() {
                                @Override public void onCompleteSuccess() {
                                    try {
                                        JSONArray response = getResponseArray();
                                        // An empty list leaves the stored cameras untouched.
                                        if (response.length() > 0) {
                                            AppPreferences.setCameras(response);
                                            // The camera may have been cleared during the delay.
                                            Camera newCamera = sharedCamera() == null ? null : AppPreferences.getCameraById(sharedCamera().getId());

                                            if(newCamera != null) {
                                                // Show updated connection data
                                                setSharedCamera(newCamera);
                                                updateSettingsUIBlock.onSuccess(null, null);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // A recoverable failure retries with the same handler.
                                @Override public void onRecoverableFailure(Throwable error) {
                                    Api.getCamerasForUser(this);
                                }
                                @Override public void onUnrecoverableFailure(Throwable error) {
                                    error.printStackTrace();
                                }
                            });
                        }
                    }, DELAY_ms);

                    break;

                case MOVEMENT_THRESHOLD:

                    registerNotification(CoviaApiRequest.GET_MOTION_THRESHOLD, updateSettingsUIBlock);
                    getCameraManager().updateMotionThreshold();

                    break;

                case MOVEMENT_STATUS:

                    registerNotification(CoviaApiRequest.GET_MOTION_SENSOR_AVAILABLE, updateSettingsUIBlock);
                    getCameraManager().updateMotionSensorAvailable();

                    registerNotification(CoviaApiRequest.GET_MOTION_SENSOR_ENABLED, updateSettingsUIBlock);
                    getCameraManager().updateMotionSensorEnabled();

                    break;

                case MUTE:

                    registerNotification(CoviaApiRequest.GET_MUTE_SPEAKER, updateSettingsUIBlock);
                    getCameraManager().updateCameraSpeakerMuted();

                    break;

                case NIGHT_LIGHT:

                    registerNotification(CoviaApiRequest.GET_NIGHT_LIGHT, updateSettingsUIBlock);
                    getCameraManager().updateNightLight();

                    break;

                case NIGHT_LIGHT_DIMMER:

                    registerNotification(CoviaApiRequest.GET_NIGHT_LIGHT_LEVEL, updateSettingsUIBlock);
                    getCameraManager().updateNightLightLevel();
                    break;

                case NIGHT_VISION_MODE:

                    registerNotification(CoviaApiRequest.GET_NIGHT_VISION_MODE, updateSettingsUIBlock);
                    getCameraManager().updateNightVisionMode();

                    break;

                case NIGHT_VISION_STATUS:

                    registerNotification(CoviaApiRequest.GET_NIGHT_VISION_STATUS, updateSettingsUIBlock);
                    getCameraManager().updateNightVisionStatus();

                    break;

                case CAMERA_VOLUME:

                    registerNotification(CoviaApiRequest.GET_CAMERA_VOLUME, updateSettingsUIBlock);
                    getCameraManager().updateCameraVolume();

                    break;

                case MOVEMENT_ALARM:

                    registerNotification(CoviaApiRequest.GET_MOTION_SENSOR_ENABLED, updateSettingsUIBlock);
                    getCameraManager().updateMotionSensorEnabled();

                    break;

                // Keeps the camera selected so it can be restarted later.
                case DISCONNECTED:

                    // Camera disconnected itself
                    disconnect( false );

                    break;

                // Runs on the UI thread and clears the starting flag so startCamera proceeds
                // without waiting.
                case RECONNECTED:

                    runOnUiThread( new Runnable() {
                        @Override public void run() {
                            if( getCameraManager() != null ) {
                                dismissAllDialogs();
                                getCameraManager().isStarting(false);
                                startCamera();
                            }
                        }
                    });

                    break;

                default:
                    break;
            }

        }
    }
    /**
     * Disconnects on the UI thread and keeps the camera selected.
     */
    @Override
    public void onCameraConnectionFailed() {
        LoggingAndAnalytics.log( TAG, "failedToConnect()" );

        runOnUiThread( new Runnable() {
            @Override public void run() {
                disconnect( false );
            }
        } );
    }

    /**
     * A white-out effect: the overlay fades in over 100 ms, fades out over 250 ms, and is hidden
     * when done.
     */
    private void flashScreen() {
        final View snapshotView = getView().findViewById(R.id.snapshot_view);

        final AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(250);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) { }
            @Override public void onAnimationRepeat(Animation animation) { }
            @Override public void onAnimationEnd(Animation anim) {
                snapshotView.setVisibility(View.GONE);
            }
        });

        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(100);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) { }
            @Override public void onAnimationRepeat(Animation animation) { }
            @Override public void onAnimationEnd(Animation anim) {
                snapshotView.startAnimation(fadeOut);
            }
        });

        snapshotView.setVisibility(View.VISIBLE);
        snapshotView.startAnimation(fadeIn);
    }
    /**
     * Starting from OFF makes the first step show the recording icon.
     */
    private void startPulseRecordButton() {
        pulseState = Pulse.OFF;
        pulseRecordButton();
    }
    /**
     * Each step swaps the icon and schedules the next: the recording icon stays 2000 ms, the
     * normal icon 500 ms. Once stopRecording sets STOP, the pending step restores the normal icon
     * and schedules nothing further.
     */
    private void pulseRecordButton() {

        int delay = 0;
        if (pulseState == Pulse.ON) {
            mBtnRecord.setImageResource(R.drawable.camera_footer_center_cam);
            pulseState = Pulse.OFF;
            delay = 500;
        }
        else if (pulseState == Pulse.OFF) {
            mBtnRecord.setImageResource(R.drawable.camera_footer_center_cam_recording);
            pulseState = Pulse.ON;
            delay = 2000;
        }
        else if (pulseState == Pulse.STOP) {
            mBtnRecord.setImageResource(R.drawable.camera_footer_center_cam);
            return;
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pulseRecordButton();
            }
        }, delay);
    }

    // Scan a media file
    private File newMediaFileToScan = null;
    /**
     * Holds the file and MIME type from startScan until onMediaScannerConnected uses them.
     */
    private String mimeTypeToScan = null;
    /**
     * Disconnects any previous connection and opens a new one for each file; a
     * NullPointerException from connect is ignored.
     */
    private void startScan(File file, String mimeType) {
        if (conn != null) {
            conn.disconnect();
        }

        newMediaFileToScan = file;
        mimeTypeToScan = mimeType;

        conn = new MediaScannerConnection(getActivity(), this);
        try {
            conn.connect();
        } catch (NullPointerException e) {
            // Unable to mount sd card; do nothing
        }
    }
    /**
     * Runs when the connection opens; an IllegalStateException from the scan is ignored.
     */
    @Override
    public void onMediaScannerConnected() {
        try {
            conn.scanFile(newMediaFileToScan.getAbsolutePath(), mimeTypeToScan);
        } catch (IllegalStateException e) {
            // Unable to mount sd card; do nothing
        }
    }
    /**
     * The connection is closed after each completed scan.
     */
    @Override
    public void onScanCompleted(String path, Uri uri) {
        conn.disconnect();
    }

    /*---- Helper Methods ----*/

    public static boolean isApMode() {
        // False whenever no camera is selected.
        return sharedCamera() != null && sharedCamera().getConnectionMode() == ConnectionMode.ap;
    }
    /**
     * Null without a shared camera; callers that do not check rely on a camera being set.
     */
    private CameraManagerImpl getCameraManager() {
        return sharedCamera() == null ? null : sharedCamera().getManager();
    }

    /**
     * Runs r on the UI thread once the settings fragment has a view. The wait polls every 100 ms
     * and gives up silently after 22 sleeps, about 2.2 seconds, so r may never run.
     */
    private void executeWhenSettingsViewExists(final Runnable r) {
        if(getACActivity().getSettingsFragment() == null || getACActivity().getSettingsFragment().getView() == null) {
            LoggingAndAnalytics.log(TAG, "DBG executeWhenSettingsViewExists() postponed; CameraSettingsFragment.getView() is null...");

            new ACAsyncTask<Void, Void, Void>(null) {
                @Override
                protected Void doInBackground( Void... params ) {
                    super.doInBackground(params);

                    int i = 0;
                    while (getACActivity().getSettingsFragment() == null || getACActivity().getSettingsFragment().getView() == null) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        i++;
                        if (i > 21) {
                            LoggingAndAnalytics.log("ACAsyncTask", "DBG Gave up waiting for CameraSettingsFragment.getView() != null");
                            return null;
                        }
                    }

                    LoggingAndAnalytics.log("ACAsyncTask", "DBG executeWhenSettingsViewExists() success: CameraSettingsFragment.getView() != null");
                    runOnUiThread(r);
                    return null;
                }
            }.execute();
        }
        else {
            runOnUiThread(r);
        }
    }

    /*---- Activity Listeners ----*/

    public interface CameraViewActivityListener extends CameraSettingsFragment.CameraSettingsActivityListener {

        /**
         * Implemented by the host activity; onAttach casts the activity to this type and
         * getACActivity returns it.
         */
        void showCamerasList(boolean animate);
        void startCameraFromList(Bundle bundle);
        void toggleSecondary();
        void stopCamera();
        void pauseCamera();
        void selectCamera(Camera camera);
        void updateMenu();
        void disconnect(boolean clearCamera);
        CameraViewFragment getCameraFragment();
        CameraSettingsFragment getSettingsFragment();
        void setSettingsUiContents();
        void showUpdatedScreenForVideo();
        void restoreScrollPosition();

        @Override
        void updateSettingsView();
    }
}
