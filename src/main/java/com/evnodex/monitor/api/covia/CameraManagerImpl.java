/*
 * Drives one camera on top of CameraManager, whose fields and setters hold the actual state.
 * Queries read modes through superclass getters. Commands turn user actions into one or more
 * superclass calls: toggling audio or video, pausing, talking, playing a lullaby, or switching
 * night vision. Audio and video toggles are folded into a single CVBM_LIVE_TYPE, with NUM meaning
 * neither. Live view is set up asynchronously: setLiveMode receives callback blocks, and their
 * success path applies the volume, starts sensor monitoring, refreshes properties, schedules
 * periodic updates and registers the change listener. A counter tracks overlapping start requests,
 * and disconnect undoes the live-view setup.
 */
package com.evnodex.monitor.api.covia;

import android.support.v4.app.Fragment;

import com.evnodex.monitor.ACApplication;
import com.evnodex.monitor.R;
import com.evnodex.monitor.activities.views.CameraSurfaceView;
import com.evnodex.monitor.activities.views.CameraSurfaceViewInterface;
import com.evnodex.monitor.api.covia.jni.CameraConnect.CVBM_CAMERA_MODE;
import com.evnodex.monitor.api.covia.jni.CameraConnect.CVBM_CONNECTION_MODE;
import com.evnodex.monitor.api.covia.jni.CameraConnect.CVBM_LIVE_TYPE;
import com.evnodex.monitor.api.covia.jni.CameraConnect.CVBM_MOVING_THRESHOLD;
import com.evnodex.monitor.api.covia.jni.CameraConnect.CVBM_NIGHTVISION_MODE;
import com.evnodex.monitor.api.covia.jni.CameraConnect.CVBM_NIGHTVISION_STATUS;
import com.evnodex.monitor.api.covia.jni.CameraConnect.CVBM_RESOLUTION;
import com.evnodex.monitor.api.covia.jni.OnCameraChangeListener;
import com.evnodex.monitor.fragments.ACFragment;
import com.evnodex.monitor.fragments.CameraViewFragment;
import com.evnodex.monitor.fragments.LoadingOverlayFragment;
import com.evnodex.monitor.model.Camera;
import com.evnodex.monitor.util.LoggingAndAnalytics;
import com.evnodex.monitor.util.LoggingAndAnalytics.ANALYTICS_ACTION;
import com.evnodex.monitor.util.LoggingAndAnalytics.ANALYTICS_CATEGORY;

import java.io.File;

