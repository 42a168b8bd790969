/*
 * Sends debug logs to Crashlytics and user events to Google Analytics through one static tracker
 * and one shared event builder. initGATracker must run before any event or dimension call, since
 * the tracker and builder are null until then; it is reached from activityStart, serviceStart, or
 * setCustomDimension with a context. Custom dimensions set on the builder stay on every later
 * event until the builder is rebuilt. logEvent writes a Crashlytics line, fills in category,
 * action and label, and sends. The camera variants first set the connection mode and ownership
 * dimensions.
 */
package com.evnodex.monitor.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.evnodex.monitor.R;
import com.evnodex.monitor.model.Camera;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ConcurrentModificationException;
import java.util.Map;

public class LoggingAndAnalytics {

    /**
     * Values for the label argument of the logEvent methods.
     */
    public static final String ANALYTICS_LABEL_EMPTY = "";
    public static final String ANALYTICS_LABEL_FACEBOOK = "facebook";
    public static final String ANALYTICS_LABEL_ANGELCARE = "angelcare";
    public static final String ANALYTICS_LABEL_LOW_BATTERY = "low_battery";
    public static final String ANALYTICS_LABEL_NO_MOVEMENT = "no_movement";
    public static final String ANALYTICS_LABEL_CAMERA_SPEAKER_MUTED = "camera_speaker_muted";

    public static final String ANALYTICS_LABEL_MOTION_SENSOR = "motion_sensor";
    public static final String ANALYTICS_LABEL_SENSOR_SENSITIVITY = "sensor_sensitivity";
    public static final String ANALYTICS_LABEL_SENSOR_TICK_SOUND = "sensor_tick_sound";
    public static final String ANALYTICS_LABEL_SENSOR_TICK = "sensor_tick";
    public static final String ANALYTICS_LABEL_VIDEO = "video";
    public static final String ANALYTICS_LABEL_AUDIO = "audio";

    public static final String ANALYTICS_LABEL_NIGHT_VISION_MODE = "night_vision_mode";
    public static final String ANALYTICS_LABEL_NIGHT_VISION_STATUS = "night_vision_status";
    public static final String ANALYTICS_LABEL_NIGHT_LIGHT = "night_light";
    public static final String ANALYTICS_LABEL_ON_BATTERY = "on_battery";

    public static final String ANALYTICS_LABEL_ADD_CAMERA_STEP0 = "step0";
    public static final String ANALYTICS_LABEL_ADD_CAMERA_STEP1 = "step1_wifi_infos_entered";
    public static final String ANALYTICS_LABEL_ADD_CAMERA_STEP2 = "step2_camera_connected";
    public static final String ANALYTICS_LABEL_ADD_CAMERA_STEP3 = "step3_camera_named";

    public static final String ANALYTICS_LABEL_START = "start";
    public static final String ANALYTICS_LABEL_STOP = "stop";

    /**
     * Shared by activities and services, and replaced as a whole on every initGATracker call.
     */
    private static Tracker mTracker;
    private static HitBuilders.EventBuilder eventBuilder;
    private static GoogleAnalytics analytics;

    public enum ANALYTICS_CATEGORY {
        login,
        cameras,
        camera,
        medias,
        users,
        notifications,
        sdk,
        errors
    }

    public enum ANALYTICS_ACTION {
        login,
        register,
        forgot_password,
        change_password,
        add_camera,
        delete_camera,
        add_group,
        edit_group,
        delete_group,
        connect, // app connects to camera
        background_app_with_audio,
        snapshot,
        record_video,
        talkback,
        play_lullaby,
        play_audio_file,
        change_setting,
        check_update,
        update,
        pause,
        disconnect, // app disconnects from camera
        share, invite, delete, enable, disable, receive,
        error_occurred
    }

    // the ordinal is used as the custom dimension index
    public enum ANALYTICS_DIMENSION {
        /**
         * Placeholder at ordinal 0. It makes user_id map to index 1, camera_ownership to 2,
         * connection_mode to 3 and notification_origin to 4, matching Analytics dimension indices,
         * which start at 1.
         */
        empty,
        user_id,
        camera_ownership,
        connection_mode,
        notification_origin,
    }

    public static void activityStart(Activity ctx) {
        initGATracker(ctx);
    }

    public static void serviceStart(Context ctx) {
        initGATracker(ctx);
    }

    private static void initGATracker(Context ctx) {
        analytics = GoogleAnalytics.getInstance(ctx);
        // Hits are batched and sent every 1800 seconds, that is every 30 minutes.
        analytics.setLocalDispatchPeriod(1800);
        mTracker = analytics.newTracker(ctx.getResources().getString(R.string.ga_trackingId));
        mTracker.enableExceptionReporting(true);
        mTracker.enableAdvertisingIdCollection(false);
        mTracker.enableAutoActivityTracking(true);
        // A fresh builder throws away every custom dimension and session flag set before, so
        // dimensions must be set again after each re-initialization.
        eventBuilder = new HitBuilders.EventBuilder();
    }

