// Stands in for the camera and its native SDK: the CameraConnect natives, answered by eight known cameras.
package stubs.device;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;

import com.evnodex.monitor.api.covia.jni.CameraConnect;
import com.evnodex.monitor.api.covia.jni.CameraConnect.CVBM_CAMERA_MODE;
import com.evnodex.monitor.api.covia.jni.CameraConnect.CVBM_CAMERA_WIFI_MODE;
import com.evnodex.monitor.api.covia.jni.CameraConnect.CVBM_CHANGE_EVENT;
import com.evnodex.monitor.api.covia.jni.CameraConnect.CVBM_LIVE_EVENT;
import com.evnodex.monitor.api.covia.jni.CameraConnect.CVBM_LIVE_TYPE;
import com.evnodex.monitor.api.covia.jni.CameraConnect.CVBM_MOVING_THRESHOLD;
import com.evnodex.monitor.api.covia.jni.CameraConnect.CVBM_PLAY_SOUND_EVENT;
import com.evnodex.monitor.api.covia.jni.CameraConnect.CVBM_SENSOR_EVENT;
import com.evnodex.monitor.api.covia.jni.CameraDataListener;
import com.evnodex.monitor.api.covia.jni.CoviaException;
import com.evnodex.monitor.api.covia.jni.OnCameraChangeListener;
import com.evnodex.monitor.util.ByteBufferRecycler;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The cameras CAMERA00000000000001 ... 08 keep the state the setters change and the getters read
 * back; any other id fails with CVBM_NOT_FOUND ("7"). A live stream reports STARTED and then sends,
 * from the camera's own thread, 10 sound chunks and 5 test-pattern frames a second (and the H.264
 * recording stream while recording) until it is stopped, or, after a pause, reports DISCONNECTED.
 * Sensor, change and lullaby events go out on that same thread. initialize() and _finalize() stop
 * every thread and forget all state. The public static methods let a test or the launcher act as
 * the camera.
 */
@Implements(CameraConnect.class)
public class ShadowCameraConnect {

    public static final List<String> CAMERA_IDS = List.of(
        "CAMERA00000000000001", "CAMERA00000000000002", "CAMERA00000000000003", "CAMERA00000000000004",
        "CAMERA00000000000005", "CAMERA00000000000006", "CAMERA00000000000007", "CAMERA00000000000008");

    /** System property: a camera id made discoverable in access-point Wi-Fi mode at each app start. */
    public static final String AP_CAMERA_PROPERTY = "device.apCamera";

    private static final String PARAMETER_INVALID = "2";
    private static final String BUSY = "4";
    private static final String NOT_FOUND = "7";
    private static final String FAILURE = "8";

    private static final int[][] SIZES = {{1280, 720}, {640, 360}, {320, 180}};
    private static final long TICK_MS = 100;
    private static final long PAUSE_DISCONNECT_MS = 300;
    private static final long LULLABY_START_MS = 200;

    private static final int NORMAL = CVBM_CAMERA_MODE.NORMAL.ordinal();
    private static final int PAUSE = CVBM_CAMERA_MODE.PAUSE.ordinal();
    private static final int BATTERY = CVBM_CAMERA_MODE.BATTERY.ordinal();
    private static final int PAUSE_BATTERY = CVBM_CAMERA_MODE.PAUSE_BATTERY.ordinal();
    private static final int BOTH = CVBM_LIVE_TYPE.BOTH.ordinal();
    private static final int VIDEO_ONLY = CVBM_LIVE_TYPE.VIDEO_ONLY.ordinal();
    private static final int AUDIO_ONLY = CVBM_LIVE_TYPE.AUDIO_ONLY.ordinal();
    private static final int NO_STREAM = CVBM_LIVE_TYPE.NUM.ordinal();

    private static final Object LOCK = new Object();
    /** Held while sound or recording data is handed over, so stopRecording can wait for it. */
    private static final Object RECORD_LOCK = new Object();
    private static final Map<String, Cam> cams = new HashMap<>();

