/*
 * Wraps one camera's native CameraConnect calls behind asynchronous setters and updaters that keep
 * their results in fields. Each call reports STARTED to the callbacks registered for its
 * CoviaApiRequest, runs the blocking native call inside an ACAsyncTask, stores the answer, and
 * then reports SUCCEEDED or FAILED. The callback table is static, so every manager shares it and
 * it is keyed only by request type. As CameraDataListener the manager also receives video and
 * audio frames, stream and sensor events; it draws frames, measures audio level, writes recordings
 * and posts UI messages to its container. A Handler repeats property refreshes and server
 * connection reports, and live-mode changes are serialised through an in-progress flag.
 */
package com.evnodex.monitor.api.covia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.evnodex.monitor.ACApplication;
import com.evnodex.monitor.AppPreferences;
import com.evnodex.monitor.CameraConnectionMonitorService;
import com.evnodex.monitor.R;
import com.evnodex.monitor.activities.views.ACDialog;
import com.evnodex.monitor.activities.views.CameraSurfaceView;
import com.evnodex.monitor.activities.views.CameraSurfaceViewInterface;
import com.evnodex.monitor.api.ACJsonHttpResponseHandler;
import com.evnodex.monitor.api.Api;
import com.evnodex.monitor.api.covia.jni.CameraConnect;
import com.evnodex.monitor.api.covia.jni.CameraConnect.CVBM_CAMERA_MODE;
import com.evnodex.monitor.api.covia.jni.CameraConnect.CVBM_CAMERA_WIFI_MODE;
import com.evnodex.monitor.api.covia.jni.CameraConnect.CVBM_CONNECTION_MODE;
import com.evnodex.monitor.api.covia.jni.CameraConnect.CVBM_ERR;
import com.evnodex.monitor.api.covia.jni.CameraConnect.CVBM_LIVE_EVENT;
import com.evnodex.monitor.api.covia.jni.CameraConnect.CVBM_LIVE_TYPE;
import com.evnodex.monitor.api.covia.jni.CameraConnect.CVBM_MOVING_THRESHOLD;
import com.evnodex.monitor.api.covia.jni.CameraConnect.CVBM_NIGHTVISION_MODE;
import com.evnodex.monitor.api.covia.jni.CameraConnect.CVBM_NIGHTVISION_STATUS;
import com.evnodex.monitor.api.covia.jni.CameraConnect.CVBM_PLAY_SOUND_EVENT;
import com.evnodex.monitor.api.covia.jni.CameraConnect.CVBM_RESOLUTION;
import com.evnodex.monitor.api.covia.jni.CameraConnect.CVBM_SENSOR_EVENT;
import com.evnodex.monitor.api.covia.jni.CameraDataListener;
import com.evnodex.monitor.api.covia.jni.CoviaException;
import com.evnodex.monitor.api.covia.jni.OnCameraChangeListener;
import com.evnodex.monitor.fragments.CameraSetupPage4WirelessNetworkFragment;
import com.evnodex.monitor.fragments.CameraViewFragment;
import com.evnodex.monitor.model.Camera;
import com.evnodex.monitor.model.Resolution;
import com.evnodex.monitor.util.ACAsyncTask;
import com.evnodex.monitor.util.LoggingAndAnalytics;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import uk.co.brademex.videokit.Videokit;

/**
 * CAMERA MANAGER
 *
 * Provides an easy wrapper around the Covia APIs we need
 *
 */
public abstract class CameraManager implements CameraDataListener {

    /**
     * Seconds of quiet after a MOVEMENT_DETECTED event before movementDetected is cleared;
     * receivedSensorInfo schedules the clear at 6 * 1000 - 100 = 5900 ms after the latest event.
     */
    public static final int NO_MOVEMENT_DETECTED_THRESHOLD_FOR_TICK = 6;

    private static final String TAG = "CameraManager";

    /**
     * Camera this manager serves; its id is copied into cameraId, and its name feeds the
     * connection service, the dialogs and analytics.
     */
    protected Camera owner;

    /**
     * The view, the container and the context start null. Each is null-checked before use except
     * context in startRecording, which therefore needs it set before a recording starts.
     */
    protected CameraSurfaceViewInterface surfaceView;
    protected CameraSurfaceView.ACCameraFragment cameraContainer;
    protected Context context;

    /**
     * Static, so a callback added through the static methods fires for every manager that reports
     * that request type. Copy-on-write lists let queueNotification remove completed single blocks
     * while it iterates over them.
     */
    private static ConcurrentHashMap<CoviaApiRequest, CopyOnWriteArrayList<CodeBlock>> notificationCallbacks;
    /**
     * Native handle returned by startLiveStreamingForCamera and handed back to
     * stopLiveStreamingForCamera; it stays 0 until a stream has been started.
     */
    protected long listenerRefPtr = 0;
    /**
     * Native handle of the audio file being streamed to the camera, kept so that the stop call can
     * name that playback.
     */
    private long lullabyRefPtr = 0;

    /**
     * True until the first audio frame of a stream arrives; receivedData then clears it and posts
     * UI message 3 once, while setLiveMode and resetNew set it again.
     */
    private boolean isNew = true;
    private boolean isRecording = false;
    private boolean isTalking = false;
    private boolean motionTickEnabled = false; /* only when sensor is enabled. don't use getter in this class! */
    private boolean motionTickSoundEnabled = false; /* only when sensor is enabled. don't use getter in this class! */
    protected boolean isPlayingLullaby = false;

    /**
     * Requests in flight for this manager. STARTED appends one entry and SUCCEEDED or FAILED
     * removes the first equal entry, so two concurrent calls of one kind leave it empty only when
     * both have finished.
     */
    private List<CoviaApiRequest> queuedNotifications = new CopyOnWriteArrayList<CoviaApiRequest>();
    /**
     * Seconds between runs of the property refresh task; zero or less means
     * setPeriodicUpdateInterval posts no run at all.
     */
    private int periodicUpdateInterval = 0;
    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that constructs the
     * manager, and both periodic tasks run on that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Refreshes the version and battery group, then reposts itself. Because it reads
     * periodicUpdateInterval on each run, a changed interval applies from the next delay on.
     */
    private Runnable mUpdateCameraPropertiesPeriodicTask = new Runnable() {
        @Override
        public void run() {
            updateCameraProperties(false);
            mHandler.postDelayed(this, periodicUpdateInterval * 1000);
        }
    };

    static {
        // Records the current network key at class load, so currentPhoneConnection is non-null
        // afterwards and only a later, real change notifies the native layer.
        updatePhoneConnectionState();

        notificationCallbacks = new ConcurrentHashMap<CoviaApiRequest, CopyOnWriteArrayList<CodeBlock>>();
    }

    /**
     * Copied from the owner at construction; it is the camera key passed to every CameraConnect
     * call and the prefix of every log line.
     */
    protected String cameraId;

    // Recording
    private File recordingVideoFile, recordingAudioFile;
    /**
     * Non-null channels mean a recording is open. receivedData writes raw frames into them and
     * stopRecording closes and nulls them.
     */
    private BufferedOutputStream recordingVideoStream, recordingAudioStream;
    private WritableByteChannel recordingVideoChannel, recordingAudioChannel;

    /**
     * Prefixes each message with the camera id in brackets, so logs from several managers can be
     * told apart.
     */
    private void logInfo(String log) {
        LoggingAndAnalytics.log(Log.INFO, TAG, "[" + cameraId + "] " + log);
    }

    /**
     * Only the owner and its id are set here; the view, container and context start null.
     */
    protected CameraManager(Camera cam) {
        this.owner = cam;
        this.cameraId = cam.getId();
    }

    /***************************************************************************************************
     **** Notifications ********************************************************************************
     ***************************************************************************************************/

    public static enum CoviaApiRequest {
        /**
         * One constant per kind of asynchronous camera call. It is the key into the callback table
         * and, lowercased, the first half of the analytics label written on failure.
         */
        GET_FIRMWARE_VERSION,
        CHECK_NEW_FIRMWARE_VERSION,
        UPDATE_FIRMWARE,
        GET_CONNECTION_MODE,
        GET_NUMBER_OF_CLIENTS_CONNECTED,
        GET_NUMBER_OF_CLIENTS_STREAMING,
        GET_CAMERA_MODE,
        SET_CAMERA_MODE,
        SET_LIVE_MODE,
        SET_IS_RECORDING,
        GET_CAMERA_VOLUME,
        SET_CAMERA_VOLUME,
        GET_MUTE_SPEAKER,
        SET_MUTE_SPEAKER,
        STREAM_VOICE_TO_CAMERA,
        STREAM_AUDIO_FILE_TO_CAMERA,
        GET_MOTION_SENSOR_AVAILABLE,
        GET_MOTION_SENSOR_ENABLED,
        SET_MOTION_SENSOR_ENABLED,
        SET_SENSORS_MONITORING_ENABLED,
        GET_MOTION_THRESHOLD,
        SET_MOTION_THRESHOLD,
        GET_BATTERY_LEVEL,
        GET_NIGHT_LIGHT,
        SET_NIGHT_LIGHT,
        GET_NIGHT_VISION_MODE,
        GET_NIGHT_LIGHT_DIMMER_AVAILABLE,
        GET_NIGHT_LIGHT_LEVEL,
        SET_NIGHT_LIGHT_LEVEL,
        SET_NIGHT_VISION_MODE,
        GET_NIGHT_VISION_STATUS,
        SET_NIGHT_VISION_STATUS,
        POWER_OFF,
        SET_CAMERA_CHANGES_NOTIFICATIONS,
        SET_AP_MODE_PASSWORD
    };

    /**
     * Phases a request reports through queueNotification; only SUCCEEDED and FAILED count as
     * completion.
     */
    private static enum CoviaApiRequestState { STARTED, SUCCEEDED, FAILED };

    /**
     * Dropped from the table after its first success or failure callback; onStart does not remove
     * it.
     */
    public static class SingleCodeBlock extends CodeBlock {
        protected boolean removeOnComplete() { return true; }
    }

    /**
     * Stays registered across completions until removeNotificationCallback is called for it.
     */
    public static class PersistentCodeBlock extends CodeBlock {
        protected boolean removeOnComplete() { return false; }
    }

    /**
     * All three hooks default to doing nothing, so subclasses override only the phases they need.
     * Each hook receives the request and the manager that reported it.
     */
    public static abstract class CodeBlock {

        public void onStart(CoviaApiRequest request, CameraManagerImpl cameraManager) {}
        public void onSuccess(CoviaApiRequest request, CameraManagerImpl cameraManager) {}
        public void onFailure(CoviaApiRequest request, CameraManagerImpl cameraManager) {}

        protected abstract boolean removeOnComplete();
    }

    /**
     * Null blocks are ignored. The list for a request is created on first use, and adding the same
     * block twice makes it fire twice until it is removed twice.
     */
    public static void addNotificationCallback(CoviaApiRequest request, CodeBlock block)
    {
        if (block != null) {
            if (notificationCallbacks.get(request) == null) {
                notificationCallbacks.put(request, new CopyOnWriteArrayList<CodeBlock>());
            }
            notificationCallbacks.get(request).add(block);

            LoggingAndAnalytics.log(TAG, "Added notification callback for " + request + ": " + block);
        }
    }

    /**
     * Removes one occurrence of the block. An absent list is created empty first, so removing from
     * a request with no list changes nothing but the log.
     */
    public static void removeNotificationCallback(CoviaApiRequest request, CodeBlock block) {
        if (block != null) {
            if (notificationCallbacks.get(request) == null) {
                notificationCallbacks.put(request, new CopyOnWriteArrayList<CodeBlock>());
            }
            notificationCallbacks.get(request).remove(block);

            LoggingAndAnalytics.log(TAG, "Removed notification callback for " + request + ": " + block);
        }
    }