public class CameraManagerImpl
        extends CameraManager
{
    private static final String TAG = "CameraManagerImpl";
    /**
     * Count of start requests still in progress, raised by isStarting(true) and lowered by
     * isStarting(false), floored at zero; for example two starts and one finish leave 1, so
     * isStarting() still reports true.
     */
    private int nNumStarting = 0;
    private String streamingLullabyTitle = null;
    /**
     * Only changed through setAlarmPlaying; nothing in this class reacts to it.
     */
    private boolean isAlarmPlaying = false;

    public CameraManagerImpl(Camera camera) {
        super(camera);
    }

    public void setCameraContainer(CameraSurfaceView.ACCameraFragment cameracontainer) {
        // Prefers the host fragment's activity; getActivity() returns null while the fragment is
        // detached, so the application instance is used instead. The cast requires the container
        // to be a support Fragment.
        this.context = ((Fragment) cameracontainer).getActivity();
        if (this.context == null) {
            this.context = ACApplication.self;
        }
        this.cameraContainer = cameracontainer;
    }

    public void setSurfaceView(CameraSurfaceViewInterface surfaceview) {
        this.surfaceView = surfaceview;
    }

    @Override
    public String getCameraId() { return this.cameraId; }

    public String getCameraVersion() {
        return this.cameraVersion;
    }

    public boolean isNewCameraVersionAvailable() {
        return (getNewCameraVersionAvailable() != null);
    }

    public String getNewCameraVersionAvailable() {
        return this.newCameraVersion;
    }

    @Override
    public void installNewCameraVersion() {
        super.installNewCameraVersion();
    }

    /**
     * Every mode except DISCONNECTED counts as connected, including NUM.
     */
    public boolean isConnected() {
        return getConnectionMode() != CVBM_CONNECTION_MODE.DISCONNECTED;
    }

    public boolean isOnBattery() {
        // PAUSE_BATTERY satisfies both isOnBattery and isPaused.
        return getCameraMode() == CVBM_CAMERA_MODE.BATTERY || getCameraMode() == CVBM_CAMERA_MODE.PAUSE_BATTERY;
    }

    public boolean isPaused() {
        return getCameraMode() == CVBM_CAMERA_MODE.PAUSE || getCameraMode() == CVBM_CAMERA_MODE.PAUSE_BATTERY;
    }

    /**
     * Sensor monitoring, periodic updates and any lullaby are stopped before the mode changes;
     * unpause only restores NORMAL and restarts none of them.
     */
    public void pause() {
        setSensorMonitoring(false);
        stopUpdates();
        if (isPlayingLullaby) {
            stopLullaby();
        }

        setCameraMode(CVBM_CAMERA_MODE.PAUSE);
    }

    public void unpause() {
        setCameraMode(CVBM_CAMERA_MODE.NORMAL);
    }

    private int getNumClientsConnected() {
        return numClientsConnected;
    }
    public int getNumClientsStreaming() {
        return numClientsStreaming;
    }

    public boolean isPlaying() {
        // NUM is the value disableVideo and disableAudio use for no stream, so it and UNKNOWN mean
        // not playing; every other type, ON_BATTERY included, counts as playing.
        return getLiveMode() != CVBM_LIVE_TYPE.NUM && getLiveMode() != CVBM_LIVE_TYPE.UNKNOWN;
    }
    public boolean isPlayingVideo() {
        return getLiveMode() == CVBM_LIVE_TYPE.BOTH || getLiveMode() == CVBM_LIVE_TYPE.VIDEO_ONLY;
    }
    public boolean isStreamingAudio() {
        return getLiveMode() == CVBM_LIVE_TYPE.BOTH || getLiveMode() == CVBM_LIVE_TYPE.AUDIO_ONLY;
    }

    public boolean isStarting() {
        return nNumStarting > 0;
    }
    @Override
    public void isStarting(boolean isStarting) {
        if (isStarting) {
            nNumStarting++;
        } else {
            nNumStarting--;
            // Clamping stops an unmatched finish from driving the count negative; at -1 a later
            // start would bring it only to 0, so isStarting() would report false during a real
            // start.
            if (nNumStarting < 0) {
                nNumStarting = 0;
            }
        }

        LoggingAndAnalytics.log(TAG, "Setting camera " + owner.getId() + " is starting: " + isStarting + " (" + nNumStarting + ")");
    }



    /**
     * Each toggle keeps the other channel as it is: enabling video while audio streams gives BOTH,
     * and disabling video from VIDEO_ONLY gives NUM.
     */
    public void enableVideo() {
        if (isStreamingAudio()) {
            setLiveMode(CVBM_LIVE_TYPE.BOTH);
        } else {
            setLiveMode(CVBM_LIVE_TYPE.VIDEO_ONLY);
        }
    }

    public void disableVideo() {
        if (isStreamingAudio()) {
            setLiveMode(CVBM_LIVE_TYPE.AUDIO_ONLY);
        } else {
            setLiveMode(CVBM_LIVE_TYPE.NUM);
        }
    }

    public void enableAudio() {
        if (isPlayingVideo()) {
            setLiveMode(CVBM_LIVE_TYPE.BOTH);
        } else {
            setLiveMode(CVBM_LIVE_TYPE.AUDIO_ONLY);
        }
    }

    public void disableAudio() {
        if (isPlayingVideo()) {
            setLiveMode(CVBM_LIVE_TYPE.VIDEO_ONLY);
        } else {
            setLiveMode(CVBM_LIVE_TYPE.NUM);
        }
    }


    /**
     * Group views request video only at 640x360; the change listener is registered only after that
     * request succeeds, and a failure is ignored.
     */
    public void setupForLiveViewInGroup(final OnCameraChangeListener cameraChangeListener) {

        CodeBlock block = new SingleCodeBlock() {
            @Override public void onSuccess(CoviaApiRequest request, CameraManagerImpl camera) {
                if (cameraChangeListener != null) {
                    camera.enableCameraChangesNotifications(cameraChangeListener);
                }
            }

            @Override public void onFailure(CoviaApiRequest request, CameraManagerImpl camera) {}
        };

        setLiveMode(CVBM_LIVE_TYPE.VIDEO_ONLY, CVBM_RESOLUTION._640x360, block, null);
    }

    /**
     * The fragment both hosts the camera view and receives change events. In landscape a loading
     * overlay fills the right pane until one of the callbacks below pops it.
     */
    public <T extends CameraViewFragment & OnCameraChangeListener> void setupForLiveView(final T cameraFragmentAndChangeListener, CVBM_LIVE_TYPE liveType, final int volumeOnStart) {
        if (ACFragment.useLandscapeLayout()) {
            LoadingOverlayFragment.show(R.id.land_pane_right, cameraFragmentAndChangeListener);
        }

        CodeBlock videoConnectedCallback = new SingleCodeBlock() {
            @Override public void onSuccess(CoviaApiRequest request, CameraManagerImpl camera) {
                if (ACFragment.useLandscapeLayout()) {
                    // In landscape the overlay stays up after connecting and is removed on the
                    // next battery level notification, whether that succeeds or fails.
                    CodeBlock batteryLevelCallback = new SingleCodeBlock() {
                        @Override
                        public void onSuccess(CoviaApiRequest request, CameraManagerImpl camera) {
                            cameraFragmentAndChangeListener.popStack(R.id.land_pane_right, LoadingOverlayFragment.class);
                        }

                        @Override
                        public void onFailure(CoviaApiRequest request, CameraManagerImpl camera) {
                            cameraFragmentAndChangeListener.popStack(R.id.land_pane_right, LoadingOverlayFragment.class);
                        }
                    };

                    CameraManager.addNotificationCallback(CoviaApiRequest.GET_BATTERY_LEVEL, batteryLevelCallback);
                }

                // Volume is applied once the stream is connected, and again in
                // streamingChangedCallback.
                camera.setAudioVolume(volumeOnStart);

                camera.setSensorMonitoring(true);
                camera.updateAllCameraProperties();

                // Periodic property polling at an interval of 330, in the unit CameraManager uses.
                camera.setPeriodicUpdateInterval(330);

                if (cameraFragmentAndChangeListener != null) {
                    camera.enableCameraChangesNotifications(cameraFragmentAndChangeListener);
                }
                CameraManagerImpl.this.showConnectedNotification();

            }

            // On a failed connection the fragment is told and the overlay is removed straight
            // away.
            @Override public void onFailure(CoviaApiRequest request, CameraManagerImpl camera) {
                cameraFragmentAndChangeListener.onCameraConnectionFailed();
                cameraFragmentAndChangeListener.popStack(R.id.land_pane_right, LoadingOverlayFragment.class);
            }

        };

        // Runs when the streaming state changes: reapplies the start volume and removes the
        // overlay.
        CodeBlock streamingChangedCallback = new SingleCodeBlock() {
            @Override public void onSuccess(CoviaApiRequest request, CameraManagerImpl camera) {
                camera.setAudioVolume(volumeOnStart);
                cameraFragmentAndChangeListener.popStack(R.id.land_pane_right, LoadingOverlayFragment.class);
            }

            @Override public void onFailure(CoviaApiRequest request, CameraManagerImpl camera) {}
        };

        setLiveMode(liveType, videoConnectedCallback, streamingChangedCallback);
    }




    public void disconnect() {
        LoggingAndAnalytics.logEventWithCamera(TAG, "Disconnected camera",
                ANALYTICS_CATEGORY.camera,
                ANALYTICS_ACTION.disconnect,
                "", this.owner);
        // Stops the stream first, then the monitoring, updates and lullaby that live view or
        // sendLullaby started; the connected notification and connection events are torn down
        // last.
        setLiveMode(CVBM_LIVE_TYPE.NUM);
        setSensorMonitoring(false);
        stopUpdates();
        if (isPlayingLullaby) {
            stopLullaby();
        }
        hideConnectedNotification(context);
        stopSendingConnectionEvents();
    }

    public void mutePhoneSpeaker() {
        setPlayingAudio(false);
    }

    public void unmutePhoneSpeaker() {
        setPlayingAudio(true);
    }

    public void sendLullaby(File file, String title) {
        // The title is recorded and the camera speaker unmuted before streaming starts, so
        // getPlayingLullabyTitle reports the file at once.
        streamingLullabyTitle = title;
        unmuteCameraSpeaker();
        startStreamingAudioFileToCamera(file);
    }

    public String getPlayingLullabyTitle() {
        return streamingLullabyTitle;
    }

    public void stopLullaby() {
        // isPlayingLullaby is the superclass flag; only the title is managed here.
        streamingLullabyTitle = null;
        stopStreamingAudioFileToCamera();
    }

    public boolean isPlayingLullaby() {
        return isPlayingLullaby;
    }

    public void sendVoice() {
        // Talking unmutes the camera speaker and mutes phone playback before streaming audio data;
        // stopVoice restores the phone speaker but leaves the camera speaker unmuted.
        unmuteCameraSpeaker();
        mutePhoneSpeaker();
        startStreamingAudioDataToCamera();
    }

    public void stopVoice() {
        stopStreamingAudioDataToCamera();
        unmutePhoneSpeaker();
    }

    public boolean isCameraSpeakerMuted() {
        // Volumes 0 to 9 also count as muted, and a negative volume defers to the flag: volume 5
        // reads muted even with the flag false, while -1 or 10 follows the flag.
        return isCameraSpeakerMuted || (getCameraVolume() < 10 && getCameraVolume() >= 0);
    }

    public void muteCameraSpeaker() {
        setCameraSpeakerMuted(true);
    }

    public void unmuteCameraSpeaker() {
        setCameraSpeakerMuted(false);
    }

    public void enableMotionSensor() {
        setMotionSensorEnabled(true);
    }

    public void disableMotionSensor() {
        setMotionSensorEnabled(false);
    }

    public CVBM_MOVING_THRESHOLD getMotionThreshold() {
        return motionSensorThreshold;
    }




    public int getBatteryChargeLevel() {
        return batteryLevel;
    }

    public boolean isNightLightOn() {
        return isNightLightOn;
    }

    public void turnNightLightOn() {
        setNightLight(true);
    }

    public void turnNightLightOff() {
        setNightLight(false);
    }

    public boolean isNightVisionAutomatic() {
        return (getNightVisionMode() == CVBM_NIGHTVISION_MODE.AUTO);
    }

    public void setNightVisionAutomatic() {
        setNightVisionMode(CVBM_NIGHTVISION_MODE.AUTO);

    }

    public void setNightVisionManual() {
        setNightVisionMode(CVBM_NIGHTVISION_MODE.MANUAL);
    }

    public boolean isNightVisionEnabled() {
        return (getNightVisionStatus() == CVBM_NIGHTVISION_STATUS.ON);
    }

    public void enableNightVision() {
        // Setting a status first switches night vision to MANUAL, so enabling or disabling it
        // always leaves automatic mode.
        setNightVisionManual();
        setNightVisionStatus(CVBM_NIGHTVISION_STATUS.ON);
    }

    public void disableNightVision() {
        setNightVisionManual();
        setNightVisionStatus(CVBM_NIGHTVISION_STATUS.OFF);
    }

    public boolean isAlarmPlaying() {
        return isAlarmPlaying;
    }

    public void setAlarmPlaying(boolean alarmPlaying) {
        isAlarmPlaying = alarmPlaying;
    }
}