    private static boolean initialized;
    private static String discovered;
    private static boolean phoneMuted;
    private static int phoneVolume = 100;
    private static final long LULLABY_MS = 5000;
    private static long nextHandle = 1;
    private static volatile boolean recording;
    private static volatile int recordingSession;
    private static volatile long quietAudioUntil;

    private static final class Cam {
        final String id;
        int mode = NORMAL;
        int speakerMuted;
        int volume = 50;
        int nightLight;
        int nightLightLevel = 50;
        int dimmer;
        int nightVisionMode;
        int nightVisionStatus;
        int sensorPad = 1;
        boolean alarm;
        int threshold = CVBM_MOVING_THRESHOLD.MID.ordinal();
        boolean talkMode;
        boolean talking;
        int liveType = NO_STREAM;
        Stream stream;
        CameraDataListener sensorListener;
        OnCameraChangeListener changeListener;
        long lullaby;
        CameraDataListener lullabyListener;
        ScheduledFuture<?> lullabyEnd;
        String firmware = "1.0.3";
        String firmwareOffer;
        int battery = 100;
        int wifiMode = CVBM_CAMERA_WIFI_MODE.LOCAL.ordinal();
        String apPassword;
        ScheduledExecutorService worker;
        volatile int videoFrames;

        Cam(String id) {
            this.id = id;
            // even-numbered cameras have a dimmable night light, odd ones an on/off one
            dimmer = (id.charAt(id.length() - 1) - '0') % 2 == 0 ? 1 : 0;
        }
    }

    /** One live stream: runs every TICK_MS on the camera's thread. */
    private static final class Stream implements Runnable {
        final Cam cam;
        final CameraDataListener listener;
        final int width;
        final int height;
        final long startedAt = System.currentTimeMillis();
        volatile boolean stopped;
        volatile long disconnectAt;
        ScheduledFuture<?> future;
        boolean started;
        long ticks;
        long chunks;
        long frames;
        int session = -1;
        long coded;

        Stream(Cam cam, CameraDataListener listener, int width, int height) {
            this.cam = cam;
            this.listener = listener;
            this.width = width;
            this.height = height;
        }

        void stop() {
            stopped = true;
            if (future != null) {
                future.cancel(false);
            }
        }

        @Override
        public void run() {
            if (stopped) {
                return;
            }
            long now = System.currentTimeMillis();
            int mode;
            int type;
            synchronized (LOCK) {
                mode = cam.mode;
                type = cam.liveType;
            }
            if (!started) {
                started = true;
                call(() -> listener.receivedInfo(CVBM_LIVE_EVENT.STARTED.ordinal(), 0));
                return;
            }
            if (disconnectAt != 0 && now >= disconnectAt) {
                synchronized (LOCK) {
                    if (cam.stream == this) {
                        cam.stream = null;
                        cam.liveType = NO_STREAM;
                    }
                }
                stop();
                call(() -> listener.receivedInfo(CVBM_LIVE_EVENT.DISCONNECTED.ordinal(), 0));
                return;
            }
            if (mode != NORMAL) {
                return;
            }
            ticks++;
            if ((type == BOTH || type == AUDIO_ONLY) && now >= quietAudioUntil) {
                sendAudio(now);
            }
            if ((type == BOTH || type == VIDEO_ONLY) && ticks % 2 == 0) {
                sendVideo(now);
            }
        }

        private void sendAudio(long now) {
            ByteBuffer pcm = CameraFeeds.audioChunk(chunks++);
            synchronized (RECORD_LOCK) {
                call(() -> listener.receivedData(1, pcm, now - startedAt, 0, 0));
            }
        }