    /**
     * Shorthand for STARTED and SUCCEEDED, which carry no exception.
     */
    private void queueNotification(CoviaApiRequestState state, CoviaApiRequest request) {
        queueNotification(state, request, null);
    }

    /**
     * Updates the in-flight list, logs a failure to analytics and then calls every callback for
     * the request. The exception must be non-null when the state is FAILED, because its error is
     * read for the label. STARTED is normally reported on the thread that calls the setter or
     * getter, while SUCCEEDED and FAILED are reported from inside each task's doInBackground.
     */
    @SuppressLint("DefaultLocale")
    private void queueNotification(CoviaApiRequestState state, final CoviaApiRequest request, CoviaException exception) {

        if (state == CoviaApiRequestState.STARTED) {
            queuedNotifications.add(request);
        } else {
            queuedNotifications.remove(request);
        }

        if (state == CoviaApiRequestState.FAILED) {
            // The label joins the lowercased request name and the lowercased error with an equals
            // sign, so a failed GET_CAMERA_MODE produces get_camera_mode= followed by the error.
            String errorAction = request.toString().toLowerCase() + "=" + exception.getCvbmError().toString().toLowerCase();
            LoggingAndAnalytics.logEvent(TAG,
                                         "Covia SDK call failed: " + errorAction,
                                         LoggingAndAnalytics.ANALYTICS_CATEGORY.sdk,
                    LoggingAndAnalytics.ANALYTICS_ACTION.error_occurred,
                    errorAction);
        }

        // Iterating a CopyOnWriteArrayList walks a snapshot, so removing a block mid-loop neither
        // skips nor repeats the others.
        List<CodeBlock> callbacks = notificationCallbacks.get(request);
        if (callbacks != null) {
            for (CodeBlock cb : callbacks) {
                switch (state) {
                    case STARTED:
                        // Every hook receives this manager cast to CameraManagerImpl, so any
                        // manager that reports notifications has to be an instance of that class
                        // or the cast throws.
                        cb.onStart(request, (CameraManagerImpl)this);
                        break;
                    case SUCCEEDED:
                        cb.onSuccess(request, (CameraManagerImpl)this);
                        // Single blocks are removed on either outcome, so one registration sees
                        // exactly one onSuccess or onFailure, from whichever manager completes
                        // that request first.
                        if (cb.removeOnComplete()) {
                            callbacks.remove(cb);
                        }
                        break;
                    case FAILED:
                        cb.onFailure(request, (CameraManagerImpl)this);
                        if (cb.removeOnComplete()) {
                            callbacks.remove(cb);
                        }
                        break;
                }
            }
        }
    }

    /***************************************************************************************************
     **** Context/Setup ********************************************************************************
     ***************************************************************************************************/

    public abstract void isStarting(boolean isStarting);

    /***************************************************************************************************
     **** Updates **************************************************************************************
     ***************************************************************************************************/

    protected void stopUpdates() {
        logInfo("stopUpdates()");

        // Cancels only the property refresh chain; the connection report chain has its own stop
        // method.
        mHandler.removeCallbacks(mUpdateCameraPropertiesPeriodicTask);
    }

    /**
     * Removing the pending run first keeps a single refresh chain however often the interval
     * changes. The first run comes after one full interval, not at once: with 30, version and
     * battery are refreshed at 30 s, 60 s and so on, and 0 stops refreshing.
     */
    protected void setPeriodicUpdateInterval(int sec) {
        logInfo("setPeriodicUpdateInterval(" + sec + ")");

        periodicUpdateInterval = sec;
        mHandler.removeCallbacks(mUpdateCameraPropertiesPeriodicTask);
        if (sec>0) mHandler.postDelayed(mUpdateCameraPropertiesPeriodicTask, sec * 1000);
    }

    /**
     * Fires all thirteen getters once, the eleven settings getters and then version and battery.
     * Each starts its own task, so results and callbacks arrive in no set order.
     */
    protected void updateAllCameraProperties() {
        logInfo("updateAllCameraProperties()");

        updateCameraProperties(true);
        updateCameraProperties(false);
    }

    /**
     * True selects the eleven settings getters; false selects only version and battery, which is
     * the group the periodic task repeats.
     */
    private void updateCameraProperties(boolean regular) {
        logInfo("updateCameraProperties(" + regular + ")");

        if (!regular) {
            updateCameraVersion();
            updateBatteryChargeLevel();
        } else {
           updateNumberOfClientsStreaming();
            updateCameraSpeakerMuted();
            updateCameraVolume();
            updateMotionSensorAvailable();
            updateMotionSensorEnabled();
            updateMotionThreshold();
            updateNightLight();
            updateNightLightDimmerAvailable();
            updateNightLightLevel();
            updateNightVisionMode();
            updateNightVisionStatus();
        }
    }


    /***************************************************************************************************
     **** Camera Info **********************************************************************************
     ***************************************************************************************************/

    public static boolean isApMode() {
        boolean apmode = false;
        // The id comes from native discovery. With no camera discovered, or when the wifi mode
        // query throws, the result stays false.
        String last = getApCameraId();
        if (last != null) {
            try {
                // The native layer answers with an int, which is compared with the ordinal of
                // ACCESS_POINT.
                int camera_mode = CameraConnect.getWifiModeForCamera(last);
                if (camera_mode == CVBM_CAMERA_WIFI_MODE.ACCESS_POINT.ordinal()) {
                    apmode = true;
                } else {
                    apmode = false;
                }
            } catch (CoviaException e) {
                e.printStackTrace();
            }
        }

        LoggingAndAnalytics.log(TAG, "isApMode == " + apmode);
        return apmode;
    }

    /**
     * Static: it reports the camera found by discovery, not this manager's camera.
     */
    public static String getApCameraId() {
        return CameraConnect.getDiscoveredCamera();
    }

    /**
     * Null until the first updateCameraVersion task stores the native answer.
     */
    protected String cameraVersion = null;
    /**
     * This getter's native call is not inside a try, so callbacks receive only STARTED and
     * SUCCEEDED, and the field takes whatever string comes back.
     */
    private void updateCameraVersion() {
        logInfo("updateCameraVersion()");
        queueNotification(CoviaApiRequestState.STARTED, CoviaApiRequest.GET_FIRMWARE_VERSION);
        new ACAsyncTask<Void,Void,Void>("updateCameraVersion()"){
            @Override
            protected Void doInBackground(Void... nothing) {
                super.doInBackground(nothing);

                String cameraVersionLocal = CameraConnect.getFirmwareVersionForCamera(cameraId);
                logInfo("updateCameraVersion received " + cameraVersionLocal);
                cameraVersion = cameraVersionLocal;
                queueNotification(CoviaApiRequestState.SUCCEEDED, CoviaApiRequest.GET_FIRMWARE_VERSION);

                return null;
            }
        }.execute();
    }

    protected String newCameraVersion = null;
    /**
     * On failure newCameraVersion keeps its earlier value, so callbacks should check the outcome
     * before reading it.
     */
    public void checkForNewCameraVersion() {
        logInfo("checkForNewCameraVersion()");
        queueNotification(CoviaApiRequestState.STARTED, CoviaApiRequest.CHECK_NEW_FIRMWARE_VERSION);
        new ACAsyncTask<Void,Void,Void>("checkForNewCameraVersion()"){
            @Override
            protected Void doInBackground(Void... nothing) {
                super.doInBackground(nothing);
                try {
                    newCameraVersion = CameraConnect.checkForFirmwareUpdateForCamera(cameraId);
                    logInfo("checkForNewCameraVersion received " + newCameraVersion);
                    queueNotification(CoviaApiRequestState.SUCCEEDED, CoviaApiRequest.CHECK_NEW_FIRMWARE_VERSION);
                } catch (CoviaException e) {
                    queueNotification(CoviaApiRequestState.FAILED, CoviaApiRequest.CHECK_NEW_FIRMWARE_VERSION, e);
                }
                return null;
            }
        }.execute();
    }

