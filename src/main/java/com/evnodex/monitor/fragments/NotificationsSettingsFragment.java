/*
 * Edits the push and email notification switches of one camera, which arrives as the serializable
 * "camera" extra of the host intent. Each toggle click maps to one notification setting, changes
 * it on the local Camera object at once, redraws the toggles and sends the change to the server.
 * An unrecoverable server failure flips the local value back and redraws again. adjustUI is the
 * single place that derives the toggles' checked state and row visibility from the camera
 * settings, so each path that changes a setting ends by calling it.
 */
package com.evnodex.monitor.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evnodex.monitor.R;
import com.evnodex.monitor.activities.views.ACToggleButton;
import com.evnodex.monitor.api.ACJsonHttpResponseHandler;
import com.evnodex.monitor.api.Api;
import com.evnodex.monitor.model.Camera;
import com.evnodex.monitor.util.LoggingAndAnalytics;

public class NotificationsSettingsFragment extends ACModalFragment implements View.OnClickListener {


    /**
     * Use newInstance instead; this constructor leaves mPane at 0.
     */
    @Deprecated
    public NotificationsSettingsFragment() {}

    /**
     * Stores the pane id this fragment reports from getPane, so the caller decides where it is
     * shown.
     */
    public static NotificationsSettingsFragment newInstance(int pane) {
        NotificationsSettingsFragment f = new NotificationsSettingsFragment();
        f.mPane = pane;
        return f;
    }

    int mPane = 0;

    @Override
    public int getPane() {
        return mPane;
    }

