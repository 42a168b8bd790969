/*
 * Declares the static native entry points of the camera library and the enums for its codes. Most
 * per-camera calls take the camera id string and declare CoviaException for failures. Modes,
 * levels and on/off flags cross the boundary as plain ints, with a few booleans. Stream and
 * audio-file starts return a long handle that the matching stop call takes back, and their data
 * arrives through a CameraDataListener passed at start.
 */
package com.evnodex.monitor.api.covia.jni;

import java.nio.ByteBuffer;

public class CameraConnect {

    public static native String getVersion();

    public static native void enableDebugLogging();

    /**
     * Releases native memory at the address passed as a long.
     */
    public static native void nativeFreeMemory(long pointer);

    public static native void initialize() throws CoviaException;

    /**
     * Named with an underscore because a static no-argument finalize() would clash with Object's
     * instance finalize() method.
     */
    public static native void _finalize() throws CoviaException;

    public static native void setAPModePassword(String cameraId, String newPassword) throws CoviaException;

    public static native void setLiveStreamingModeForCamera(String cameraId, int liveStreamingMode) throws CoviaException;

    public static native void startSensorMonitoringForCamera(String cameraId, CameraDataListener listener) throws CoviaException;

    public static native void stopSensorMonitoringForCamera(String cameraId) throws CoviaException;

    /**
     * Returns the handle that stopLiveStreamingForCamera expects; frames and events for the stream
     * go to the given listener.
     */
    public static native long startLiveStreamingForCamera(String cameraId, int video, int liveStreamingMode, CameraDataListener listener) throws CoviaException;

    /**
     * Takes the stream handle as a String, unlike the long returned by
     * startLiveStreamingForCamera, plus a caller-supplied buffer and its frame size.
     */
    public static native void getLiveStreamVideoFrameForCamera(String streamHandle, ByteBuffer frameBytes, int frameSize) throws CoviaException;

    public static native int updateFirmwareForCamera(String cameraId) throws CoviaException;

    public static native void startStreamingAudioDataToCamera(String cameraId) throws CoviaException;

    public static native void stopLiveStreamingForCamera(String cameraId, long streamHandle) throws CoviaException;

    public static native void mutePhoneSpeaker();

    public static native void unmutePhoneSpeaker();

    public static native void setPhoneVolume(int volume);

    /**
     * The returned id is what stopStreamingAudioFileToCamera needs to stop this file.
     */
    public static native long startStreamingAudioFileToCamera(String cameraId, String pathName, CameraDataListener listener) throws CoviaException;

    public static native void stopStreamingAudioFileToCamera(String cameraId, long id) throws CoviaException;

    public static native void stopStreamingAudioDataToCamera(String cameraId) throws CoviaException;

    public static native int getCameraModeForCamera(String cameraId) throws CoviaException;

    public static native int getConnectionModeForCamera(String cameraId) throws CoviaException;

    public static native int getNumberOfClientsConnectedToCamera(String cameraId) throws CoviaException;

    public static native int getNumberOfClientsStreamingFromCamera(String cameraId) throws CoviaException;

    public static native int getBatteryChargeForCamera(String cameraId) throws CoviaException;

    /**
     * Mute, night light and night vision flags are ints here, while talk mode and the movement
     * alarm use booleans.
     */
    public static native int getSpeakerMutedForCamera(String cameraId) throws CoviaException;

    public static native void muteSpeakerForCamera(String cameraId, int isMuted) throws CoviaException;

    public static native int getNightLightForCamera(String cameraId) throws CoviaException;

    public static native int getNightVisionModeForCamera(String cameraId) throws CoviaException;

    public static native void setNightVisionModeForCamera(String cameraId, int nightVisionMode) throws CoviaException;

    public static native int getNightVisionStatusForCamera(String cameraId) throws CoviaException;

    public static native void setNightVisionStatusForCamera(String cameraId, int isEnabled) throws CoviaException;

    public static native void setNightLightForCamera(String cameraId, int isEnabled) throws CoviaException;

    public static native int getMotionSensorAvailable(String cameraId) throws CoviaException;

    public static native int getMotionSensorThresholdForCamera(String cameraId) throws CoviaException;

    public static native void setSensorMotionThresholdForCamera(String cameraId, int threshold) throws CoviaException;

    /**
     * Registers the listener that receives change codes for this camera until
     * disableNotificationCameraChanges.
     */
    public static native void enableNotificationCameraChanges(String cameraId, OnCameraChangeListener callback) throws CoviaException;

    public static native void disableNotificationCameraChanges(String cameraId) throws CoviaException;