    /**
     * After a successful install it starts a fresh version read before reporting success. That
     * read is a separate task, so UPDATE_FIRMWARE success can arrive before the new cameraVersion
     * is stored.
     */
    protected void installNewCameraVersion() {
        logInfo("installNewCameraVersion()");
        queueNotification(CoviaApiRequestState.STARTED, CoviaApiRequest.UPDATE_FIRMWARE);
        new ACAsyncTask<Void,Void,Void>("installNewCameraVersion()"){
            @Override
            protected Void doInBackground(Void... nothing) {
                super.doInBackground(nothing);
                try {
                    CameraConnect.updateFirmwareForCamera(cameraId);
                    logInfo("installNewCameraVersion succeeded");
                    updateCameraVersion();
                    queueNotification(CoviaApiRequestState.SUCCEEDED, CoviaApiRequest.UPDATE_FIRMWARE);
                } catch (CoviaException e) {
                    queueNotification(CoviaApiRequestState.FAILED, CoviaApiRequest.UPDATE_FIRMWARE, e);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Network key from the last check: "no_network", "not_connected", or a type name with the SSID
     * appended for wifi. Static because it describes the phone, not a camera.
     */
    private static String currentPhoneConnection;

    /**
     * NUM stands for a mode not yet known; the field changes only when setCameraMode or
     * updateCameraMode succeeds.
     */
    private CVBM_CAMERA_MODE cameraMode = CVBM_CAMERA_MODE.NUM;
    protected CVBM_CAMERA_MODE getCameraMode() {
        return cameraMode;
    }
    /**
     * Unlike the threshold and night vision setters, the cached mode is written only after the
     * native call succeeds, so getCameraMode keeps the old mode while the change is pending or
     * after it fails.
     */
    protected void setCameraMode(final CVBM_CAMERA_MODE mode) {
        String log = "setCameraMode(" + mode + ")";
        logInfo(log);
        queueNotification(CoviaApiRequestState.STARTED, CoviaApiRequest.SET_CAMERA_MODE);
        new ACAsyncTask<Void,Void,Void>(log){
            @Override
            protected Void doInBackground(Void... nothing) {
                super.doInBackground(nothing);
                try {
                    CameraConnect.setCameraModeForCamera(cameraId, mode.ordinal());
                    logInfo("setCameraMode succeeded");
                    cameraMode = mode;
                    queueNotification(CoviaApiRequestState.SUCCEEDED, CoviaApiRequest.SET_CAMERA_MODE);
                } catch (CoviaException e) {
                    queueNotification(CoviaApiRequestState.FAILED, CoviaApiRequest.SET_CAMERA_MODE, e);
                }

                return null;
            }
        }.execute();
    }
    public void updateCameraMode() {
        logInfo("updateCameraMode()");
        queueNotification(CoviaApiRequestState.STARTED, CoviaApiRequest.GET_CAMERA_MODE);
        new ACAsyncTask<Void,Void,Void>("updateCameraMode()"){
            @Override
            protected Void doInBackground(Void... nothing) {
                super.doInBackground(nothing);
                try {
                    int cameraModeLocal = CameraConnect.getCameraModeForCamera(cameraId);
                    // The native int is used as an index into the enum's values. An index outside
                    // the enum throws there, and since that is not a CoviaException it is not
                    // turned into FAILED.
                    cameraMode = CVBM_CAMERA_MODE.values()[cameraModeLocal];
                    logInfo("updateCameraMode received " + String.valueOf(cameraMode));
                    queueNotification(CoviaApiRequestState.SUCCEEDED, CoviaApiRequest.GET_CAMERA_MODE);
                } catch (CoviaException e) {
                    queueNotification(CoviaApiRequestState.FAILED, CoviaApiRequest.GET_CAMERA_MODE, e);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Starts DISCONNECTED and is refreshed only by updateConnectionMode.
     */
    protected CVBM_CONNECTION_MODE connectionMode = CVBM_CONNECTION_MODE.DISCONNECTED;
    protected CVBM_CONNECTION_MODE getConnectionMode() {
        return connectionMode;
    }

    /**
     * Same pattern as the other getters: the native int indexes CVBM_CONNECTION_MODE, and the
     * cached value changes only on success.
     */
    private void updateConnectionMode() {
        logInfo("updateConnectionMode()");
        queueNotification(CoviaApiRequestState.STARTED, CoviaApiRequest.GET_CONNECTION_MODE);
        new ACAsyncTask<Void,Void,Void>("updateConnectionMode()"){
            @Override
            protected Void doInBackground(Void... nothing) {
                super.doInBackground(nothing);
                try {
                    int connMode = CameraConnect.getConnectionModeForCamera(cameraId);
                    connectionMode = CVBM_CONNECTION_MODE.values()[connMode];
                    logInfo("updateConnectionMode received " + connectionMode);
                    queueNotification(CoviaApiRequestState.SUCCEEDED, CoviaApiRequest.GET_CONNECTION_MODE);
                } catch (CoviaException e) {
                    queueNotification(CoviaApiRequestState.FAILED, CoviaApiRequest.GET_CONNECTION_MODE, e);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Both client counts start at 1 and keep their last value when a refresh fails.
     */
    protected int numClientsConnected = 1;
    private void updateNumberOfClientsConnected() {
        logInfo("updateNumberOfClientsConnected()");
        queueNotification(CoviaApiRequestState.STARTED, CoviaApiRequest.GET_NUMBER_OF_CLIENTS_CONNECTED);
        new ACAsyncTask<Void,Void,Void>("updateNumberOfClientsConnected()"){
            @Override
            protected Void doInBackground(Void... nothing) {
                super.doInBackground(nothing);
                try {
                    numClientsConnected = CameraConnect.getNumberOfClientsConnectedToCamera(cameraId);
                    logInfo("updateNumberOfClientsConnected received " + numClientsConnected);
                    queueNotification(CoviaApiRequestState.SUCCEEDED, CoviaApiRequest.GET_NUMBER_OF_CLIENTS_CONNECTED);
                } catch (CoviaException e) {
                    queueNotification(CoviaApiRequestState.FAILED, CoviaApiRequest.GET_NUMBER_OF_CLIENTS_CONNECTED, e);
                }
                return null;
            }
        }.execute();
    }

    protected int numClientsStreaming = 1;
    public void updateNumberOfClientsStreaming() {
        logInfo("updateNumberOfClientsStreaming()");
        queueNotification(CoviaApiRequestState.STARTED, CoviaApiRequest.GET_NUMBER_OF_CLIENTS_STREAMING);
        new ACAsyncTask<Void,Void,Void>("updateNumberOfClientsStreaming()"){
            @Override
            protected Void doInBackground(Void... nothing) {
                super.doInBackground(nothing);
                try {
                    numClientsStreaming = CameraConnect.getNumberOfClientsStreamingFromCamera(cameraId);
                    logInfo("updateNumberOfClientsStreaming received " + numClientsStreaming);
                    queueNotification(CoviaApiRequestState.SUCCEEDED, CoviaApiRequest.GET_NUMBER_OF_CLIENTS_STREAMING);
                } catch (CoviaException e) {
                    queueNotification(CoviaApiRequestState.FAILED, CoviaApiRequest.GET_NUMBER_OF_CLIENTS_STREAMING, e);
                }
                return null;
            }
        }.execute();
    }


    /***************************************************************************************************
     **** Audio ****************************************************************************************
     ***************************************************************************************************/

    // Phone speaker playback
    private boolean isPlayingAudio = false;
    public boolean isPlayingAudio() {
        return isPlayingAudio;
    }
    /**
     * Sets isPlayingAudio first, then switches the phone speaker in the native layer and posts UI
     * message 14 with the level to show: phoneVolume when unmuting and 0 when muting.
     */
    protected void setPlayingAudio(boolean shouldPlay) {
        logInfo("setPlayingAudio(" + shouldPlay + ")");
        isPlayingAudio = shouldPlay;
        if (shouldPlay) {
            CameraConnect.unmutePhoneSpeaker();
            if (cameraContainer != null) {
                cameraContainer.postUiMessage(14, phoneVolume);
            }
        } else {
            CameraConnect.mutePhoneSpeaker();
            if (cameraContainer != null) {
                cameraContainer.postUiMessage(14, 0);
            }
        }
        logInfo("setPlayingAudio succeeded");
    }

    private int phoneVolume = 100; // in percent
    /**
     * Order matters for the UI: setPlayingAudio posts the old phoneVolume before the new one is
     * stored, so the container receives two messages and the second carries the new value. Going
     * from 100 to 40 posts 100 and then 40; going to 0 mutes and posts 0 twice.
     */
    public void setAudioVolume(int volume) {
        logInfo("setAudioVolume(" + volume + ")");
        CameraConnect.setPhoneVolume(volume);
        setPlayingAudio(volume > 0);
        phoneVolume = volume;
        if (cameraContainer != null) {
            cameraContainer.postUiMessage(14, volume);
        }
    }
    public int getAudioVolume() {
        return phoneVolume; // in percent
    }

    // Live mode
    private CVBM_LIVE_TYPE liveMode = CVBM_LIVE_TYPE.NUM;
    protected CVBM_LIVE_TYPE getLiveMode() {
        return liveMode;
    }
    protected void setLiveMode(CameraConnect.CVBM_LIVE_TYPE liveMode) {
        setLiveMode(liveMode, null, null);
    }
    /**
     * The resolution comes from the initial resolution in preferences, converted through its cvbm
     * field.
     */
    protected void setLiveMode(CVBM_LIVE_TYPE liveMode, CodeBlock connectedCodeBlock, CodeBlock changeCodeBlock) {
        Resolution sizeDesired = AppPreferences.getInitialResolution();
        setLiveMode(liveMode, sizeDesired.cvbm, connectedCodeBlock, changeCodeBlock);
    }
    /**
     * Values ordered below NUM are streaming types and NUM or later counts as off, so the old and
     * new modes pick one of three transitions: stop, start, or switch between streaming types.
     * Each transition updates liveMode at once, reports SET_LIVE_MODE STARTED, and does the native
     * work in a task that restores the old mode on failure. The blocks passed in are registered on
     * SET_LIVE_MODE only by the branch that uses them, and a call that changes nothing registers
     * neither.
     */
    protected void setLiveMode(final CVBM_LIVE_TYPE liveMode, final CVBM_RESOLUTION resolution, final CodeBlock connectedCodeBlock, final CodeBlock changeCodeBlock) {
        int attempts = 0;

        try {
            if (inSetLiveMode) {
                LoggingAndAnalytics.log(TAG, "Waiting for !inSetLiveMode");
            }
            // Busy-waits on the calling thread for an earlier transition to finish, polling every
            // 10 ms. The break comes after 202 sleeps, so after roughly two seconds the call
            // proceeds even if the flag is still set.
            while (inSetLiveMode) {
                Thread.sleep(10);
                if (attempts++ > 200) {
                    LoggingAndAnalytics.log(TAG, "Gave up waiting on !inSetLiveMode");
                    break;
                }
            }
            LoggingAndAnalytics.log(TAG, "Done waiting inSetLiveMode = " + inSetLiveMode);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Every branch below clears the flag again, either at the end of its task or at once when
        // no transition is needed.
        inSetLiveMode = true;

        logInfo("setLiveMode(" + liveMode + ")");
        isStarting(true);
        // Kept so that a failed native call can restore liveMode.
        final CVBM_LIVE_TYPE previousLiveMode = this.liveMode;

        // ON -> OFF
        if (liveMode.ordinal() >= CVBM_LIVE_TYPE.NUM.ordinal() && liveMode != previousLiveMode) {
            // Written before the task runs, so getLiveMode and receivedData already see the new
            // mode while the stop is still pending.
            this.liveMode = liveMode;
            /* only register the connectedCodeBlock callback when switching to battery mode */
            if (liveMode == CVBM_LIVE_TYPE.ON_BATTERY) {
                // The connected block is registered here only for an ON_BATTERY target; for any
                // other off target it is ignored.
                addNotificationCallback(CoviaApiRequest.SET_LIVE_MODE, connectedCodeBlock);
            }
            queueNotification(CoviaApiRequestState.STARTED, CoviaApiRequest.SET_LIVE_MODE);
            final String log = "stopLiveStreamingForCamera(" + cameraId + ")";
            new ACAsyncTask<Void,Void,Void>(log){
                @Override
                protected Void doInBackground(Void... nothing) {
                    try {
                        logInfo(log);
                        super.doInBackground(nothing);

                        // Uses the handle saved when the stream was started.
                        CameraConnect.stopLiveStreamingForCamera(cameraId, listenerRefPtr);
                        logInfo("stopLiveStreamingForCamera succeeded");

                        // Mutes the phone speaker and tells the container the volume is 0.
                        setAudioVolume(0);

                        queueNotification(CoviaApiRequestState.SUCCEEDED, CoviaApiRequest.SET_LIVE_MODE);
                    } catch (CoviaException e) {
                        CameraManager.this.liveMode = previousLiveMode;
                        queueNotification(CoviaApiRequestState.FAILED, CoviaApiRequest.SET_LIVE_MODE, e);
                    }

                    // Reached after success or failure alike, so this path always releases the
                    // starting indicator and the flag.
                    isStarting(false);
                    inSetLiveMode = false;

                    return null;
                }
            }.execute();

            // OFF -> ON
        } else if (previousLiveMode.ordinal() >= CVBM_LIVE_TYPE.NUM.ordinal() && liveMode.ordinal() < CVBM_LIVE_TYPE.NUM.ordinal()) {
            // Re-arms the first-audio-frame message for the new stream.
            isNew = true;
            addNotificationCallback(CoviaApiRequest.SET_LIVE_MODE, connectedCodeBlock);
            this.liveMode = liveMode;
            queueNotification(CoviaApiRequestState.STARTED, CoviaApiRequest.SET_LIVE_MODE);

            final String log = "startLiveStreamingForCamera(" + cameraId + ")";
            new ACAsyncTask<Void,Void,Void>(log){
                @Override
                protected Void doInBackground(Void... nothing) {
                    try {
                        logInfo(log);
                        super.doInBackground(nothing);

                        // Passing this manager as listener routes the stream's frames to
                        // receivedData and its events to receivedInfo; the returned handle is kept
                        // for the later stop.
                        listenerRefPtr = CameraConnect.startLiveStreamingForCamera(cameraId, resolution.ordinal(), liveMode.ordinal(), CameraManager.this);
                        logInfo("startLiveStreamingForCamera returned " + listenerRefPtr);
                        // Streams that carry audio start with the phone at full volume; video-only
                        // streams start muted.
                        setAudioVolume(liveMode == CVBM_LIVE_TYPE.BOTH || liveMode == CVBM_LIVE_TYPE.AUDIO_ONLY ? 100 : 0);

                        // FIXME
                        // we should wait for completion before un-setting inSetLiveMode bool, since this is async
                        // meaning that this attempt may not have succeeded before a later-queued one

                        queueNotification(CoviaApiRequestState.SUCCEEDED, CoviaApiRequest.SET_LIVE_MODE);
                    } catch (CoviaException e) {
                        CameraManager.this.liveMode = previousLiveMode;
                        queueNotification(CoviaApiRequestState.FAILED, CoviaApiRequest.SET_LIVE_MODE, e);
                        // When the camera is not ready, the task waits one second and calls
                        // setLiveMode again from inside itself. liveMode has already been restored
                        // to the earlier off value, so the retry takes this same start branch,
                        // reports a new STARTED and registers the connected block again. No
                        // attempt count is kept, so this repeats every second for as long as the
                        // error is CVBM_NOT_READY.
                        if (e.getCvbmError() == CVBM_ERR.CVBM_NOT_READY) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException ie) {
                            }
                            // Cleared before the retry so that its wait loop does not stall;
                            // isStarting(false) is left to the retry's own task.
                            inSetLiveMode = false;
                            setLiveMode(liveMode, resolution, connectedCodeBlock, changeCodeBlock);
                            return null;
                        }
                    }

                    isStarting(false);
                    inSetLiveMode = false;

                    return null;
                }
            }.execute();

            // INTERNAL - ON -> ON
        } else if (previousLiveMode.ordinal() < CVBM_LIVE_TYPE.NUM.ordinal() && liveMode.ordinal() < CVBM_LIVE_TYPE.NUM.ordinal()
                && previousLiveMode != liveMode) {

            // Only the change block is registered for a switch between streaming types.
            addNotificationCallback(CoviaApiRequest.SET_LIVE_MODE, changeCodeBlock);
            this.liveMode = liveMode;
            queueNotification(CoviaApiRequestState.STARTED, CoviaApiRequest.SET_LIVE_MODE);
            final String log = "setLiveStreamingModeForCamera(" + cameraId + ", " + liveMode + ")";
            new ACAsyncTask<Void,Void,Void>(log){
                @Override
                protected Void doInBackground(Void... nothing) {
                    try {
                        logInfo(log);
                        super.doInBackground(nothing);
                        CameraConnect.setLiveStreamingModeForCamera(cameraId, liveMode.ordinal());
                        logInfo("setLiveStreamingModeForCamera succeeded");
                        // Switching to a type with audio leaves the current phone volume as it is;
                        // switching to video only mutes it.
                        if (liveMode == CVBM_LIVE_TYPE.BOTH || liveMode == CVBM_LIVE_TYPE.AUDIO_ONLY) {
                            // noop
                        } else {
                            setAudioVolume(0);
                        }
                        queueNotification(CoviaApiRequestState.SUCCEEDED, CoviaApiRequest.SET_LIVE_MODE);
                    } catch (CoviaException e) {
                        CameraManager.this.liveMode = previousLiveMode;
                        queueNotification(CoviaApiRequestState.FAILED, CoviaApiRequest.SET_LIVE_MODE, e);
                    }

                    isStarting(false);
                    inSetLiveMode = false;

                    return null;
                }
            }.execute();
        } else {
            // The mode is unchanged, so nothing is sent to the camera and no notification is
            // reported.
            isStarting(false);
            inSetLiveMode = false;
        }
    }
    /**
     * Set while a live-mode transition is in progress and cleared by its task; setLiveMode waits
     * on it before starting the next transition.
     */
    private boolean inSetLiveMode = false;

    public boolean isRecording() {
        return isRecording;
    }
    
    public void startRecording() {
        // Set before the files are opened. If a file cannot be created, the exception is printed,
        // any channel not opened stays null so receivedData skips it, and the native recording
        // still starts.
        isRecording = true;

        try {
            SimpleDateFormat formatter;
            formatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
            String currentDateandTime = formatter.format(new Date());

            // Video
            recordingVideoFile = new File(context.getExternalFilesDir(null), "recording_" + currentDateandTime + ".h264");
            // Raw H.264 and raw PCM go to two files in the app's external files directory, both
            // named with the same yyyyMMdd_HHmmss stamp, so the pair from one recording share a
            // name.
            LoggingAndAnalytics.log(TAG, "Writing AVC video data to " + recordingVideoFile);
            recordingVideoStream = new BufferedOutputStream(new FileOutputStream(recordingVideoFile));
            recordingVideoChannel = Channels.newChannel(recordingVideoStream);

            // Audio
            recordingAudioFile = new File(context.getExternalFilesDir(null), "recording_" + currentDateandTime + ".pcm");
            LoggingAndAnalytics.log(TAG, "Writing RAW audio data to " + recordingAudioFile);
            recordingAudioStream = new BufferedOutputStream(new FileOutputStream(recordingAudioFile));
            recordingAudioChannel = Channels.newChannel(recordingAudioStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // Started after the channels exist, so the first recording frames from receivedData
        // already have a place to go.
        CameraConnect.startRecording();
    }

    public void stopRecording(final File thumbnailFile, final long recordingLength, final CameraViewFragment.MediaCaptureCallback mediaCaptureCallback) {
        // Does nothing when no video channel is open, and in that case isRecording is left as it
        // is.
        if (recordingVideoChannel != null) {
            CameraConnect.stopRecording();
            try {
                // Closing flushes the buffered streams, so the raw files are complete before the
                // muxing task reads them.
                recordingVideoChannel.close();
                recordingVideoChannel = null;
                recordingVideoStream.close();
                recordingVideoStream = null;

                recordingAudioChannel.close();
                recordingAudioChannel = null;
                recordingAudioStream.close();
                recordingAudioStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The muxed MP4 goes to the shared Movies directory under a new timestamp, and mkdirs
            // makes sure the directory exists before ffmpeg writes there.
            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
            final File videoFile = new File(path, "angelcare-recording_" + formatter.format(new Date()) + ".mp4");
            path.mkdirs();

            LoggingAndAnalytics.log(TAG, "Muxing " + recordingVideoFile + " and " + recordingAudioFile + " into " + videoFile);
            // Muxing runs in a task so that stopRecording returns at once; the raw files are
            // removed, the video is registered and the callback fires only after it.
            new ACAsyncTask<Void,Void,Void>("Videokit (ffmpeg) encoding") {
                @Override
                protected Void doInBackground(Void... nothing) {
                    super.doInBackground(nothing);
                    // The command reads the raw H.264 file and the raw audio as 8000 Hz samples,
                    // copies the video stream unchanged, encodes the audio with libfaac at 32
                    // kbit/s, 44000 Hz mono, and -y overwrites any file with the same name.
                    Videokit vk = new Videokit();
                    // -f s16le (Signed 16-bit little-endian)
                    String[] cmd = new String[] {
                            "ffmpeg",
                            "-f",
                            "h264",
                            "-i",
                            recordingVideoFile.toString(),
                            "-f",
                            "s16le",
                            "-ar",
                            "8000",
                            "-i",
                            recordingAudioFile.toString(),
                            "-vcodec",
                            "copy",
                            "-acodec",
                            "libfaac",
                            "-ab",
                            "32k",
                            "-ar",
                            "44000",
                            "-ac",
                            "1",
                            "-y",
                            videoFile.toString()
                    };
                    // Logs the command with commas replaced by spaces, so it reads as a shell
                    // line.
                    LoggingAndAnalytics.log("ACAsyncTask", Api.implode(Arrays.asList(cmd)).replaceAll(",", " "));
                    vk.run(cmd);

                    // Tell everyone who could be interested: the media scanner adds the file to the media
                    // store (a row inserted with its path is rejected since Android 10)

                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(videoFile));
                    ACApplication.self.sendBroadcast(intent);

                    // Recycling
                    recordingVideoFile.delete();
                    // The raw files are deleted only after vk.run returns.
                    recordingAudioFile.delete();
                    // The thumbnail, the final video and the length the caller measured are stored
                    // together in preferences.
                    AppPreferences.addVideo(thumbnailFile, videoFile, recordingLength);

                    if (mediaCaptureCallback != null) {
                        mediaCaptureCallback.onMediaCaptureComplete(videoFile);
                    }

                    // Cleared only after muxing, so isRecording() stays true until the MP4 exists.
                    isRecording = false;

                    return null;
                }
            }.execute();
        }
    }

    // Stream audio to device
    protected void startStreamingAudioFileToCamera(final File input) {
        // isPlayingLullaby turns true only after the native start succeeds. This manager is the
        // listener, so playback events arrive in receivedLullabyInfo.
        String toLog = "startStreamingAudioFileToCamera(" + input + ")";
        logInfo(toLog);
        queueNotification(CoviaApiRequestState.STARTED, CoviaApiRequest.STREAM_AUDIO_FILE_TO_CAMERA);
        new ACAsyncTask<Void,Void,Void>(toLog){
            @Override
            protected Void doInBackground(Void... nothing) {
                super.doInBackground(nothing);

                try {
                    // Kept apart from listenerRefPtr, which the live-stream stop uses.
                    lullabyRefPtr = CameraConnect.startStreamingAudioFileToCamera(cameraId, input.getAbsolutePath(), CameraManager.this);
                    logInfo("startStreamingAudioFileToCamera received ptr " + lullabyRefPtr);
                    queueNotification(CoviaApiRequestState.SUCCEEDED, CoviaApiRequest.STREAM_AUDIO_FILE_TO_CAMERA);

                    isPlayingLullaby = true;
                } catch (CoviaException e) {
                    queueNotification(CoviaApiRequestState.FAILED, CoviaApiRequest.STREAM_AUDIO_FILE_TO_CAMERA, e);
                }

                return null;
            }
        }.execute();
    }
    /**
     * Start and stop both report STREAM_AUDIO_FILE_TO_CAMERA, so a callback cannot tell them apart
     * by request alone.
     */
    protected void stopStreamingAudioFileToCamera() {
        logInfo("stopStreamingAudioFileToCamera()");
        queueNotification(CoviaApiRequestState.STARTED, CoviaApiRequest.STREAM_AUDIO_FILE_TO_CAMERA);
        // Cleared at once so the UI shows the stop immediately; a failed stop sets it back to
        // true.
        isPlayingLullaby = false;
        // The handle of the lullaby playing now: a start asked after this stop may run first.
        final long lullabyHandle = lullabyRefPtr;
        new ACAsyncTask<Void,Void,Void>("stopStreamingAudioFileToCamera()"){
            @Override
            protected Void doInBackground(Void... nothing) {
                super.doInBackground(nothing);
                try {
                    CameraConnect.stopStreamingAudioFileToCamera(cameraId, lullabyHandle);
                    logInfo("stopStreamingAudioFileToCamera succeeded");
                    queueNotification(CoviaApiRequestState.SUCCEEDED, CoviaApiRequest.STREAM_AUDIO_FILE_TO_CAMERA);
                } catch (CoviaException e) {
                    queueNotification(CoviaApiRequestState.FAILED, CoviaApiRequest.STREAM_AUDIO_FILE_TO_CAMERA, e);
                    isPlayingLullaby = true;
                }
                return null;
            }
        }.execute();
    }

    public boolean isTalking() {
        return isTalking;
    }

    // Stream voice to device
    protected void startStreamingAudioDataToCamera() {
        // Two chained steps: talk mode is switched on first, and only then is a second task
        // started to stream voice. A failure in either step reports FAILED and leaves isTalking
        // false.
        logInfo("startStreamingAudioDataToCamera()");
        queueNotification(CoviaApiRequestState.STARTED, CoviaApiRequest.STREAM_VOICE_TO_CAMERA);
        new ACAsyncTask<Void,Void,Void>("startStreamingAudioDataToCamera()"){
            @Override
            protected Void doInBackground(Void... nothing) {
                super.doInBackground(nothing);
                try {
                    CameraConnect.setTalkMode(cameraId, true);
                    logInfo("setTalkMode succeeded");
                    new ACAsyncTask<Void,Void,Void>("startStreamingAudioDataToCamera()"){
                        @Override
                        protected Void doInBackground(Void... nothing) {
                            super.doInBackground(nothing);
                            try {
                                CameraConnect.startStreamingAudioDataToCamera(cameraId);
                                logInfo("startStreamingAudioDataToCamera succeeded");
                                queueNotification(CoviaApiRequestState.SUCCEEDED, CoviaApiRequest.STREAM_VOICE_TO_CAMERA);
                                // Set only after both steps have succeeded.
                                isTalking = true;
                            } catch (CoviaException e) {
                                queueNotification(CoviaApiRequestState.FAILED, CoviaApiRequest.STREAM_VOICE_TO_CAMERA, e);
                            }
                            return null;
                        }
                    }.execute();
                } catch (CoviaException e) {
                    queueNotification(CoviaApiRequestState.FAILED, CoviaApiRequest.STREAM_VOICE_TO_CAMERA, e);
                }
                return null;
            }
        }.execute();
    }
    protected void stopStreamingAudioDataToCamera() {
        logInfo("stopStreamingAudioDataToCamera()");
        // Cleared eagerly. The teardown runs in the reverse order of the start, stopping the voice
        // stream before talk mode is switched off.
        isTalking = false;
        queueNotification(CoviaApiRequestState.STARTED, CoviaApiRequest.STREAM_VOICE_TO_CAMERA);
        new ACAsyncTask<Void,Void,Void>("stopStreamingAudioDataToCamera()"){
            @Override
            protected Void doInBackground(Void... nothing) {
                super.doInBackground(nothing);
                try {
                    CameraConnect.stopStreamingAudioDataToCamera(cameraId);
                    logInfo("stopStreamingAudioDataToCamera succeeded");
                        /*
                         * Fixme we should wait for AUDIO:SEND:STREAM:FILE:STOP:SUCCEED before doing this
                         */
                    new ACAsyncTask<Void,Void,Void>("stopStreamingAudioDataToCamera()"){
                        @Override
                        protected Void doInBackground(Void... nothing) {
                            super.doInBackground(nothing);
                            try {
                                // Runs only if stopping the stream succeeded. A failure here sets
                                // isTalking back to true, while a failure of the stream stop
                                // leaves it false.
                                CameraConnect.setTalkMode(cameraId, false);
                                logInfo("setTalkMode succeeded");
                                queueNotification(CoviaApiRequestState.SUCCEEDED, CoviaApiRequest.STREAM_VOICE_TO_CAMERA);
                            } catch (CoviaException e) {
                                isTalking = true;
                                queueNotification(CoviaApiRequestState.FAILED, CoviaApiRequest.STREAM_VOICE_TO_CAMERA, e);
                            }
                            return null;
                        }
                    }.execute();
                } catch (CoviaException e) {
                    queueNotification(CoviaApiRequestState.FAILED, CoviaApiRequest.STREAM_VOICE_TO_CAMERA, e);
                }
                return null;
            }
        }.execute();

    }


    /***************************************************************************************************
     **** Settings *************************************************************************************
     ***************************************************************************************************/
    
    // Mute speaker
    protected boolean isCameraSpeakerMuted = false;
    /**
     * The native call takes 1 for muted and 0 for unmuted; the cached flag changes only after
     * success.
     */
    protected void setCameraSpeakerMuted(final boolean withMuting) {
        String log = "setCameraSpeakerMuted(" + withMuting + ")";
        logInfo(log);
        queueNotification(CoviaApiRequestState.STARTED, CoviaApiRequest.SET_MUTE_SPEAKER);
        new ACAsyncTask<Void,Void,Void>(log){
            @Override
            protected Void doInBackground(Void... nothing) {
                super.doInBackground(nothing);
                try {
                    CameraConnect.muteSpeakerForCamera(cameraId, withMuting ? 1 : 0);
                    logInfo("setCameraSpeakerMuted succeeded");
                    isCameraSpeakerMuted = withMuting;
                    queueNotification(CoviaApiRequestState.SUCCEEDED, CoviaApiRequest.SET_MUTE_SPEAKER);
                } catch (CoviaException e) {
                    queueNotification(CoviaApiRequestState.FAILED, CoviaApiRequest.SET_MUTE_SPEAKER, e);
                }
                return null;
            }
        }.execute();
    }
    public void updateCameraSpeakerMuted() {
        logInfo("updateCameraSpeakerMuted()");
        queueNotification(CoviaApiRequestState.STARTED, CoviaApiRequest.GET_MUTE_SPEAKER);
        new ACAsyncTask<Void,Void,Void>("updateCameraSpeakerMuted()") {
            @Override
            protected Void doInBackground(Void... nothing) {
                super.doInBackground(nothing);
                try {
                    int cameraSpeakerMuted = CameraConnect.getSpeakerMutedForCamera(cameraId);
                    // Only a 1 counts as muted; any other answer reads as unmuted.
                    isCameraSpeakerMuted = cameraSpeakerMuted == 1;
                    logInfo("updateCameraSpeakerMuted received " + isCameraSpeakerMuted);
                    queueNotification(CoviaApiRequestState.SUCCEEDED, CoviaApiRequest.GET_MUTE_SPEAKER);
                } catch (CoviaException e) {
                    queueNotification(CoviaApiRequestState.FAILED, CoviaApiRequest.GET_MUTE_SPEAKER, e);
                }
                return null;
            }
        }.execute();
    }

    // Motion sensor
    protected boolean isMotionSensorAvailable = true;
    /**
     * Until the first refresh, availability defaults to true, enabled to false and the threshold
     * to MID.
     */
    protected boolean motionSensorEnabled = false;
    protected boolean sensorsMonitoringEnabled = false;
    protected CVBM_MOVING_THRESHOLD motionSensorThreshold = CVBM_MOVING_THRESHOLD.MID;
    /**
     * -1 until the first battery read succeeds.
     */
    protected int batteryLevel = -1;

    public void updateMotionSensorAvailable() {
        logInfo("updateMotionSensorAvailable()");
        queueNotification(CoviaApiRequestState.STARTED, CoviaApiRequest.GET_MOTION_SENSOR_AVAILABLE);
        new ACAsyncTask<Void,Void,Void>("updateMotionSensorAvailable()") {
            @Override
            protected Void doInBackground(Void... nothing) {
                super.doInBackground(nothing);
                try {
                    int motionSensorAvailableLocal = CameraConnect.getMotionSensorAvailable(cameraId);
                    // Only a 1 counts as available.
                    isMotionSensorAvailable = motionSensorAvailableLocal == 1;
                    logInfo("updateMotionSensorAvailable received " + isMotionSensorAvailable);
                    queueNotification(CoviaApiRequestState.SUCCEEDED, CoviaApiRequest.GET_MOTION_SENSOR_AVAILABLE);
                } catch (CoviaException e) {
                    queueNotification(CoviaApiRequestState.FAILED, CoviaApiRequest.GET_MOTION_SENSOR_AVAILABLE, e);
                }
                return null;
            }
        }.execute();
    }
    public boolean isMotionSensorAvailable() {
        return isMotionSensorAvailable;
    }

    /**
     * Acts only on a change: off to on starts native monitoring with this manager as listener, on
     * to off stops it, and an unchanged value reports nothing. The field is written at once and
     * restored if the native call fails.
     */
    protected void setSensorMonitoring(final boolean sensorsMonitoringEnabled) {
        String log = "setSensorMonitoring(" + sensorsMonitoringEnabled + ")";
        logInfo(log);
        final boolean sensorOldState = this.sensorsMonitoringEnabled;
        this.sensorsMonitoringEnabled = sensorsMonitoringEnabled;
        if (!sensorOldState && sensorsMonitoringEnabled) {
            queueNotification(CoviaApiRequestState.STARTED, CoviaApiRequest.SET_SENSORS_MONITORING_ENABLED);
            new ACAsyncTask<Void,Void,Void>(log) {
                @Override
                protected Void doInBackground(Void... nothing) {
                    super.doInBackground(nothing);
                    try {
                        // Passing this manager routes the camera's sensor events to
                        // receivedSensorInfo.
                        CameraConnect.startSensorMonitoringForCamera(cameraId, CameraManager.this);
                        logInfo("setSensorMonitoring succeeded");
                        queueNotification(CoviaApiRequestState.SUCCEEDED, CoviaApiRequest.SET_SENSORS_MONITORING_ENABLED);
                    } catch (CoviaException e) {
                        CameraManager.this.sensorsMonitoringEnabled = sensorOldState;
                        queueNotification(CoviaApiRequestState.FAILED, CoviaApiRequest.SET_SENSORS_MONITORING_ENABLED, e);
                    }
                    return null;
                }
            }.execute();
        } else if (sensorOldState && !sensorsMonitoringEnabled) {
            queueNotification(CoviaApiRequestState.STARTED, CoviaApiRequest.SET_SENSORS_MONITORING_ENABLED);
            new ACAsyncTask<Void,Void,Void>(log) {
                @Override
                protected Void doInBackground(Void... nothing) {
                    super.doInBackground(nothing);
                    try {
                        CameraConnect.stopSensorMonitoringForCamera(cameraId);
                        logInfo("setSensorMonitoring succeeded");
                        queueNotification(CoviaApiRequestState.SUCCEEDED, CoviaApiRequest.SET_SENSORS_MONITORING_ENABLED);
                    } catch (CoviaException e) {
                        CameraManager.this.sensorsMonitoringEnabled = sensorOldState;
                        queueNotification(CoviaApiRequestState.FAILED, CoviaApiRequest.SET_SENSORS_MONITORING_ENABLED, e);
                    }
                    return null;
                }
            }.execute();
        }
    }
    /**
     * Monitoring counts only if the camera also reports the motion sensor as available.
     */
    private boolean isSensorsMonitoringEnabled() {
        return sensorsMonitoringEnabled && isMotionSensorAvailable();
    }

    /**
     * Written eagerly so readers see the new threshold at once; the ordinal is sent, and a failure
     * restores the previous value.
     */
    public void setMotionThreshold(final CVBM_MOVING_THRESHOLD threshold) {
        String log = "setMotionThreshold(" + threshold + ")";
        logInfo(log);
        final CVBM_MOVING_THRESHOLD previousThreshold = motionSensorThreshold;
        motionSensorThreshold = threshold;
        queueNotification(CoviaApiRequestState.STARTED, CoviaApiRequest.SET_MOTION_THRESHOLD);
        new ACAsyncTask<Void,Void,Void>(log) {
            @Override
            protected Void doInBackground(Void... nothing) {
                super.doInBackground(nothing);
                try {
                    CameraConnect.setSensorMotionThresholdForCamera(cameraId, threshold.ordinal());
                    logInfo("setMotionThreshold succeeded");
                    queueNotification(CoviaApiRequestState.SUCCEEDED, CoviaApiRequest.SET_MOTION_THRESHOLD);
                } catch (CoviaException e) {
                    motionSensorThreshold = previousThreshold;
                    queueNotification(CoviaApiRequestState.FAILED, CoviaApiRequest.SET_MOTION_THRESHOLD, e);
                }
                return null;
            }
        }.execute();
    }

    public void updateMotionThreshold() {
        logInfo("updateMotionThreshold()");
        queueNotification(CoviaApiRequestState.STARTED, CoviaApiRequest.GET_MOTION_THRESHOLD);
        new ACAsyncTask<Void,Void,Void>("updateMotionThreshold()") {
            @Override
            protected Void doInBackground(Void... nothing) {
                super.doInBackground(nothing);
                try {
                    int threshold = CameraConnect.getMotionSensorThresholdForCamera(cameraId);
                    // The native int indexes CVBM_MOVING_THRESHOLD; an out-of-range value throws
                    // there instead of being reported as FAILED.
                    motionSensorThreshold = CVBM_MOVING_THRESHOLD.values()[threshold];
                    logInfo("updateMotionThreshold received " + motionSensorThreshold);
                    queueNotification(CoviaApiRequestState.SUCCEEDED, CoviaApiRequest.GET_MOTION_THRESHOLD);
                } catch (CoviaException e) {
                    queueNotification(CoviaApiRequestState.FAILED, CoviaApiRequest.GET_MOTION_THRESHOLD, e);
                }
                return null;
            }
        }.execute();
    }

    private void updateBatteryChargeLevel() {
        logInfo("updateBatteryChargeLevel()");
        queueNotification(CoviaApiRequestState.STARTED, CoviaApiRequest.GET_BATTERY_LEVEL);
        new ACAsyncTask<Void,Void,Void>("updateBatteryChargeLevel()") {
            @Override
            protected Void doInBackground(Void... nothing) {
                super.doInBackground(nothing);
                try {
                    // The native value is stored as is; -1 remains until a read succeeds.
                    batteryLevel = CameraConnect.getBatteryChargeForCamera(cameraId);
                    logInfo("updateBatteryChargeLevel received " + batteryLevel);
                    queueNotification(CoviaApiRequestState.SUCCEEDED, CoviaApiRequest.GET_BATTERY_LEVEL);
                } catch (CoviaException e) {
                    queueNotification(CoviaApiRequestState.FAILED, CoviaApiRequest.GET_BATTERY_LEVEL, e);
                }
                return null;
            }
        }.execute();
    }

    // Night light
    protected boolean isNightLightOn = false;
    protected boolean isNightLightDimmerAvailable = false;
    /**
     * -1 until a level is read or set; getNightLightLevel reports 0 in its place while the light
     * is off.
     */
    protected int nightLightLevel = -1; // 0-100
    /**
     * Sent as 1 or 0. The cached flag changes only after success, unlike the night vision setters.
     */
    protected void setNightLight(final boolean enabled) {
        String log = "setNightLight(" + enabled + ")";
        logInfo(log);
        queueNotification(CoviaApiRequestState.STARTED, CoviaApiRequest.SET_NIGHT_LIGHT);
        new ACAsyncTask<Void,Void,Void>(log) {
            @Override
            protected Void doInBackground(Void... nothing) {
                super.doInBackground(nothing);
                try {
                    CameraConnect.setNightLightForCamera(cameraId, enabled ? 1 : 0);
                    logInfo("setNightLight succeeded");
                    isNightLightOn = enabled;
                    queueNotification(CoviaApiRequestState.SUCCEEDED, CoviaApiRequest.SET_NIGHT_LIGHT);
                } catch (CoviaException e) {
                    queueNotification(CoviaApiRequestState.FAILED, CoviaApiRequest.SET_NIGHT_LIGHT, e);
                }
                return null;
            }
        }.execute();
    }

    public void updateNightLight() {
        logInfo("updateNightLight()");
        queueNotification(CoviaApiRequestState.STARTED, CoviaApiRequest.GET_NIGHT_LIGHT);
        new ACAsyncTask<Void,Void,Void>("updateNightLight()") {
            @Override
            protected Void doInBackground(Void... nothing) {
                super.doInBackground(nothing);
                try {
                    int on = CameraConnect.getNightLightForCamera(cameraId);
                    // Only 1 counts as on.
                    isNightLightOn = on == 1;
                    logInfo("updateNightLight received " + isNightLightOn);
                    queueNotification(CoviaApiRequestState.SUCCEEDED, CoviaApiRequest.GET_NIGHT_LIGHT);
                } catch (CoviaException e) {
                    queueNotification(CoviaApiRequestState.FAILED, CoviaApiRequest.GET_NIGHT_LIGHT, e);
                }
                return null;
            }
        }.execute();
    }

    /**
     * These defaults hold until the first refresh or set.
     */
    private CVBM_NIGHTVISION_MODE nightVisionMode = CVBM_NIGHTVISION_MODE.AUTO;
    private CVBM_NIGHTVISION_STATUS nightVisionStatus = CVBM_NIGHTVISION_STATUS.OFF;

    protected CVBM_NIGHTVISION_MODE getNightVisionMode() {
        return nightVisionMode;
    }

    protected void setNightVisionMode(final CVBM_NIGHTVISION_MODE mode) {
        String log = "setNightVisionMode(" + mode + ")";
        logInfo(log);
        // Written eagerly and restored on failure; the mode ordinal is sent to the camera.
        final CVBM_NIGHTVISION_MODE previousMode = nightVisionMode;
        nightVisionMode = mode;
        queueNotification(CoviaApiRequestState.STARTED, CoviaApiRequest.SET_NIGHT_VISION_MODE);
        new ACAsyncTask<Void,Void,Void>(log) {
            @Override
            protected Void doInBackground(Void... nothing) {
                super.doInBackground(nothing);
                try {
                    CameraConnect.setNightVisionModeForCamera(cameraId, mode.ordinal());
                    logInfo("setNightVisionMode succeeded");
                    queueNotification(CoviaApiRequestState.SUCCEEDED, CoviaApiRequest.SET_NIGHT_VISION_MODE);
                } catch (CoviaException e) {
                    nightVisionMode = previousMode;
                    queueNotification(CoviaApiRequestState.FAILED, CoviaApiRequest.SET_NIGHT_VISION_MODE, e);
                }
                return null;
            }
        }.execute();
    }

    public void updateNightVisionMode() {
        logInfo("updateNightVisionMode()");
        queueNotification(CoviaApiRequestState.STARTED, CoviaApiRequest.GET_NIGHT_VISION_MODE);
        new ACAsyncTask<Void,Void,Void>("updateNightVisionMode()") {
            @Override
            protected Void doInBackground(Void... nothing) {
                super.doInBackground(nothing);
                try {
                    int mode = CameraConnect.getNightVisionModeForCamera(cameraId);
                    // Same ordinal indexing as the other enum getters.
                    nightVisionMode = CVBM_NIGHTVISION_MODE.values()[mode];
                    logInfo("updateNightVisionMode received " + String.valueOf(nightVisionMode));
                    queueNotification(CoviaApiRequestState.SUCCEEDED, CoviaApiRequest.GET_NIGHT_VISION_MODE);
                } catch (CoviaException e) {
                    queueNotification(CoviaApiRequestState.FAILED, CoviaApiRequest.GET_NIGHT_VISION_MODE, e);
                }
                return null;
            }
        }.execute();
    }

    protected CVBM_NIGHTVISION_STATUS getNightVisionStatus() {
        return nightVisionStatus;
    }

    protected void setNightVisionStatus(final CVBM_NIGHTVISION_STATUS status) {
        String log = "setNightVisionStatus(" + status + ")";
        logInfo(log);
        // Written eagerly and restored on failure; the status ordinal is sent to the camera.
        final CVBM_NIGHTVISION_STATUS previousStatus = nightVisionStatus;
        nightVisionStatus = status;
        queueNotification(CoviaApiRequestState.STARTED, CoviaApiRequest.SET_NIGHT_VISION_STATUS);
        new ACAsyncTask<Void,Void,Void>(log) {
            @Override
            protected Void doInBackground(Void... nothing) {
                super.doInBackground(nothing);
                try {
                    CameraConnect.setNightVisionStatusForCamera(cameraId, status.ordinal());
                    logInfo("setNightVisionStatus succeeded");
                    queueNotification(CoviaApiRequestState.SUCCEEDED, CoviaApiRequest.SET_NIGHT_VISION_STATUS);
                } catch (CoviaException e) {
                    nightVisionStatus = previousStatus;
                    queueNotification(CoviaApiRequestState.FAILED, CoviaApiRequest.SET_NIGHT_VISION_STATUS, e);
                }
                return null;
            }
        }.execute();
    }

    public void updateNightVisionStatus() {
        logInfo("updateNightVisionStatus()");
        queueNotification(CoviaApiRequestState.STARTED, CoviaApiRequest.GET_NIGHT_VISION_STATUS);
        new ACAsyncTask<Void,Void,Void>("updateNightVisionStatus()") {
            @Override
            protected Void doInBackground(Void... nothing) {
                super.doInBackground(nothing);
                try {
                    int status = CameraConnect.getNightVisionStatusForCamera(cameraId);
                    nightVisionStatus = CVBM_NIGHTVISION_STATUS.values()[status];
                    logInfo("updateNightVisionStatus received " + String.valueOf(nightVisionStatus));
                    queueNotification(CoviaApiRequestState.SUCCEEDED, CoviaApiRequest.GET_NIGHT_VISION_STATUS);
                } catch (CoviaException e) {
                    queueNotification(CoviaApiRequestState.FAILED, CoviaApiRequest.GET_NIGHT_VISION_STATUS, e);
                }
                return null;
            }
        }.execute();
    }

    /***************************************************************************************************
     **** Audio/Video callbacks ************************************************************************
     ***************************************************************************************************/
    public void receivedData(int direction, ByteBuffer buf, long sendCount, int width, int height){
        // Video frames are drawn only when the current live mode includes video and a surface view
        // is present; otherwise they are dropped.
        if (direction == 0) { // direction == 0 is a frame of video data
            if (liveMode == CVBM_LIVE_TYPE.BOTH || liveMode == CVBM_LIVE_TYPE.VIDEO_ONLY) {
                if (surfaceView != null) {
                    if (buf == null) {
                        // No frame data: restart the live stream
                        setLiveMode(CVBM_LIVE_TYPE.NUM);
                        // The stop is queued first. The start call then waits on inSetLiveMode,
                        // for up to about two seconds, before restarting with both audio and
                        // video, whatever type was running before.
                        setLiveMode(CVBM_LIVE_TYPE.BOTH);
                    } else {
                        // Draws the frame with the counter and dimensions the stream supplied.
                        surfaceView.drawFrame(buf, sendCount, width, height);
                    }
                }
            }
        } else if (direction == 1) { // direction == 1 is a frame of audio data
            if (buf != null) {
                // Posts UI message 3 with the owner once per stream, on its first audio frame.
                if (isNew) {
                    isNew = false;

                    if (cameraContainer != null) {
                        cameraContainer.postUiMessage(3, owner);
                    }
                }

                // Sets the buffer to little-endian and reads it as 16-bit samples. The short view
                // has its own position, so reading it leaves buf untouched and the recording write
                // below still gets the whole frame.
                int level = getPCMAudioLevel(buf.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer());
                if (cameraContainer != null) {
                    cameraContainer.postUiMessage(5, level);
                }
                // Raw samples are appended to the .pcm file only while a recording is open.
                if (recordingAudioChannel != null) {
                    try {
                        recordingAudioChannel.write(buf);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (direction == 2) { // if live recording
            // Direction 2 carries the encoded video used for recording; it is written only while
            // the video channel is open.
            if (buf != null && recordingVideoChannel != null) {
                try {
                    recordingVideoChannel.write(buf);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Get the max absolute amplitude in a ShortBuffer containing audio samples
     * @param shortBuffer the samples to look through
     * @return the largest absolute sample value, from 0 - 32768
     */
    private static int getPCMAudioLevel(ShortBuffer shortBuffer) {
        short amplitude;
        int highest = 0;

        // The view's capacity is the number of whole samples in the frame's remaining bytes, so an
        // odd trailing byte is ignored.
        for (int i = 0; i < shortBuffer.capacity(); i++) {
            amplitude = shortBuffer.get();
            // The short is widened to int before Math.abs, so -32768 gives 32768 instead of
            // overflowing; the samples -300, 1200 and -32768 yield 32768.
            int absolute = Math.abs(amplitude);
            if (absolute > highest) {
                highest = absolute;
            }
        }

        return highest;
    }

    /**
     * Synchronized, so this manager handles stream events one at a time. The int indexes
     * CVBM_LIVE_EVENT, and beyond logging only STARTED, DISCONNECTED and RESOLUTION_CHANGE_NOTIFY
     * have any effect.
     */
    public synchronized void receivedInfo(int eventType, int errorCode) {
        final CVBM_LIVE_EVENT event = CVBM_LIVE_EVENT.values()[eventType];
        logInfo("receivedInfo: " + event + " (" + errorCode + ")");

        switch (event) {
            case STARTED:
                // A started stream begins the connection reports to the server, the first at once
                // and then every five minutes.
                startSendingConnectionEvents();
                break;

            case DISCONNECTED:
                // The check uses the cached camera mode, so it is only as current as the last set
                // or update of the mode; in BATTERY mode a disconnect is ignored.
                if (getCameraMode() != CVBM_CAMERA_MODE.BATTERY) {

                    // Stops the live stream. This runs while holding the manager's lock, so
                    // setLiveMode's wait can hold up other synchronized callbacks for up to about
                    // two seconds.
                    setLiveMode(CVBM_LIVE_TYPE.NUM);

                    // A paused camera disconnects on purpose
                    if (getCameraMode() != CVBM_CAMERA_MODE.PAUSE && getCameraMode() != CVBM_CAMERA_MODE.PAUSE_BATTERY)
                    {

                        // Posts UI message 8 with the error code for an unexpected disconnect.
                        if (cameraContainer != null) {
                            cameraContainer.postUiMessage(8, errorCode);
                        }

                        LoggingAndAnalytics.logEventWithCamera(TAG,
                                "Camera disconnected unexpectedly.",
                                LoggingAndAnalytics.ANALYTICS_CATEGORY.errors,
                                LoggingAndAnalytics.ANALYTICS_ACTION.error_occurred,
                                "unexpected camera disconnect",
                                owner);

                        // For every error code except 182763 a warning dialog is queued on the
                        // latest activity. Any exception raised while reaching that activity,
                        // including one from a null activity, is printed and dropped.
                        if (errorCode != 182763) {
                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    ACApplication.mLatestActivity.getDialog().showGeneral(ACApplication.self.getString(R.string.warning), ACApplication.self.getString(R.string.disconnected_from_current_camera_));
                                }
                            };
                            try {
                                ACApplication.mLatestActivity.runOnUiThread(myRunnable);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                break;

            case RESOLUTION_CHANGE_NOTIFY:
                // The event's second argument is passed on unchanged with UI message 9.
                if (cameraContainer != null) {
                    cameraContainer.postUiMessage(9, errorCode);
                }
                break;
        }
    }

    /**
     * Synchronized like the other callbacks. STOPPED clears isPlayingLullaby, and every event
     * posts UI message 7 so the container can refresh.
     */
    public synchronized void receivedLullabyInfo(int eventTypeValue) {
        final CVBM_PLAY_SOUND_EVENT event = CVBM_PLAY_SOUND_EVENT.values()[eventTypeValue];
        logInfo("receivedLullabyInfo: " + event);

        if (event == CVBM_PLAY_SOUND_EVENT.STOPPED) {
            isPlayingLullaby = false;
        }

        if (cameraContainer != null) {
            cameraContainer.postUiMessage(7, null);
        }
    }

    public synchronized void receivedSensorInfo(int eventTypeValue, int value) {
        // Codes past the end of CVBM_SENSOR_EVENT are logged as unknown and dropped before
        // indexing; with four constants, for instance, a code of 4 or more returns here.
        if (eventTypeValue > CVBM_SENSOR_EVENT.values().length-1) {
            LoggingAndAnalytics.logEvent(TAG,
                                         "Unknown notification code received from camera: " + eventTypeValue,
                                         LoggingAndAnalytics.ANALYTICS_CATEGORY.notifications,
                    LoggingAndAnalytics.ANALYTICS_ACTION.error_occurred,
                    "unknown_code=" + eventTypeValue);
            return;
        }
        final CVBM_SENSOR_EVENT event = CVBM_SENSOR_EVENT.values()[eventTypeValue];
        logInfo("receivedSensorInfo: " + event);
        final String cameraName = owner.getName();
        LoggingAndAnalytics.setCustomDimension(LoggingAndAnalytics.ANALYTICS_DIMENSION.notification_origin, "camera");

        // Events are handled only when context is an Activity; otherwise nothing is shown and the
        // movement flag is not touched.
        if (context != null && context instanceof Activity) {
            ((Activity)context).runOnUiThread(new Runnable() {
                public void run() {
                    // Runs on the activity's UI thread. The two no-movement events differ only in
                    // the flag passed to the dialog, and events not listed here are ignored.
                    switch (event) {
                        case NO_MOVEMENT_WARNING:
                            new ACDialog(context).showNoMovement(owner, false);
                            break;
                        case NO_MOVEMENT:
                            new ACDialog(context).showNoMovement(owner, true);
                            break;
                        case LOW_BATTERY:
                            new ACDialog(context).showLowBattery(cameraName);
                            break;
                        case MOVEMENT_DETECTED:
                            // Each movement event cancels the pending clear and starts a new one,
                            // so movement at 0 s and at 3 s clears the flag at about 8.9 s.
                            if (movementDetectedTimer != null) {
                                movementDetectedTimer.cancel();
                            }
                            movementDetected = true;
                            if (cameraContainer != null) {
                                cameraContainer.postUiMessage(15, 0);
                            }
                            // A new Timer, with its own thread, is created for each event;
                            // cancelling the previous one ends its thread.
                            movementDetectedTimer = new Timer();
                            movementDetectedTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    LoggingAndAnalytics.log(TAG, "No movement detected for " + (NO_MOVEMENT_DETECTED_THRESHOLD_FOR_TICK) + " seconds. Stopping tick.");
                                    movementDetected = false;
                                }
                            }, (NO_MOVEMENT_DETECTED_THRESHOLD_FOR_TICK * 1000) - 100);
                            break;
                    }
                }
            });
        }
    }

    /**
     * The timer and the flag are written on the UI thread by receivedSensorInfo, and the flag is
     * cleared on the timer's thread.
     */
    private Timer movementDetectedTimer = null;
    private boolean movementDetected = false;
    public boolean isMovementDetected() {
        return movementDetected;
    }


    /**
     * The listener is handed to the native layer for camera change events; the start and both
     * outcomes are reported as SET_CAMERA_CHANGES_NOTIFICATIONS.
     */
    public void enableCameraChangesNotifications(final OnCameraChangeListener listener) {
        logInfo("enableCameraChangesNotifications()");
        queueNotification(CoviaApiRequestState.STARTED, CoviaApiRequest.SET_CAMERA_CHANGES_NOTIFICATIONS);
        new ACAsyncTask<Void,Void,Void>("enableCameraChangesNotifications()") {
            @Override
            protected Void doInBackground(Void... nothing) {
                super.doInBackground(nothing);
                try {
                    CameraConnect.enableNotificationCameraChanges(cameraId, listener);
                    logInfo("enableNotificationCameraChanges succeeded");
                    queueNotification(CoviaApiRequestState.SUCCEEDED, CoviaApiRequest.SET_CAMERA_CHANGES_NOTIFICATIONS);
                } catch (CoviaException e) {
                    queueNotification(CoviaApiRequestState.FAILED, CoviaApiRequest.SET_CAMERA_CHANGES_NOTIFICATIONS, e);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Shares its request type with enabling, so callbacks cannot tell the two apart.
     */
    public void disableCameraChangesNotifications() {
        logInfo("disableCameraChangesNotifications()");
        queueNotification(CoviaApiRequestState.STARTED, CoviaApiRequest.SET_CAMERA_CHANGES_NOTIFICATIONS);
        new ACAsyncTask<Void,Void,Void>("disableCameraChangesNotifications()") {
            @Override
            protected Void doInBackground(Void... nothing) {
                super.doInBackground(nothing);
                try {
                    CameraConnect.disableNotificationCameraChanges(cameraId);
                    logInfo("disableCameraChangesNotifications succeeded");
                    queueNotification(CoviaApiRequestState.SUCCEEDED, CoviaApiRequest.SET_CAMERA_CHANGES_NOTIFICATIONS);
                } catch (CoviaException e) {
                    queueNotification(CoviaApiRequestState.FAILED, CoviaApiRequest.SET_CAMERA_CHANGES_NOTIFICATIONS, e);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Builds a key for the phone's active network and compares it with the last one. The first key
     * is only recorded; after that, a different key tells the native layer the connection changed
     * and asks the latest activity, if there is one, to check for internet. Switching from
     * WIFI:home to MOBILE notifies, while reconnecting to the same network gives the same key and
     * does nothing.
     */
    public static void updatePhoneConnectionState() {

        ConnectivityManager cm = (ConnectivityManager) ACApplication.self.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        String newPhoneConnection;
        if (activeNetwork == null) {
            newPhoneConnection = "no_network";
        } else {
            boolean isConnected = activeNetwork.isConnectedOrConnecting();
            if (!isConnected) {
                newPhoneConnection = "not_connected";
            } else {
                // The type name alone is the key for non-wifi networks; wifi keys also carry the
                // SSID, so moving between two wifi networks counts as a change.
                newPhoneConnection = activeNetwork.getTypeName(); // e.g WIFI

                // E.g WIFI:MyNetwork
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    newPhoneConnection += ":" + CameraSetupPage4WirelessNetworkFragment.getCurrentSsid(activeNetwork);
                }
            }
        }

        if (!newPhoneConnection.equals(currentPhoneConnection)) {
            if (currentPhoneConnection != null) {
                notifyConnectionChange();
                if (ACApplication.mLatestActivity != null) {
                    ACApplication.mLatestActivity.checkForInternet();
                }
            }
            currentPhoneConnection = newPhoneConnection;
        }
    }

    /**
     * Failures of the native notification are printed and swallowed.
     */
    private static void notifyConnectionChange() {
        try {
            CameraConnect.notifyConnectionChange();
        } catch (CoviaException e) {
            e.printStackTrace();
        }
    }

    
    /**
     * Percentage; 0 until it is set or read.
     */
    private int cameraVolume = 0;
    /**
     * The cached volume is stored only after the native call succeeds.
     */
    public void setCameraVolume(final int volume) {
        String log = "setCameraVolume(" + volume + ")";
        logInfo(log);
        queueNotification(CoviaApiRequestState.STARTED, CoviaApiRequest.SET_CAMERA_VOLUME);
        new ACAsyncTask<Void,Void,Void>(log) {
            @Override
            protected Void doInBackground(Void... nothing) {
                super.doInBackground(nothing);
                try {
                    CameraConnect.setCameraVolume(cameraId, volume);
                    logInfo("setCameraVolume succeeded");
                    cameraVolume = volume;
                    queueNotification(CoviaApiRequestState.SUCCEEDED, CoviaApiRequest.SET_CAMERA_VOLUME);
                } catch (CoviaException e) {
                    queueNotification(CoviaApiRequestState.FAILED, CoviaApiRequest.SET_CAMERA_VOLUME, e);
                }
                return null;
            }
        }.execute();
    }

    public void updateCameraVolume() {
        logInfo("updateCameraVolume()");
        queueNotification(CoviaApiRequestState.STARTED, CoviaApiRequest.GET_CAMERA_VOLUME);
        new ACAsyncTask<Void,Void,Void>("updateCameraVolume()") {
            @Override
            protected Void doInBackground(Void... nothing) {
                super.doInBackground(nothing);
                try {
                    cameraVolume = CameraConnect.getCameraVolume(cameraId);
                    logInfo("updateCameraVolume received " + cameraVolume);
                    queueNotification(CoviaApiRequestState.SUCCEEDED, CoviaApiRequest.GET_CAMERA_VOLUME);
                } catch (CoviaException e) {
                    queueNotification(CoviaApiRequestState.FAILED, CoviaApiRequest.GET_CAMERA_VOLUME, e);
                }
                return null;
            }
        }.execute();
    }
    public int getCameraVolume() {
        return cameraVolume; /* percentage */
    }

    /**
     * On failure the eagerly written value is restored before FAILED is reported.
     */
    public void setMotionSensorEnabled(final boolean enabled) {
        String log = "setMotionSensorEnabled(" + enabled + ")";
        logInfo(log);
        final boolean msOldValue = this.motionSensorEnabled;
        this.motionSensorEnabled = enabled; /* eagerly */
        queueNotification(CoviaApiRequestState.STARTED, CoviaApiRequest.SET_MOTION_SENSOR_ENABLED);
        new ACAsyncTask<Void,Void,Void>(log) {
            @Override
            protected Void doInBackground(Void... nothing) {
                super.doInBackground(nothing);
                try {
                    CameraConnect.setMovementAlarm(cameraId, enabled);
                    logInfo("setMotionSensorEnabled succeeded");
                    queueNotification(CoviaApiRequestState.SUCCEEDED, CoviaApiRequest.SET_MOTION_SENSOR_ENABLED);
                } catch (CoviaException e) {
                    motionSensorEnabled = msOldValue;
                    queueNotification(CoviaApiRequestState.FAILED, CoviaApiRequest.SET_MOTION_SENSOR_ENABLED, e);
                }
                return null;
            }
        }.execute();
    }

    public void updateMotionSensorEnabled() {
        logInfo("updateMotionSensorEnabled()");
        queueNotification(CoviaApiRequestState.STARTED, CoviaApiRequest.GET_MOTION_SENSOR_ENABLED);
        new ACAsyncTask<Void,Void,Void>("updateMotionSensorEnabled()") {
            @Override
            protected Void doInBackground(Void... nothing) {
                super.doInBackground(nothing);
                try {
                    // The native call answers a boolean directly, so no int conversion is needed.
                    motionSensorEnabled = CameraConnect.getMovementAlarm(cameraId);
                    logInfo("updateMotionSensorEnabled received " + motionSensorEnabled);
                    queueNotification(CoviaApiRequestState.SUCCEEDED, CoviaApiRequest.GET_MOTION_SENSOR_ENABLED);
                } catch (CoviaException e) {
                    queueNotification(CoviaApiRequestState.FAILED, CoviaApiRequest.GET_MOTION_SENSOR_ENABLED, e);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Enabled only when the alarm flag is on, monitoring is on and the sensor is available; each
     * of the three is updated separately.
     */
    public boolean isMotionSensorEnabled() {
        return motionSensorEnabled && isSensorsMonitoringEnabled();
    }

    public void updateNightLightDimmerAvailable() {
        logInfo("updateNightLightDimmerAvailable()");
        queueNotification(CoviaApiRequestState.STARTED, CoviaApiRequest.GET_NIGHT_LIGHT_DIMMER_AVAILABLE);
        new ACAsyncTask<Void,Void,Void>("updateNightLightDimmerAvailable()") {
            @Override
            protected Void doInBackground(Void... nothing) {
                super.doInBackground(nothing);
                try {
                    int nlAvailable = CameraConnect.getNightLightDimmerAvailable(cameraId);
                    // Only 1 counts as available.
                    isNightLightDimmerAvailable = nlAvailable == 1;
                    logInfo("updateNightLightDimmerAvailable received " + isNightLightDimmerAvailable);
                    queueNotification(CoviaApiRequestState.SUCCEEDED, CoviaApiRequest.GET_NIGHT_LIGHT_DIMMER_AVAILABLE);
                } catch (CoviaException e) {
                    queueNotification(CoviaApiRequestState.FAILED, CoviaApiRequest.GET_NIGHT_LIGHT_DIMMER_AVAILABLE, e);
                }
                return null;
            }
        }.execute();
    }

    public boolean isNightLightDimmerAvailable() {
        return isNightLightDimmerAvailable;
    }

    /**
     * Sends the on/off state through setNightLight first and then the level, as two independent
     * tasks with their own notifications. A level of 40 turns the light on and stores 40 when both
     * succeed; a level of 0 turns it off, so getNightLightLevel reports 0 whatever was stored.
     */
    public void setNightLightLevel(final int level) {
        String log = "setNightLightLevel(" + level + ")";
        setNightLight(level > 0);
        logInfo(log);
        queueNotification(CoviaApiRequestState.STARTED, CoviaApiRequest.SET_NIGHT_LIGHT_LEVEL);
        new ACAsyncTask<Void,Void,Void>(log) {
            @Override
            protected Void doInBackground(Void... nothing) {
                super.doInBackground(nothing);
                try {
                    CameraConnect.setNightLightLevel(cameraId, level);
                    logInfo("setNightLightLevel succeeded");
                    nightLightLevel = level;
                    queueNotification(CoviaApiRequestState.SUCCEEDED, CoviaApiRequest.SET_NIGHT_LIGHT_LEVEL);
                } catch (CoviaException e) {
                    queueNotification(CoviaApiRequestState.FAILED, CoviaApiRequest.SET_NIGHT_LIGHT_LEVEL, e);
                }
                return null;
            }
        }.execute();
    }

    public void updateNightLightLevel() {
        logInfo("updateNightLightLevel()");
        queueNotification(CoviaApiRequestState.STARTED, CoviaApiRequest.GET_NIGHT_LIGHT_LEVEL);
        new ACAsyncTask<Void,Void,Void>("updateNightLightLevel()") {
            @Override
            protected Void doInBackground(Void... nothing) {
                super.doInBackground(nothing);
                try {
                    nightLightLevel = CameraConnect.getNightLightLevel(cameraId);
                    logInfo("updateNightLightLevel received " + nightLightLevel);
                    queueNotification(CoviaApiRequestState.SUCCEEDED, CoviaApiRequest.GET_NIGHT_LIGHT_LEVEL);
                } catch (CoviaException e) {
                    queueNotification(CoviaApiRequestState.FAILED, CoviaApiRequest.GET_NIGHT_LIGHT_LEVEL, e);
                }
                return null;
            }
        }.execute();
    }

    /**
     * A stored level of 60 reads as 0 with the light off and as 60 with it on; before any level
     * read, an on light reads as -1.
     */
    public int getNightLightLevel() {
        return !isNightLightOn ? 0 : nightLightLevel; /* 0 for off(!on), 0-100 (percent) for on */
    }

    public void setAPModePassword(final String password) {
        // The password is masked in the log line and the task name; it is sent unchanged to the
        // camera.
        String log = "setAPModePassword(***)";
        logInfo(log);
        queueNotification(CoviaApiRequestState.STARTED, CoviaApiRequest.SET_AP_MODE_PASSWORD);
        new ACAsyncTask<Void,Void,Void>(log) {
            @Override
            protected Void doInBackground(Void... nothing) {
                super.doInBackground(nothing);
                try {
                    CameraConnect.setAPModePassword(cameraId, password);
                    logInfo("setAPModePassword succeeded");
                    queueNotification(CoviaApiRequestState.SUCCEEDED, CoviaApiRequest.SET_AP_MODE_PASSWORD);
                } catch (CoviaException e) {
                    queueNotification(CoviaApiRequestState.FAILED, CoviaApiRequest.SET_AP_MODE_PASSWORD, e);
                }
                return null;
            }
        }.execute();
    }

    /***************************************************************************************************
     **** Service *************************************************************************************
     ***************************************************************************************************/
    protected void showConnectedNotification() {
        // Starts CameraConnectionMonitorService with the camera name as the camera_name extra;
        // without a context nothing happens.
        if (context != null) {
            Intent mServiceIntent = new Intent(context, CameraConnectionMonitorService.class);
            mServiceIntent.putExtra("camera_name", owner.getName());
            context.startService(mServiceIntent);
        }
    }

    /**
     * Static, so it can be called without a manager; it stops the same service.
     */
    public static void hideConnectedNotification(Context context) {
        if (context != null) {
            Intent mServiceIntent = new Intent(context, CameraConnectionMonitorService.class);
            context.stopService(mServiceIntent);
        }
    }

    /**
     * Five minutes, in seconds.
     */
    private int connectedUpdateInterval = 5*60;
    /**
     * Reports the connection to the server and reposts itself every connectedUpdateInterval
     * seconds until it is removed.
     */
    private Runnable mUpdateConnectedUsersPeriodicTask = new Runnable() {
        @Override
        public void run() {
            sendConnectionEvent();
            mHandler.postDelayed(this, connectedUpdateInterval * 1000);
        }
    };
    protected void startSendingConnectionEvents() {
        logInfo("startSendingConnectionEvents()");
        // Removing first keeps a single report chain when STARTED arrives more than once.
        mHandler.removeCallbacks(mUpdateConnectedUsersPeriodicTask);
        mHandler.postDelayed(mUpdateConnectedUsersPeriodicTask, 0); /* send immediately */
    }

    /**
     * Stops the chain, then reports the disconnect. A recoverable failure resends at once with the
     * same handler and no retry count; an unrecoverable one is printed.
     */
    protected void stopSendingConnectionEvents() {
        logInfo("stopSendingConnectionEvents()");
        mHandler.removeCallbacks(mUpdateConnectedUsersPeriodicTask);

        Api.userDisconnectedFromCamera(cameraId, new ACJsonHttpResponseHandler() {
            @Override
            public void onCompleteSuccess() {
                //noop
            }

            @Override
            public void onRecoverableFailure(Throwable throwable) {
                Api.userDisconnectedFromCamera(cameraId, this);
            }

            @Override
            public void onUnrecoverableFailure(Throwable throwable) {
                throwable.printStackTrace();
            }
        });
    }

    /**
     * Same retry rule as the disconnect report: a recoverable failure resends at once with the
     * same handler.
     */
    protected void sendConnectionEvent() {
        logInfo("sendConnectionEvent()");
        Api.userConnectedToCamera(cameraId, new ACJsonHttpResponseHandler() {
            @Override
            public void onCompleteSuccess() {
                //noop
            }

            @Override
            public void onRecoverableFailure(Throwable throwable) {
                Api.userConnectedToCamera(cameraId, this);
            }

            @Override
            public void onUnrecoverableFailure(Throwable throwable) {
                throwable.printStackTrace();
            }
        });
    }

    // The next received audio frame reports the stream as started again
    public void resetNew() {
        isNew = true;
    }

    /**
     * Each tick getter ANDs its own flag with the one below: sound needs tick, tick needs the
     * motion sensor enabled, and that needs monitoring and an available sensor. The toggles flip
     * only the stored flag, so the choice is kept while the sensor is off.
     */
    public boolean isMotionTickEnabled() {
        return motionTickEnabled && isMotionSensorEnabled();
    }
    
    /**
     * Not checked against sensor state here; isMotionTickEnabled applies that check.
     */
    public void toggleMotionTickEnabled() {
        motionTickEnabled = !motionTickEnabled;
    }

    public boolean isMotionTickSoundEnabled() {
        return motionTickSoundEnabled && isMotionTickEnabled();
    }

    public void toggleMotionTickSoundEnabled() {
        motionTickSoundEnabled = !motionTickSoundEnabled;
    }

}