    private ACToggleButton mPushOn;
    private ACToggleButton mPushNoMovement;
    private ACToggleButton mPushOnBattery;
    private ACToggleButton mPushLowBattery;
    private ACToggleButton mEmailOn;
    private ACToggleButton mEmailNoMovement;
    private ACToggleButton mEmailOnBattery;
    private ACToggleButton mEmailLowBattery;
    private Camera mCamera;


    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_notifications_settings, container, false);

        // setup header for tablets in 2-pane view:
        super.onCreateView(v);
        // do other initialization:
        onCreate(savedInstanceState, v);

        return v;
    }

    /**
     * Expects the host intent to carry a Camera under "camera"; the header name and every later
     * setting call read that object. The eight toggles are looked up before any listener or
     * adjustUI call, because both dereference these fields.
     */
    public void onCreate(Bundle savedInstanceState, View v) {

        mCamera = (Camera) getIntent().getSerializableExtra("camera");

        setupModalHeader(v, mCamera.getName());

        mPushOn = (ACToggleButton) v.findViewById(R.id.ui_setting_push_enable);
        mPushNoMovement = (ACToggleButton) v.findViewById(R.id.ui_setting_push_no_move);
        mPushOnBattery = (ACToggleButton) v.findViewById(R.id.ui_setting_push_camera_low);
        mPushLowBattery = (ACToggleButton) v.findViewById(R.id.ui_setting_push_low_battery);
        mEmailOn = (ACToggleButton) v.findViewById(R.id.ui_setting_email_enable);
        mEmailNoMovement = (ACToggleButton) v.findViewById(R.id.ui_setting_email_no_move);
        mEmailOnBattery = (ACToggleButton) v.findViewById(R.id.ui_setting_email_camera_low);
        mEmailLowBattery = (ACToggleButton) v.findViewById(R.id.ui_setting_email_low_battery);

        mPushOn.setOnClickListener(this);
        mPushNoMovement.setOnClickListener(this);
        mPushLowBattery.setOnClickListener(this);
        mPushOnBattery.setOnClickListener(this);
        mEmailOn.setOnClickListener(this);
        mEmailNoMovement.setOnClickListener(this);
        mEmailOnBattery.setOnClickListener(this);
        mEmailLowBattery.setOnClickListener(this);

        setupModalHeader(v, mCamera.getName());

        adjustUI(v);
    }

    public Camera getCamera() {
        return mCamera;
    }

    @Override public void onClick(View clickedView) {

        // Compares the clicked view by identity with the stored toggles to pick the matching
        // setting; any other view, such as a header button, goes to the parent's handler and
        // changes no setting.
        Camera.CameraSettings.NotificationSettings setting;

        if (clickedView == mPushOn)
            setting = Camera.CameraSettings.NotificationSettings.push_enabled;
        else if (clickedView == mPushNoMovement)
            setting = Camera.CameraSettings.NotificationSettings.push_no_movement;
        else if (clickedView == mPushLowBattery)
            setting = Camera.CameraSettings.NotificationSettings.push_low_battery;
        else if (clickedView == mPushOnBattery)
            setting = Camera.CameraSettings.NotificationSettings.push_on_battery;
        else if (clickedView == mEmailOn)
            setting = Camera.CameraSettings.NotificationSettings.email_enabled;
        else if (clickedView == mEmailNoMovement)
            setting = Camera.CameraSettings.NotificationSettings.email_no_movement;
        else if (clickedView == mEmailLowBattery)
            setting = Camera.CameraSettings.NotificationSettings.email_low_battery;
        else if (clickedView == mEmailOnBattery)
            setting = Camera.CameraSettings.NotificationSettings.email_on_battery;
        else {
            super.onClick(clickedView);
            return;
        }

        // The new value is the toggle's checked state at click time; a clicked view that is not a
        // toggle would send false.
        boolean enabled = false;
        if (clickedView instanceof ACToggleButton)
            enabled = ((ACToggleButton) clickedView).isChecked();

        changeSetting(setting, enabled);
        // Redraws from the settings just changed, so turning a channel off hides its sub-rows
        // before the server answers.
        adjustUI(getView());
    }

    private void changeSetting(Camera.CameraSettings.NotificationSettings setting, final boolean enabled) {

        // The local camera is changed before the request, and set back when the request fails.
        mCamera.getSettings().changeSetting(setting, enabled);
        final String settingName = setting.toString();

        // Non-null only in landscape, where the camera view shares the screen; below, it decides
        // whether the shared camera instance is refreshed after success.
        ACFragment.ACActivityListener listener = useLandscapeLayout() ? getACActivity() : null;

        Api.setCameraNotificationSettings(mCamera.getId(), settingName, enabled, new ACJsonHttpResponseHandler() {
            @Override
            public void onCompleteSuccess() {

                // Logs the setting name with 1 for enabled and 0 for disabled; for example,
                // turning off push_low_battery logs the label "notif_push_low_battery" with value
                // 0.
                LoggingAndAnalytics.logEventWithCamera(
                        TAG,
                        "Changed notification setting for camera: " + settingName + " = " + (enabled ? "enabled" : "disabled"),
                        LoggingAndAnalytics.ANALYTICS_CATEGORY.camera,
                        LoggingAndAnalytics.ANALYTICS_ACTION.change_setting,
                        "notif_" + settingName,
                        mCamera,
                        enabled ? 1L : 0L
                );

                // change setting in shared camera instance:
                if (listener != null) {
                    CameraViewFragment.setSharedCamera(mCamera);
                }
            }

            @Override
            public void onRecoverableFailure(Throwable error) {
                // Retries with the same camera, setting, value and handler, until the handler has
                // tried every server and reports the failure as unrecoverable.
                Api.setCameraNotificationSettings(mCamera.getId(), settingName, enabled, this);
            }

            @Override
            public void onUnrecoverableFailure(Throwable error) {
                error.printStackTrace();
                // Undoes the optimistic change made before the request by writing the opposite of
                // the value that was sent.
                mCamera.getSettings().changeSetting(setting, !enabled);
                // The toggles and the error dialog are shown only while the fragment is visible.
                if (isVisible()) {
                    adjustUI(getView());
                    showDialogError(R.string.error, R.string.could_not_toggle_notification_setting_for_selected_camera__please_try_again_later_);
                }
            }
        });

    }

    /**
     * Sets each toggle's checked state from the camera settings and shows a channel's sub-rows
     * only while that channel is on. For a guest camera the no-movement rows stay hidden whatever
     * the channel state. Example: with push on and email off on an owner's camera, all three push
     * rows are visible and all three email rows are gone.
     */
    private void adjustUI(View v) {

        mPushOn.setChecked(mCamera.getSettings().isPushEnabled());
        // One visibility value drives the three push sub-rows; it is recomputed for the email rows
        // below.
        int visibility = mCamera.getSettings().isPushEnabled() ? View.VISIBLE : View.GONE;

        if (mCamera.getOwnership() == Camera.Ownership.guest)
            v.findViewById(R.id.ui_setting_push_no_move_holder).setVisibility(View.GONE);
        else
            v.findViewById(R.id.ui_setting_push_no_move_holder).setVisibility(visibility);

        v.findViewById(R.id.ui_setting_push_low_battery_holder).setVisibility(visibility);
        v.findViewById(R.id.ui_setting_push_camera_low_holder).setVisibility(visibility);

        mPushNoMovement.setChecked(mCamera.getSettings().isPushMovementEnabled());
        mPushOnBattery.setChecked(mCamera.getSettings().isPushOnBatteryEnabled());
        mPushLowBattery.setChecked(mCamera.getSettings().isPushLowBatteryEnabled());
        mEmailOn.setChecked(mCamera.getSettings().isEmailEnabled());

        visibility = mCamera.getSettings().isEmailEnabled() ? View.VISIBLE : View.GONE;

        if (mCamera.getOwnership() == Camera.Ownership.guest)
            v.findViewById(R.id.ui_setting_email_no_move_holder).setVisibility(View.GONE);
        else
            v.findViewById(R.id.ui_setting_email_no_move_holder).setVisibility(visibility);

        v.findViewById(R.id.ui_setting_email_low_battery_holder).setVisibility(visibility);
        v.findViewById(R.id.ui_setting_email_camera_low_holder).setVisibility(visibility);

        mEmailNoMovement.setChecked(mCamera.getSettings().isEmailMovementEnabled());
        mEmailOnBattery.setChecked(mCamera.getSettings().isEmailOnBatteryEnabled());
        mEmailLowBattery.setChecked(mCamera.getSettings().isEmailLowBatteryEnabled());
    }

}