        private void sendVideo(long now) {
            int size = CameraFeeds.frameSize(width, height);
            ByteBuffer frame;
            synchronized (ByteBufferRecycler.class) {
                frame = ByteBufferRecycler.getBuffer(size);
            }
            if (frame != null) {
                CameraFeeds.fillFrame(frame, width, height, frames);
                call(() -> listener.receivedData(0, frame, now - startedAt, width, height));
                cam.videoFrames++;
                // the views copy the frame in drawFrame, so it can be used again
                synchronized (ByteBufferRecycler.class) {
                    ByteBufferRecycler.recycle(frame);
                }
            }
            frames++;
            synchronized (RECORD_LOCK) {
                if (recording) {
                    if (session != recordingSession) {
                        session = recordingSession;
                        coded = 0;
                    }
                    // an IDR (with SPS and PPS) first and then every 2 s
                    ByteBuffer h264 = CameraFeeds.h264Frame(coded, coded % 10 == 0);
                    coded++;
                    call(() -> listener.receivedData(2, h264, now - startedAt, 0, 0));
                }
            }
        }
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** The camera, or NOT_FOUND for an unknown id. */
    private static Cam cam(String cameraId) throws CoviaException {
        synchronized (LOCK) {
            Cam c = cams.get(cameraId);
            if (c == null) {
                if (!CAMERA_IDS.contains(cameraId)) {
                    throw new CoviaException(NOT_FOUND);
                }
                c = new Cam(cameraId);
                cams.put(cameraId, c);
            }
            return c;
        }
    }

    /** As cam(), for calls that start the camera's thread: those fail once the SDK is finalized. */
    private static Cam running(String cameraId) throws CoviaException {
        Cam c = cam(cameraId);
        if (!initialized) {
            throw new CoviaException(FAILURE);
        }
        return c;
    }