    public static void log(String tag, String message) {
        log(Log.DEBUG, tag, message);
    }

    /**
     * Null messages are skipped; all other messages go to Crashlytics with the given Log priority.
     */
    public static void log(int severity, String tag, String message) {
        if (message != null) {
            Crashlytics.log(severity, tag, message);
        }
    }

    /**
     * Marks events built afterwards on the shared builder as a new session.
     */
    public static void startNewSession() {
        eventBuilder.setNewSession();
    }

    public static void setCustomDimension(ANALYTICS_DIMENSION dimension, String value) {
        setCustomDimension(null, dimension, value);
    }

    /**
     * Passing a context rebuilds the tracker and builder first, so only this dimension remains on
     * the new builder.
     */
    public static synchronized void setCustomDimension(Context ctx, ANALYTICS_DIMENSION dimension, String value) {
        if (ctx != null) {
            initGATracker(ctx);
        }
        eventBuilder.setCustomDimension(dimension.ordinal(), value);
    }

    public static void logEvent(String tag, String message, ANALYTICS_CATEGORY category, ANALYTICS_ACTION action, String label) {
        logEvent(tag, message, category, action, label, 1);
    }

    public static void logEvent(String tag, String message, ANALYTICS_CATEGORY category, ANALYTICS_ACTION action, String label, long value) {
        logEvent(Log.INFO, tag, message, category, action, label, value);
    }

    // Synchronized, like setCustomDimension, because services and activities share the builder.
    private static synchronized void logEvent(int severity, String tag, String message, ANALYTICS_CATEGORY category, ANALYTICS_ACTION action, String label, long value) {
        log(severity, tag, message);

        // Category and action are sent as the enum constant names; for example
        // ANALYTICS_ACTION.play_lullaby is sent as "play_lullaby".
        eventBuilder
                .setCategory(category.toString())
                .setAction(action.toString())
                .setLabel(label);
        // A zero or negative value is not set, which leaves any value an earlier event put on the
        // shared builder. The public overloads default to 1.
        if (value > 0) {
            eventBuilder.setValue(value);
        }

        try {
            // build() copies the builder's fields, including any custom dimensions, into the
            // parameter map that is sent to the tracker.
            send(eventBuilder.build());
        } catch (ConcurrentModificationException e) {
            LoggingAndAnalytics.log(Log.ERROR, "Analytics ConcurrentModificationException", "Something went wrong while trying to send params to Analytics. Start trace will follow.");
            e.printStackTrace();
        }
    }

    /**
     * The dimension is set on the shared builder before the event, so it is also sent with later
     * events.
     */
    private static void logEventWithDimension(int severity, String tag, String message, ANALYTICS_CATEGORY category, ANALYTICS_ACTION action, String label, ANALYTICS_DIMENSION distributionDimension, String distributionValue, long value) {
        setCustomDimension(null, distributionDimension, distributionValue);
        logEvent(severity, tag, message, category, action, label, value);
    }

    public static void logEventWithCamera(String tag, String message, ANALYTICS_CATEGORY category, ANALYTICS_ACTION action, String label, Camera camera) {
        logEventWithCamera(tag, message, category, action, label, camera, 1);
    }

    public static void logEventWithCamera(String tag, String message, ANALYTICS_CATEGORY category, ANALYTICS_ACTION action, String label, Camera camera, long value) {
        logEventWithCamera(Log.INFO, tag, message, category, action, label, camera, value);
    }

    /**
     * Throws NullPointerException if called before initGATracker, because mTracker is still null
     * then.
     */
    public static void send(Map<String, String> params) {
        try {
            mTracker.send(params);
        } catch (ConcurrentModificationException e) {
            LoggingAndAnalytics.log(Log.ERROR, "Analytics ConcurrentModificationException", "Something went wrong while trying to send params to Analytics. Start trace will follow.");
            e.printStackTrace();
        }
    }

    private static void logEventWithCamera(int severity, String tag, String message, ANALYTICS_CATEGORY category, ANALYTICS_ACTION action, String label, Camera camera, long value) {
        try {
            // Connection mode is recorded only for camera-category events where the mode is known.
            if (category == ANALYTICS_CATEGORY.camera) {
                if (camera != null && camera.getConnectionMode() != null) {
                    setCustomDimension(ANALYTICS_DIMENSION.connection_mode, camera.getConnectionMode().toString());
                }
            }
            // Without a camera, the ownership dimension defaults to "owner".
            String distributionValue = "owner";
            if (camera != null) {
                distributionValue = camera.getOwnership().toString();
            }

            logEventWithDimension(severity, tag, message, category, action, label, ANALYTICS_DIMENSION.camera_ownership, distributionValue, value);
        } catch (IllegalStateException ex) {
            // An IllegalStateException from the camera lookups or from sending is logged here, and
            // the event is dropped.
            LoggingAndAnalytics.log(Log.ERROR, tag, "Something went wrong while trying to log something. Start trace will follow.");
            ex.printStackTrace();
        }
    }
}