    public static native int getWifiModeForCamera(String cameraId) throws CoviaException;

    public static native void notifyConnectionChange() throws CoviaException;

    public static native String getDiscoveredCamera();

    public static native void setCameraModeForCamera(String cameraId, int cameraMode) throws CoviaException;



    public static native void setTalkMode(String cameraId, boolean talk) throws CoviaException;

    /**
     * Unlike checkForFirmwareUpdateForCamera, declares no CoviaException.
     */
    public static native String getFirmwareVersionForCamera(String cameraId);

    public static native String checkForFirmwareUpdateForCamera(String cameraId) throws CoviaException;

    public static native boolean getMovementAlarm(String cameraId) throws CoviaException;

    public static native void setMovementAlarm(String cameraId, boolean alarmEnabled) throws CoviaException;

    public static native int getNightLightLevel(String cameraId) throws CoviaException;

    public static native void setNightLightLevel(String cameraId, int level) throws CoviaException;

    public static native int getNightLightDimmerAvailable(String cameraId) throws CoviaException;


    public static native void startRecording();

    public static native void stopRecording();

    public static native int getCameraVolume(String cameraId) throws CoviaException;

    public static native void setCameraVolume(String cameraId, int volume) throws CoviaException;


    /**
     * Most enums end with NUM after their real values; CVBM_LIVE_TYPE places ON_BATTERY after it,
     * and CameraManagerImpl uses its NUM as no stream.
     */
    public enum CVBM_RESOLUTION {
        _1280x720, _640x360, _320x180, NUM;
    }

    public enum CVBM_LIVE_TYPE {
        BOTH, VIDEO_ONLY, AUDIO_ONLY, UNKNOWN, NUM, ON_BATTERY;
    }

    /**
     * Order is significant: CoviaException indexes values() with the parsed error code, so 0 is
     * UNKNOWN, 1 CVBM_SUCCESS and 8 CVBM_FAILURE.
     */
    public enum CVBM_ERR {
        UNKNOWN, CVBM_SUCCESS, CVBM_PARAMETER_INVALID, CVBM_NOT_READY, CVBM_BUSY, CVBM_NOT_SUPPORT, CVBM_TIMEOUT, CVBM_NOT_FOUND, CVBM_FAILURE;
    }

    public enum CVBM_PLAY_SOUND_EVENT {
        NOT_FOUND, FORMAT_ERR, STARTED, STOPPED, NUM;
    }

    public enum CVBM_LIVE_EVENT {
        STARTED, STOPPED, DISCONNECTED, ERROR_OCCURED, DECODE_FPS_NOTIFY, RESOLUTION_CHANGE_NOTIFY, NUM
    }

    public enum CVBM_CONNECTION_MODE {
        DISCONNECTED, P2P, RELAY, LOCAL, AP, NUM;
    }

    public enum CVBM_CAMERA_WIFI_MODE {
        UNKNOWN, LOCAL, ACCESS_POINT, NUM;
    }

    /**
     * PAUSE_BATTERY combines the two states before it; CameraManagerImpl counts it as both paused
     * and on battery.
     */
    public enum CVBM_CAMERA_MODE {
        NORMAL, PAUSE, BATTERY, PAUSE_BATTERY, NUM;
    }

    public enum CVBM_SENSOR_EVENT {
        NO_MOVEMENT,
        LOW_BATTERY,
        NO_MOVEMENT_WARNING,
        ON_BATTERY,
        ON_POWER,
        SENSOR_PAD_CONNECTED, SENSOR_PAD_DISCONNECTED, MOVEMENT_DETECTED;
    }

    public enum CVBM_MOVING_THRESHOLD {
        HIGH, UPPER_MID, MID, LOWER_MID, LOW, NUM;
    }

    public enum CVBM_NIGHTVISION_MODE {
        AUTO, MANUAL, NUM;
    }

    public enum CVBM_NIGHTVISION_STATUS {
        OFF, ON, NUM;
    }

    public enum CVBM_TEMPERATURE_TYPE {
        CELSIUS, FAHRENHEIT, NUM;
    }

    public enum CVBM_CHANGE_EVENT {
        CONNECTION_NUM,
        STREAMING_NUM,
        MODE,
        MUTE,
        MOVEMENT_THRESHOLD,
        NIGHT_LIGHT,
        NIGHT_VISION_MODE,
        NIGHT_VISION_STATUS,
        MOVEMENT_STATUS,
        CAMERA_VOLUME,
        MOVEMENT_ALARM,
        NIGHT_LIGHT_DIMMER,
        POSITION,
        DISCONNECTED,
        RECONNECTED,
        NUM;
    }
}