    private static Cam known(String cameraId) {
        if (!CAMERA_IDS.contains(cameraId)) {
            throw new IllegalArgumentException("unknown camera " + cameraId);
        }
        try {
            return cam(cameraId);
        } catch (CoviaException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs a callback into the app; what it throws is printed. */
    private static void call(Runnable callback) {
        try {
            callback.run();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /** The camera's own thread, or null once the SDK is finalized. Call under LOCK. */
    private static ScheduledExecutorService worker(Cam c) {
        if (!initialized) {
            return null;
        }
        if (c.worker == null) {
            c.worker = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "camera-" + c.id);
                t.setDaemon(true);
                return t;
            });
        }
        return c.worker;
    }

    private static void deliver(Cam c, long delayMs, Runnable callback) {
        ScheduledExecutorService w = worker(c);
        if (w != null) {
            w.schedule(() -> call(callback), delayMs, MILLISECONDS);
        }
    }

    /** Tells the change listener; changes this client made itself are not told. */
    private static void changed(Cam c, CVBM_CHANGE_EVENT event, boolean own) {
        if (own) {
            return;
        }
        deliver(c, 0, () -> {
            OnCameraChangeListener l;
            synchronized (LOCK) {
                l = c.changeListener;
            }
            if (l != null) {
                l.onCameraChange(event.ordinal());
            }
        });
    }

    private static void sensor(Cam c, int event) {
        deliver(c, 0, () -> {
            CameraDataListener l;
            synchronized (LOCK) {
                l = c.sensorListener;
            }
            if (l != null) {
                l.receivedSensorInfo(event, 0);
            }
        });
    }

    private static boolean onBattery(int mode) {
        return mode == BATTERY || mode == PAUSE_BATTERY;
    }

    private static void applyMode(Cam c, int mode) {
        c.mode = mode;
        if ((mode == PAUSE || mode == PAUSE_BATTERY) && c.stream != null) {
            // a paused camera drops its viewers, after the call that paused it has returned
            c.stream.disconnectAt = System.currentTimeMillis() + PAUSE_DISCONNECT_MS;
        }
    }

    /** Ends the lullaby playing, if any; returns its listener, to be told STOPPED once LOCK is released. */
    private static CameraDataListener endLullaby(Cam c) {
        CameraDataListener l = c.lullabyListener;
        if (l != null) {
            c.lullabyEnd.cancel(false);
            c.lullaby = 0;
            c.lullabyListener = null;
        }
        return l;
    }

    /** Tells an ended lullaby's listener STOPPED, before the call that ended it returns. */
    private static void tellStopped(CameraDataListener l) {
        if (l != null) {
            call(() -> l.receivedLullabyInfo(CVBM_PLAY_SOUND_EVENT.STOPPED.ordinal()));
        }
    }

    private static void stopAll() {
        List<ScheduledExecutorService> workers = new ArrayList<>();
        synchronized (LOCK) {
            for (Cam c : cams.values()) {
                if (c.stream != null) {
                    c.stream.stop();
                }
                if (c.worker != null) {
                    workers.add(c.worker);
                }
            }
            cams.clear();
            initialized = false;
            discovered = null;
            phoneMuted = false;
            phoneVolume = 100;
            recording = false;
        }
        for (ScheduledExecutorService w : workers) {
            w.shutdownNow();
        }
        for (ScheduledExecutorService w : workers) {
            try {
                w.awaitTermination(3, SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    // ---- the SDK -------------------------------------------------------------------------------

    @Implementation
    protected static void initialize() {
        stopAll();
        synchronized (LOCK) {
            initialized = true;
        }
        String ap = System.getProperty(AP_CAMERA_PROPERTY);
        if (ap != null && !ap.isEmpty()) {
            setDiscoveredCamera(ap);
        }
    }

    @Implementation
    protected static void _finalize() {
        stopAll();
    }

    @Implementation
    protected static void setAPModePassword(String cameraId, String newPassword) throws CoviaException {
        synchronized (LOCK) {
            cam(cameraId).apPassword = newPassword;
        }
    }

    @Implementation
    protected static void setLiveStreamingModeForCamera(String cameraId, int liveStreamingMode) throws CoviaException {
        synchronized (LOCK) {
            cam(cameraId).liveType = liveStreamingMode;
        }
    }

    @Implementation
    protected static void startSensorMonitoringForCamera(String cameraId, CameraDataListener listener) throws CoviaException {
        synchronized (LOCK) {
            cam(cameraId).sensorListener = listener;
        }
    }

    @Implementation
    protected static void stopSensorMonitoringForCamera(String cameraId) throws CoviaException {
        synchronized (LOCK) {
            cam(cameraId).sensorListener = null;
        }
    }

    @Implementation
    protected static long startLiveStreamingForCamera(String cameraId, int video, int liveStreamingMode, CameraDataListener listener) throws CoviaException {
        synchronized (LOCK) {
            Cam c = running(cameraId);
            if (c.mode != NORMAL) {
                throw new CoviaException(BUSY);
            }
            if (video < 0 || video >= SIZES.length) {
                throw new CoviaException(PARAMETER_INVALID);
            }
            if (c.stream != null) {
                c.stream.stop();
            }
            Stream s = new Stream(c, listener, SIZES[video][0], SIZES[video][1]);
            c.stream = s;
            c.liveType = liveStreamingMode;
            s.future = worker(c).scheduleWithFixedDelay(s, TICK_MS, TICK_MS, MILLISECONDS);
            changed(c, CVBM_CHANGE_EVENT.STREAMING_NUM, true);
            return nextHandle++;
        }
    }

    @Implementation
    protected static void stopLiveStreamingForCamera(String cameraId, long streamHandle) throws CoviaException {
        synchronized (LOCK) {
            Cam c = cam(cameraId);
            if (c.stream != null) {
                c.stream.stop();
                c.stream = null;
                c.liveType = NO_STREAM;
                changed(c, CVBM_CHANGE_EVENT.STREAMING_NUM, true);
            }
        }
    }

    @Implementation
    protected static int updateFirmwareForCamera(String cameraId) throws CoviaException {
        Cam c = cam(cameraId);
        try {
            // the camera downloads and installs
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (LOCK) {
            if (c.firmwareOffer != null) {
                c.firmware = c.firmwareOffer;
                c.firmwareOffer = null;
            }
        }
        return 0;
    }

    @Implementation
    protected static void startStreamingAudioDataToCamera(String cameraId) throws CoviaException {
        synchronized (LOCK) {
            cam(cameraId).talking = true;
        }
    }

    @Implementation
    protected static void stopStreamingAudioDataToCamera(String cameraId) throws CoviaException {
        synchronized (LOCK) {
            cam(cameraId).talking = false;
        }
    }

    @Implementation
    protected static void mutePhoneSpeaker() {
        synchronized (LOCK) {
            phoneMuted = true;
        }
    }

    @Implementation
    protected static void unmutePhoneSpeaker() {
        synchronized (LOCK) {
            phoneMuted = false;
        }
    }

    @Implementation
    protected static void setPhoneVolume(int volume) {
        synchronized (LOCK) {
            phoneVolume = volume;
        }
    }

    /** Lullaby starts and stops hold the class's lock until they return, STOPPED told included, so that one ends before the next begins. */
    @Implementation
    protected static synchronized long startStreamingAudioFileToCamera(String cameraId, String pathName, CameraDataListener listener) throws CoviaException {
        CameraDataListener ended;
        long id;
        synchronized (LOCK) {
            Cam c = running(cameraId);
            if (pathName == null || !new File(pathName).isFile()) {
                throw new CoviaException(NOT_FOUND);
            }
            ended = endLullaby(c);
            id = nextHandle++;
            c.lullaby = id;
            c.lullabyListener = listener;
            deliver(c, LULLABY_START_MS, () -> {
                synchronized (LOCK) {
                    if (c.lullaby != id) {
                        return;
                    }
                }
                listener.receivedLullabyInfo(CVBM_PLAY_SOUND_EVENT.STARTED.ordinal());
            });
            c.lullabyEnd = worker(c).schedule(() -> {
                synchronized (LOCK) {
                    if (c.lullaby != id) {
                        return;
                    }
                    c.lullaby = 0;
                    c.lullabyListener = null;
                }
                tellStopped(listener);
            }, LULLABY_MS, MILLISECONDS);
        }
        tellStopped(ended);
        return id;
    }

    /** Ends only the lullaby of the given handle. */
    @Implementation
    protected static synchronized void stopStreamingAudioFileToCamera(String cameraId, long id) throws CoviaException {
        CameraDataListener ended = null;
        synchronized (LOCK) {
            Cam c = cam(cameraId);
            if (c.lullaby == id) {
                ended = endLullaby(c);
            }
        }
        tellStopped(ended);
    }

    @Implementation
    protected static int getCameraModeForCamera(String cameraId) throws CoviaException {
        synchronized (LOCK) {
            return cam(cameraId).mode;
        }
    }

    @Implementation
    protected static int getNumberOfClientsConnectedToCamera(String cameraId) throws CoviaException {
        synchronized (LOCK) {
            return cam(cameraId).stream != null ? 1 : 0;
        }
    }

    @Implementation
    protected static int getNumberOfClientsStreamingFromCamera(String cameraId) throws CoviaException {
        synchronized (LOCK) {
            return cam(cameraId).stream != null ? 1 : 0;
        }
    }

    @Implementation
    protected static int getBatteryChargeForCamera(String cameraId) throws CoviaException {
        synchronized (LOCK) {
            return cam(cameraId).battery;
        }
    }

    @Implementation
    protected static int getSpeakerMutedForCamera(String cameraId) throws CoviaException {
        synchronized (LOCK) {
            return cam(cameraId).speakerMuted;
        }
    }

    @Implementation
    protected static void muteSpeakerForCamera(String cameraId, int isMuted) throws CoviaException {
        synchronized (LOCK) {
            Cam c = cam(cameraId);
            c.speakerMuted = isMuted;
            changed(c, CVBM_CHANGE_EVENT.MUTE, true);
        }
    }

    @Implementation
    protected static int getNightLightForCamera(String cameraId) throws CoviaException {
        synchronized (LOCK) {
            return cam(cameraId).nightLight;
        }
    }

    @Implementation
    protected static void setNightLightForCamera(String cameraId, int isEnabled) throws CoviaException {
        synchronized (LOCK) {
            Cam c = cam(cameraId);
            c.nightLight = isEnabled;
            changed(c, CVBM_CHANGE_EVENT.NIGHT_LIGHT, true);
        }
    }

    @Implementation
    protected static int getNightLightLevel(String cameraId) throws CoviaException {
        synchronized (LOCK) {
            return cam(cameraId).nightLightLevel;
        }
    }

    @Implementation
    protected static void setNightLightLevel(String cameraId, int level) throws CoviaException {
        synchronized (LOCK) {
            Cam c = cam(cameraId);
            c.nightLightLevel = level;
            changed(c, CVBM_CHANGE_EVENT.NIGHT_LIGHT_DIMMER, true);
        }
    }

    @Implementation
    protected static int getNightLightDimmerAvailable(String cameraId) throws CoviaException {
        synchronized (LOCK) {
            return cam(cameraId).dimmer;
        }
    }

    @Implementation
    protected static int getNightVisionModeForCamera(String cameraId) throws CoviaException {
        synchronized (LOCK) {
            return cam(cameraId).nightVisionMode;
        }
    }

    @Implementation
    protected static void setNightVisionModeForCamera(String cameraId, int nightVisionMode) throws CoviaException {
        synchronized (LOCK) {
            Cam c = cam(cameraId);
            c.nightVisionMode = nightVisionMode;
            changed(c, CVBM_CHANGE_EVENT.NIGHT_VISION_MODE, true);
        }
    }

    @Implementation
    protected static int getNightVisionStatusForCamera(String cameraId) throws CoviaException {
        synchronized (LOCK) {
            return cam(cameraId).nightVisionStatus;
        }
    }

    @Implementation
    protected static void setNightVisionStatusForCamera(String cameraId, int isEnabled) throws CoviaException {
        synchronized (LOCK) {
            Cam c = cam(cameraId);
            c.nightVisionStatus = isEnabled;
            changed(c, CVBM_CHANGE_EVENT.NIGHT_VISION_STATUS, true);
        }
    }

    @Implementation
    protected static int getMotionSensorAvailable(String cameraId) throws CoviaException {
        synchronized (LOCK) {
            return cam(cameraId).sensorPad;
        }
    }

    @Implementation
    protected static int getMotionSensorThresholdForCamera(String cameraId) throws CoviaException {
        synchronized (LOCK) {
            return cam(cameraId).threshold;
        }
    }

    @Implementation
    protected static void setSensorMotionThresholdForCamera(String cameraId, int threshold) throws CoviaException {
        synchronized (LOCK) {
            Cam c = cam(cameraId);
            c.threshold = threshold;
            changed(c, CVBM_CHANGE_EVENT.MOVEMENT_THRESHOLD, true);
        }
    }

    @Implementation
    protected static boolean getMovementAlarm(String cameraId) throws CoviaException {
        synchronized (LOCK) {
            return cam(cameraId).alarm;
        }
    }

    @Implementation
    protected static void setMovementAlarm(String cameraId, boolean alarmEnabled) throws CoviaException {
        synchronized (LOCK) {
            Cam c = cam(cameraId);
            c.alarm = alarmEnabled;
            changed(c, CVBM_CHANGE_EVENT.MOVEMENT_ALARM, true);
        }
    }

    @Implementation
    protected static void enableNotificationCameraChanges(String cameraId, OnCameraChangeListener callback) throws CoviaException {
        synchronized (LOCK) {
            cam(cameraId).changeListener = callback;
        }
    }

    @Implementation
    protected static void disableNotificationCameraChanges(String cameraId) throws CoviaException {
        synchronized (LOCK) {
            cam(cameraId).changeListener = null;
        }
    }

    @Implementation
    protected static int getWifiModeForCamera(String cameraId) throws CoviaException {
        synchronized (LOCK) {
            return cam(cameraId).wifiMode;
        }
    }

    @Implementation
    protected static String getDiscoveredCamera() {
        synchronized (LOCK) {
            return discovered;
        }
    }

    @Implementation
    protected static void setCameraModeForCamera(String cameraId, int cameraMode) throws CoviaException {
        synchronized (LOCK) {
            Cam c = cam(cameraId);
            applyMode(c, cameraMode);
            changed(c, CVBM_CHANGE_EVENT.MODE, true);
        }
    }

    @Implementation
    protected static void setTalkMode(String cameraId, boolean talk) throws CoviaException {
        synchronized (LOCK) {
            cam(cameraId).talkMode = talk;
        }
    }

    @Implementation
    protected static String getFirmwareVersionForCamera(String cameraId) {
        synchronized (LOCK) {
            try {
                return cam(cameraId).firmware;
            } catch (CoviaException e) {
                return null;
            }
        }
    }

    @Implementation
    protected static String checkForFirmwareUpdateForCamera(String cameraId) throws CoviaException {
        synchronized (LOCK) {
            return cam(cameraId).firmwareOffer;
        }
    }

    @Implementation
    protected static void startRecording() {
        recordingSession++;
        recording = true;
    }

    @Implementation
    protected static void stopRecording() {
        recording = false;
        // the app closes its files right after this returns: no sound for a moment, and none in flight
        quietAudioUntil = System.currentTimeMillis() + 300;
        synchronized (RECORD_LOCK) {
            recording = false;
        }
    }

    @Implementation
    protected static int getCameraVolume(String cameraId) throws CoviaException {
        synchronized (LOCK) {
            return cam(cameraId).volume;
        }
    }

    @Implementation
    protected static void setCameraVolume(String cameraId, int volume) throws CoviaException {
        synchronized (LOCK) {
            Cam c = cam(cameraId);
            c.volume = volume;
            changed(c, CVBM_CHANGE_EVENT.CAMERA_VOLUME, true);
        }
    }

    // ---- what a test or the launcher can do as the camera -----------------------------------------

    /** Makes the camera discoverable in access-point Wi-Fi mode; null: no camera discovered. */
    public static void setDiscoveredCamera(String cameraId) {
        synchronized (LOCK) {
            if (discovered != null) {
                known(discovered).wifiMode = CVBM_CAMERA_WIFI_MODE.LOCAL.ordinal();
            }
            if (cameraId != null) {
                known(cameraId).wifiMode = CVBM_CAMERA_WIFI_MODE.ACCESS_POINT.ordinal();
            }
            discovered = cameraId;
        }
    }

    /** Offers a firmware version (null: up to date); updateFirmwareForCamera installs it. */
    public static void offerFirmwareUpdate(String cameraId, String version) {
        synchronized (LOCK) {
            known(cameraId).firmwareOffer = version;
        }
    }

    /** Sends a CVBM_SENSOR_EVENT ordinal to the sensor-monitoring listener; false if none listens. */
    public static boolean raiseSensorEvent(String cameraId, int event) {
        synchronized (LOCK) {
            Cam c = known(cameraId);
            sensor(c, event);
            return c.sensorListener != null;
        }
    }

    /** The camera changes its own mode (CVBM_CAMERA_MODE ordinal), e.g. to BATTERY on a power cut. */
    public static void setCameraModeFromCamera(String cameraId, int mode) {
        synchronized (LOCK) {
            Cam c = known(cameraId);
            boolean wasOnBattery = onBattery(c.mode);
            applyMode(c, mode);
            if (onBattery(mode) != wasOnBattery) {
                sensor(c, (onBattery(mode) ? CVBM_SENSOR_EVENT.ON_BATTERY : CVBM_SENSOR_EVENT.ON_POWER).ordinal());
            }
            changed(c, CVBM_CHANGE_EVENT.MODE, false);
        }
    }

    /** The live stream drops: frames stop and the listener gets DISCONNECTED. */
    public static void disconnectStream(String cameraId) {
        synchronized (LOCK) {
            Cam c = known(cameraId);
            if (c.stream != null) {
                c.stream.disconnectAt = System.currentTimeMillis();
            }
        }
    }

    public static boolean isPhoneMuted() {
        synchronized (LOCK) {
            return phoneMuted;
        }
    }

    public static int getPhoneVolume() {
        synchronized (LOCK) {
            return phoneVolume;
        }
    }

    public static boolean isRecording() {
        return recording;
    }

    /** The CVBM_LIVE_TYPE ordinal of the running stream, NUM (4) when none runs. */
    public static int getLiveType(String cameraId) {
        synchronized (LOCK) {
            return known(cameraId).liveType;
        }
    }

    public static boolean isTalking(String cameraId) {
        synchronized (LOCK) {
            Cam c = known(cameraId);
            return c.talkMode && c.talking;
        }
    }

    public static boolean isPlayingFile(String cameraId) {
        synchronized (LOCK) {
            return known(cameraId).lullaby != 0;
        }
    }

    public static String getApPassword(String cameraId) {
        synchronized (LOCK) {
            return known(cameraId).apPassword;
        }
    }

    public static int getVideoFramesSent(String cameraId) {
        synchronized (LOCK) {
            return known(cameraId).videoFrames;
        }
    }
}
