/*
 * Shows the camera settings panel: it reads each setting from the shared camera's manager and
 * sends the user's changes back to it. updateSettingsView rebuilds the rows' visibility and values
 * and makes this fragment the listener of each control. Clicks are routed by view id either to
 * toggles that call the manager or to sub-screens. In landscape a sub-screen opens as a fragment
 * in the right pane; in portrait it opens as an activity whose result returns through
 * onActivityResult. Firmware check results are posted to UIHandler, which updates the badge and
 * dialogs, and motionTick runs a one-second tic/tac loop that animates a seek bar and plays a
 * sound while movement is detected.
 */
package com.evnodex.monitor.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evnodex.monitor.ACApplication;
import com.evnodex.monitor.R;
import com.evnodex.monitor.activities.ChangePasswordActivity;
import com.evnodex.monitor.activities.LullabiesActivity;
import com.evnodex.monitor.activities.NightVisionSettingsActivity;
import com.evnodex.monitor.activities.NotificationsSettingsActivity;
import com.evnodex.monitor.activities.SensorSensitivitySettingsActivity;
import com.evnodex.monitor.activities.UsersConnectedActivity;
import com.evnodex.monitor.activities.views.ACToggleButton;
import com.evnodex.monitor.api.covia.CameraManager;
import com.evnodex.monitor.api.covia.CameraManagerImpl;
import com.evnodex.monitor.api.covia.jni.CameraConnect;
import com.evnodex.monitor.model.Camera;
import com.evnodex.monitor.util.ACAsyncTask;
import com.evnodex.monitor.util.AppUtils;
import com.evnodex.monitor.util.LoggingAndAnalytics;
import com.nineoldandroids.animation.ValueAnimator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Acts as click listener and seek-bar listener for the controls it wires up in updateSettingsView,
 * so onClick, onProgressChanged and onStopTrackingTouch dispatch by view id; onClick passes ids it
 * does not handle to the base class.
 */
public class CameraSettingsFragment extends ACFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Message codes for UIHandler.handleMessage; the two availability codes carry a Boolean in
     * msg.obj that decides whether a dialog is shown.
     */
    private static final int MESSAGE_NEW_FIRMWARE_AVAILABLE = 1;
    private static final int MESSAGE_NO_NEW_FIRMWARE_AVAILABLE = 2;
    private static final int MESSAGE_DECLINE_FIRMWARE_UPDATE = 3;
    private static final int MESSAGE_NEW_FIRMWARE_INSTALLED = 4;
    /**
     * Sweeps the seek bar with id seekBar once per tic. It is created lazily in
     * updateSettingsViewForMotionSensor and restarted by motionTickAnimRunnable, and stays null
     * until the camera view exists and that seek bar is found.
     */
    private  ValueAnimator motionTickAnim = null;
    /**
     * Plays the motion tick sound; it exists only while the tick sound is enabled and is released
     * and nulled when that is turned off or in onDestroy.
     */
    protected SoundPool mShortPlayer = null;
    /**
     * Id returned by load for the tick sound in the current pool; both the tic and tac runnables
     * play it.
     */
    private int mSoundId;
    /**
     * Hosting activity, cast in onAttach; getACActivity returns it, so it is null before attach.
     */
    private CameraViewFragment.CameraViewActivityListener mActivityListener;
    private ScrollView mScrollView;
    /**
     * Container shown or hidden with the tick setting; it is supplied from outside through
     * setSeekBarMotionSensor and may still be null.
     */
    private RelativeLayout mSeekBarMotionSensor;
    /**
     * Set when the user declines an update through UIHandler; while true, the automatic check does
     * not show the update dialog. Tapping the update row sets it back to false.
     */
    public boolean declinedFirmwareUpdate = false;
    /**
     * Chooses between the NEW badge and the up-to-date label at the end of updateSettingsView;
     * only UIHandler writes it.
     */
    boolean mNewFirmwareAvailable = false;
    /**
     * Vertical scroll offset saved in onPause and reapplied by restoreScrollPosition.
     */
    private int mScrollPosition = 0;

    /**
     * Set to null in onDestroy; the firmware callbacks check for null before posting, so no
     * message is queued after destruction.
     */
    private UIHandler mUiHandler = new UIHandler(this);

    @Override
    protected CameraViewFragment.CameraViewActivityListener getACActivity() {
        // Returns the field set in onAttach, so callers before attach get null.
        return mActivityListener;
    }

    @Override
    public int getPane() {
        // Pane id for landscape layouts; the same id is passed to sub-fragments created from here.
        return R.id.land_pane_right;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_camera_settings, container, false);
        super.onCreateView(v);

        updateUI();

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The activity must implement the listener; registering this fragment with it lets the
            // activity call the refresh methods below.
            mActivityListener = (CameraViewFragment.CameraViewActivityListener) activity;
            mActivityListener.setSettingsFragment(this);
        } catch (ClassCastException e) {
            // Rethrows with a message naming the required interface, so a wrongly wired activity
            // fails at attach time.
            throw new ClassCastException(activity.toString()
                    + " must implement CameraViewActivityListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes every row on each resume, so values changed while paused, for example in a
        // portrait sub-activity, are shown.
        updateUI();
    }

    /**
     * Does nothing until the fragment has a view. The order matters: the activity sets up its
     * settings contents first, then the scroll view reference is taken, the rows are refreshed,
     * and the saved offset is reapplied last.
     */
    private void updateUI() {
        if (getView() != null) {
            getACActivity().setSettingsUiContents();

            mScrollView = (ScrollView) getView().findViewById(R.id.ui_settings_holder);

            updateSettingsView();
            restoreScrollPosition();
        }
    }

    public CameraSettingsFragment() {
        super();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved here and restored by the next updateUI, so coming back to the screen keeps its
        // place.
        mScrollPosition = mScrollView.getScrollY();

        setObscured(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the registration made in onAttach so the activity no longer calls into a detached
        // fragment.
        mActivityListener.setSettingsFragment(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Later firmware callbacks see null and post nothing.
        mUiHandler = null;
        // Cancels any pending tic or tac so the loop does not outlive the fragment.
        motionTicsHandler.removeCallbacks(motionTicRunnable);
        motionTicsHandler.removeCallbacks(motionTacRunnable);
        if (mShortPlayer != null) {
            mShortPlayer.release();
            mShortPlayer = null;
        }
    }

    /**
     * Zeroes the offset before restoring, so this and any later restore scroll to the top.
     */
    public void resetScrollPosition() {
        mScrollPosition = 0;
        restoreScrollPosition();
    }

    public void restoreScrollPosition() {
        if (mScrollView != null) {
            // The scroll runs from the view's message queue, after pending layout work, and it
            // reads mScrollPosition when it runs, not when it is posted.
            mScrollView.post(new Runnable() {
                @Override
                public void run() {
                    mScrollView.scrollTo(0, mScrollPosition);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Closes any dialog left open while the sub-screen or chooser was shown before the result
        // is handled.
        dismissAllDialogs();

        switch (requestCode) {
            // Results arrive here only from the portrait activity paths.
            case REQ_CODE_BACK_FROM_LULLABIES: {
                // Only a playing lullaby refreshes the lullaby row.
                if (resultCode == RES_CODE_LULLABY_PLAYING) {
                    updateSettingsViewForLullaby();
                }
                break;
            }
            case REQ_CODE_BACK_FROM_NIGHT_VISION_SETTINGS: {
                // resultCode carries the chosen mode as one of the RES_CODE_NIGHT_VISION values.
                setNightVisionSetting(resultCode);
                break;
            }
            case REQ_CODE_BACK_FROM_SENSOR_SENSITIVITY_SETTINGS: {
                // resultCode is the ordinal of the chosen threshold; see
                // setSensorSensitivitySetting.
                setSensorSensitivitySetting(resultCode);
                break;
            }
            case REQ_CODE_BACK_FROM_CHOOSER: {
                // A cancelled chooser does nothing.
                if (resultCode == Activity.RESULT_OK) {
                    String filename = null;
                    if (data != null && data.getData() != null) {
                        Uri selectedFileUri = data.getData();
                        // Resolves the picked Uri to a local path, which may point to a copy made
                        // in the cache directory.
                        filename = getPath(selectedFileUri);
                    }
                    File file = null;
                    if (filename != null && filename.length() > 0) {
                        file = new File(filename);
                    }
                    // The file is sent under its own name, and the lullaby row is refreshed right
                    // away even when there is no manager.
                    if (file != null) {
                        if (getCameraManager() != null) {
                            getCameraManager().sendLullaby(file, file.getName());
                        }
                        updateSettingsViewForLullaby();
                        LoggingAndAnalytics.logEventWithCamera(
                                TAG,
                                "Starting to play audio file " + file.getName(),
                                LoggingAndAnalytics.ANALYTICS_CATEGORY.camera,
                                LoggingAndAnalytics.ANALYTICS_ACTION.play_audio_file,
                                file.getName(), CameraViewFragment.sharedCamera());
                    } else {
                        // Shown whenever no file could be built. The log label below records the
                        // most specific thing known: the path, else the Uri, else a fixed text.
                        AppUtils.showToast(getActivity(),
                                "Couldn't locate file to send. Please try to use another application to choose a file.");
                        if (filename != null) {
                            LoggingAndAnalytics.logEvent(TAG, "Couldn't find file to play",
                                    LoggingAndAnalytics.ANALYTICS_CATEGORY.errors,
                                    LoggingAndAnalytics.ANALYTICS_ACTION.error_occurred, filename);
                        } else if (data != null && data.getData() != null) {
                            LoggingAndAnalytics.logEvent(TAG, "Couldn't find file to play",
                                    LoggingAndAnalytics.ANALYTICS_CATEGORY.errors,
                                    LoggingAndAnalytics.ANALYTICS_ACTION.error_occurred, data.getData()
                                            .toString());
                        } else {
                            LoggingAndAnalytics.logEvent(TAG, "Couldn't find file to play",
                                    LoggingAndAnalytics.ANALYTICS_CATEGORY.errors,
                                    LoggingAndAnalytics.ANALYTICS_ACTION.error_occurred, "Unknown error");
                        }
                    }
                }
                break;
            }
            case REQ_CODE_BACK_FROM_NOTIFICATIONS_SETTINGS: {
                // The notifications screen returns the updated camera as a serializable extra, and
                // it replaces the shared camera. There is no break, so control falls through to
                // default and the base class also receives this result.
                CameraViewFragment.setSharedCamera((Camera) data
                        .getSerializableExtra("camera"));
            }
            default: {
                // Codes not handled above, including those the base class uses, go to ACFragment.
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    private String getPath(Uri uri) {
        String retPath = null;
        LoggingAndAnalytics.log(TAG,
                "Received Uri from 3rd-party app, for lullaby playback: "
                        + uri);
        if (!uri.toString().startsWith("file://")) {
            // Asks only for the media data column, which holds a file path when the provider
            // exposes one.
            String[] proj = {MediaStore.Audio.Media.DATA};
            Cursor cursor = null;
            try {
                cursor = getActivity().getContentResolver().query(uri, proj, null, null, null);
                if (cursor != null) {
                    int column_index = cursor.getColumnIndexOrThrow(proj[0]);
                    // The result of moveToFirst is not checked; with no rows the read below fails,
                    // and the catch returns null without trying the copy.
                    cursor.moveToFirst();
                    retPath = cursor.getString(column_index);
                    if (retPath != null && retPath.length() > 0) {
                        // Returns here only for a non-empty path; a null or empty value goes on to
                        // the copy below after finally closes the cursor.
                        return retPath;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.showToast(getActivity(), "Couldn't play audio file. Try using another application to pick an audio file.");
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            FileOutputStream out = null;
            InputStream in = null;
            try {
                // The copy gets a unique name that starts with lullaby and ends in .mp3, in the
                // app cache, whatever the source format is.
                File temp = File.createTempFile("lullaby", ".mp3", getActivity().getCacheDir());
                in = getActivity().getContentResolver().openInputStream(uri);
                out = new FileOutputStream(temp);
                // Copies in 1 KB chunks until read returns -1; a 3000-byte source takes three
                // writes of 1024, 1024 and 952 bytes.
                byte[] buff = new byte[1024];
                int read;

                // If the provider returns no stream, the path of the empty temporary file is still
                // returned.
                if (in != null) {
                    while ((read = in.read(buff)) != -1) {
                        out.write(buff, 0, read);
                    }
                }

                // The path is chosen before finally runs, and finally then closes both streams.
                return temp.getAbsolutePath();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The output is flushed and closed even after a failed copy; errors on close are
                // only printed.
                if (out != null) {
                    try {
                        out.flush();
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reached only when the copy threw.
            return null;
        } else {
            retPath = uri.getPath();
        }

        return retPath;
    }


    /**
     * Hides every placeholder first, so at most one of the three empty-state views is visible
     * afterwards; viewToShow must be an id in this fragment's layout.
     */
    public void showSettingsEmptyView(int viewToShow) {
        if (getView() == null) {
            LoggingAndAnalytics
                    .log(TAG,
                            "DBG showSettingsEmptyView() called with getView() == null");
            return;
        }

        showAllSettings();

        getView().findViewById(viewToShow).setVisibility(View.VISIBLE);
    }

    /**
     * Hides the no-connection, no-camera and camera-paused placeholders; each is looked up first
     * because a layout may lack it.
     */
    public void showAllSettings() {
        if (getView() != null) {
            if (getView().findViewById(R.id.ui_settings_no_connection_holder) != null) {
                getView().findViewById(R.id.ui_settings_no_connection_holder)
                        .setVisibility(View.GONE);
            }
            if (getView().findViewById(R.id.ui_settings_no_camera_holder) != null) {
                getView().findViewById(R.id.ui_settings_no_camera_holder).setVisibility(
                        View.GONE);
            }
            if (getView().findViewById(R.id.ui_settings_camera_paused_holder) != null) {
                getView().findViewById(R.id.ui_settings_camera_paused_holder)
                        .setVisibility(View.GONE);
            }
        }
    }

    /**
     * Registers a persistent handler for firmware checks, whose results are posted through
     * UIHandler rather than shown directly. A new version passes showDialog true, so the offer
     * appears unless the user declined earlier. No new version passes false, so only the badge
     * changes and no dialog appears. A failure shows an error dialog.
     */
    public void registerNewFirmwareCheckNotification() {
        registerNotification(CameraManager.CoviaApiRequest.CHECK_NEW_FIRMWARE_VERSION,
                new CameraManager.PersistentCodeBlock() {

                    @Override
                    public void onSuccess(CameraManager.CoviaApiRequest request,
                                          CameraManagerImpl cm) {
                        // The final argument records the outcome as a number: 1 when a new version
                        // exists, 0 otherwise.
                        LoggingAndAnalytics
                                .logEventWithCamera(
                                        TAG,
                                        "Checked for new software available. Result: "
                                                + cm.isNewCameraVersionAvailable(),
                                        LoggingAndAnalytics.ANALYTICS_CATEGORY.camera,
                                        LoggingAndAnalytics.ANALYTICS_ACTION.check_update,
                                        "", CameraViewFragment.sharedCamera(),
                                        cm.isNewCameraVersionAvailable() ? 1L : 0L);

                        // The handler is null after onDestroy, so a late callback is dropped.
                        if (mUiHandler != null) {
                            if (cm.isNewCameraVersionAvailable()) {
                                mUiHandler.newFirmwareAvailable(true);
                            } else {
                                mUiHandler.noNewFirmwareAvailable(false);
                            }
                        }
                    }

                    @Override
                    public void onFailure(CameraManager.CoviaApiRequest request,
                                          CameraManagerImpl cm) {
                        showDialogError(R.string.failed, R.string.checking_for_new_camera_firmware_failed_);
                    }

                });
    }

    /**
     * motionTick acts on START and STOP. HALFWAY does nothing there while movement is detected;
     * without detected movement it stops the tics just as STOP does.
     */
    public enum MOTION_TICK_TIMER_STATUS {
        START, HALFWAY, STOP
    }

    /**
     * Calls an activity offers for the settings screen; most of them have the same names and
     * parameters as public methods of this fragment.
     */
    public interface CameraSettingsActivityListener extends
            ACFragment.ACMenuActivityListener {
        void registerNewFirmwareCheckNotification();

        void updateSettingsView();

        void showSettingsEmptyView(int viewId);

        void showAllSettings();

        void setSettingsFragment(CameraSettingsFragment fragment);

        void resetNewFirmwareDeclinedState();

        void updateVolumeSlider(int volume);

        void updateSettingsViewForLullaby();

        void setSensorSensitivitySetting(int resultCode);

        void setNightVisionSetting(int resultCode);

        void openContextMenu(View view);

        void motionTick(MOTION_TICK_TIMER_STATUS status);

        void updateSettingsViewForMotionSensor();

        void setSeekBarMotionSensor(RelativeLayout sbMotionSensorTicker);
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep a destroyed
     * fragment in memory; messages that arrive after the fragment is collected are ignored. The
     * no-argument Handler constructor binds it to the looper of the thread that creates the
     * fragment.
     */
    public static class UIHandler extends Handler {

        private WeakReference<CameraSettingsFragment> mFragment;

        public UIHandler(CameraSettingsFragment fragment) {
            mFragment = new WeakReference<CameraSettingsFragment>(fragment);
        }

        public void newFirmwareAvailable(boolean showDialog) {
            // The flag travels as msg.obj and is compared in handleMessage.
            obtainMessage(MESSAGE_NEW_FIRMWARE_AVAILABLE, showDialog)
                    .sendToTarget();
        }

        public void newFirmwareInstalled() {
            obtainMessage(MESSAGE_NEW_FIRMWARE_INSTALLED).sendToTarget();
        }

        public void noNewFirmwareAvailable(boolean showDialog) {
            obtainMessage(MESSAGE_NO_NEW_FIRMWARE_AVAILABLE, showDialog)
                    .sendToTarget();
        }

        /**
         * Posted from the firmware dialog, which receives this handler as an argument.
         */
        public void declineFirmwareUpdate() {
            obtainMessage(MESSAGE_DECLINE_FIRMWARE_UPDATE).sendToTarget();
        }

        @SuppressLint("StringFormatInvalid")
        @Override
        public void handleMessage(Message msg) {
            // Null once the fragment has been collected, in which case every message is dropped.
            // Strings are taken from the application context rather than the fragment.
            CameraSettingsFragment fragment = mFragment.get();
            Context context = ACApplication.self;
            if (fragment != null) {
                switch (msg.what) {

                    case MESSAGE_NEW_FIRMWARE_INSTALLED:
                        // In portrait the sliding menu first goes back to the content.
                        if (!useLandscapeLayout()) {
                            fragment.getACActivity().getSlidingMenu()
                                    .showContent(true);
                        }

                        // After an installed update the camera is disconnected, with false as
                        // argument, and a completion dialog is shown.
                        fragment.getACActivity().disconnect(false);
                        fragment.showDialogGeneral(
                                context.getString(R.string.update_complete),
                                context.getString(R.string.your_camera_has_been_successfully_updated_to_the_latest_version_));
                        break;
                    case MESSAGE_NEW_FIRMWARE_AVAILABLE:
                        // The flag is set before the refresh so the NEW badge appears at once.
                        fragment.mNewFirmwareAvailable = true;
                        fragment.updateSettingsView();
                        // Comparing against Boolean true treats a null or non-Boolean obj as
                        // false.
                        if (Boolean.valueOf(true).equals(msg.obj)) {
                            if (!fragment.declinedFirmwareUpdate)
                                fragment.showDialogFirmwareAvailable(
                                        CameraViewFragment.sharedCamera(),
                                        fragment.getActivity(), this);
                        }
                        break;
                    case MESSAGE_NO_NEW_FIRMWARE_AVAILABLE:
                        fragment.mNewFirmwareAvailable = false;
                        fragment.updateSettingsView();
                        if (Boolean.valueOf(true).equals(msg.obj)) {
                            // Only the manual check asks for this dialog; the camera's name is
                            // formatted into the up-to-date text.
                            fragment.showDialogGeneral(
                                    context.getString(R.string.no_update_available),
                                    String.format(
                                            context.getString(R.string.is_up_to_date_),
                                            CameraViewFragment.sharedCamera()
                                                    .getName()),
                                    context.getString(R.string.ok));
                        }
                        break;
                    case MESSAGE_DECLINE_FIRMWARE_UPDATE:
                        // Declining removes the persistent check registered by
                        // registerNewFirmwareCheckNotification and sets the flag that suppresses
                        // the offer dialog; tapping the update row clears the flag again.
                        fragment.deregisterNotification(CameraManager.CoviaApiRequest.CHECK_NEW_FIRMWARE_VERSION);
                        fragment.declinedFirmwareUpdate = true;
                        break;
                }
            }
        }

    }

    /**
     * Stores the container that updateSettingsViewForMotionSensor toggles; it may be null, and
     * that method checks for it.
     */
    public void setSeekBarMotionSensor(RelativeLayout view) {
        mSeekBarMotionSensor = view;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // Only changes made by the user's drag are sent. The setProgress calls in
        // updateSettingsView and updateVolumeSlider arrive with fromUser false, so they do not
        // echo back to the camera.
        if (!fromUser || CameraViewFragment.sharedCamera() == null) {
            return;
        }
        switch (seekBar.getId()) {
            // Phone audio volume is applied on every step while dragging; the camera speaker and
            // night light levels are sent only when the drag ends.
            case R.id.ui_camera_setting_phone_audio_volume_seekbar:
                if (getCameraManager() != null) {
                    LoggingAndAnalytics.log(TAG, "onProgressChanged(camera_audio, "
                            + progress + ")");
                    getCameraManager().setAudioVolume(progress);
                }
                break;
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        // Reads the final position once on release, so a drag from 10 to 60 sends one value, 60,
        // rather than every step.
        switch (seekBar.getId()) {
            case R.id.ui_camera_setting_camera_speaker_volume_seekbar:
                if (getCameraManager() != null) {
                    int progress = seekBar.getProgress();
                    LoggingAndAnalytics.log(TAG, "onStopTrackingTouch(camera_speaker, "
                            + progress + ")");
                    getCameraManager().setCameraVolume(progress);
                }
                break;

            case R.id.ui_camera_setting_night_light_seekbar:
                if (getCameraManager() != null) {
                    int progress = seekBar.getProgress();
                    LoggingAndAnalytics.log(TAG, "onStopTrackingTouch(night_light_level, "
                            + progress + ")");
                    getCameraManager().setNightLightLevel(progress);
                }
                break;

        }

    }

    @Override
    public void onClick(View clickedView) {

        switch (clickedView.getId()) {
            case R.id.ui_camera_setting_pause_holder:
                getACActivity().pauseCamera();
                break;
            case R.id.ui_camera_setting_disconnect_holder:
                // Passes whether the camera is on battery, which is false when there is no
                // manager; change notifications are switched off afterwards.
                getACActivity().disconnect(getCameraManager() != null && getCameraManager().isOnBattery());

                if (getCameraManager() != null) {
                    getCameraManager().disableCameraChangesNotifications();
                }
                break;
            case R.id.ui_camera_setting_night_light_check:
                toggleNightLight();
                break;
            case R.id.ui_camera_setting_night_vision_holder:
                showNightVisionSettings();
                break;
            case R.id.ui_camera_setting_sound_meter_check:
                toggleSoundMeter();
                break;
            case R.id.ui_camera_setting_play_music_holder: {
                // Acts as a stop button while a lullaby plays. Otherwise it opens a context menu
                // for choosing the source. The view is registered only for this call and
                // unregistered right after, so a long press on it at other times opens nothing.
                if (getCameraManager() != null
                        && getCameraManager().isPlayingLullaby()) {
                    getCameraManager().stopLullaby();
                    updateSettingsViewForLullaby();
                } else if (getView() != null) {
                    View sender = getView().findViewById(
                            R.id.ui_camera_setting_play_music_holder);
                    registerForContextMenu(sender);
                    getACActivity().openContextMenu(sender);
                    unregisterForContextMenu(sender);
                }
                break;
            }
            case R.id.ui_camera_setting_sensor_check:
                toggleMotionSensor();
                break;
            case R.id.ui_camera_setting_sensor_sensitivity_holder:
                showSensorSensitivitySettings();
                break;
            case R.id.ui_camera_setting_sensor_tick_check:
                toggleMotionSensorTick();
                break;
            case R.id.ui_camera_setting_sensor_tick_sound_check:
                toggleMotionSensorTickSound();
                break;
            case R.id.ui_camera_setting_users_connected_holder:
                showConnectedUsers();
                break;
            case R.id.ui_camera_setting_notification_holder:
                showNotificationSetting();
                break;
            case R.id.ui_camera_setting_update_holder:
                // A manual check clears any earlier decline so an available update shows its
                // dialog again.
                declinedFirmwareUpdate = false;
                // Registers a one-time handler before the request is sent. Unlike the persistent
                // handler, both outcomes pass showDialog true, so the user always gets a dialog,
                // either the offer or the up-to-date message.
                registerNotification(
                        CameraManager.CoviaApiRequest.CHECK_NEW_FIRMWARE_VERSION,
                        new CameraManager.SingleCodeBlock() {

                            @Override
                            public void onSuccess(CameraManager.CoviaApiRequest request,
                                                  CameraManagerImpl cm) {
                                // Closes the loading dialog opened below.
                                dismissAllDialogs();

                                LoggingAndAnalytics
                                        .logEventWithCamera(
                                                TAG,
                                                "Checked for new software available. Result: "
                                                        + cm.isNewCameraVersionAvailable(),
                                                LoggingAndAnalytics.ANALYTICS_CATEGORY.camera,
                                                LoggingAndAnalytics.ANALYTICS_ACTION.check_update,
                                                "", CameraViewFragment.sharedCamera(),
                                                cm.isNewCameraVersionAvailable() ? 1L : 0L);

                                if (mUiHandler != null) {
                                    if (cm.isNewCameraVersionAvailable()) {
                                        mUiHandler.newFirmwareAvailable(true);
                                    } else {
                                        mUiHandler.noNewFirmwareAvailable(true);
                                    }
                                }
                            }

                        });

                // The loading dialog stays up until the success callback dismisses it.
                showDialogLoading();

                if (getCameraManager() != null) {
                    getCameraManager().checkForNewCameraVersion();
                }

                break;
            case R.id.ui_camera_setting_change_ap_mode_password_holder:
                showChangePassword();
                break;
            default:
                super.onClick(clickedView);
                break;

        }

    }

    private void showNightVisionSettings() {
        // In landscape the settings open as a fragment in the right pane. In portrait they open as
        // an activity whose result comes back in onActivityResult.
        if (useLandscapeLayout()) {
            NightVisionSettingsFragment f = new NightVisionSettingsFragment();
            showFragmentWithExtra(f, "camera",
                    CameraViewFragment.sharedCamera());
        } else {
            startActivityForResultWithExtra(
                    NightVisionSettingsActivity.class,
                    REQ_CODE_BACK_FROM_NIGHT_VISION_SETTINGS, "camera",
                    CameraViewFragment.sharedCamera());
        }
    }

    /**
     * Same split as night vision: a right-pane fragment in landscape, an activity with a result in
     * portrait.
     */
    private void showSensorSensitivitySettings() {
        if (useLandscapeLayout()) {
            SensorSensitivitySettingsFragment f = new SensorSensitivitySettingsFragment();
            showFragmentWithExtra(f, "camera",
                    CameraViewFragment.sharedCamera());
        } else {
            startActivityForResultWithExtra(
                    SensorSensitivitySettingsActivity.class,
                    REQ_CODE_BACK_FROM_SENSOR_SENSITIVITY_SETTINGS, "camera",
                    CameraViewFragment.sharedCamera());
        }
    }

    /**
     * The portrait path starts the activity without a request code, so nothing comes back through
     * onActivityResult.
     */
    private void showChangePassword() {
        if (useLandscapeLayout()) {
            ChangePasswordFragment f = new ChangePasswordFragment();
            showFragmentWithExtra(f, "camera",
                    CameraViewFragment.sharedCamera());
        } else {
            startActivityWithExtra(
                    ChangePasswordActivity.class, "camera",
                    CameraViewFragment.sharedCamera());
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Both items use the view's id as item id and differ only by order: 1 browses the phone, 2
        // opens the lullaby list. onContextItemSelected tells them apart by that order.
        if (v.getId() == R.id.ui_camera_setting_play_music_holder) {
            menu.setHeaderTitle(getString(R.string.play_lullaby));
            menu.add(0, v.getId(), 1, getString(R.string.browse_phone));
            menu.add(0, v.getId(), 2, getString(R.string.lullabies));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Returns false when the fragment is not added or for other items, leaving the event to
        // other handlers.
        if (isAdded()) {
            if (item.getItemId() == R.id.ui_camera_setting_play_music_holder) {
                if (item.getOrder() == 1) {
                    // Any app that can provide audio content may answer; the returned Uri is
                    // resolved in onActivityResult.
                    Intent intent = new Intent();
                    intent.setType("audio/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(
                            Intent.createChooser(intent,
                                    getString(R.string.choose_an_audio_file)),
                            REQ_CODE_BACK_FROM_CHOOSER);
                    return true;
                } else if (item.getOrder() == 2) {
                    if (useLandscapeLayout()) {
                        // In landscape the list opens in the right pane and reports nothing back
                        // here; in portrait the activity's result refreshes the lullaby row when
                        // one is playing.
                        LullabiesFragment f = LullabiesFragment.newInstance(
                                R.id.land_pane_right,
                                CameraViewFragment.sharedCamera()
                        );
                        showFragment(f);
                    } else {
                        startActivityForResultWithExtra(
                                LullabiesActivity.class,
                                REQ_CODE_BACK_FROM_LULLABIES, "camera",
                                CameraViewFragment.sharedCamera());
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * resultCode is used as an index into the threshold values, so it must be between 0 and
     * values().length - 1, and any other value throws. Nothing happens without a manager.
     */
    public void setSensorSensitivitySetting(int resultCode) {
        if (getCameraManager() != null) {
            LoggingAndAnalytics.logEventWithCamera(
                    TAG,
                    "Motion Sensor Sensitivity changed to "
                            + CameraConnect.CVBM_MOVING_THRESHOLD.values()[resultCode],
                    LoggingAndAnalytics.ANALYTICS_CATEGORY.camera,
                    LoggingAndAnalytics.ANALYTICS_ACTION.change_setting,
                    "sensor_sensitivity", CameraViewFragment.sharedCamera(), resultCode);
            // After the new threshold is sent, the displayed number is refreshed from the manager.
            getCameraManager().setMotionThreshold(
                    CameraConnect.CVBM_MOVING_THRESHOLD.values()[resultCode]);
            showUpdatedScreenForSensorSensitivity();
        }
    }

    /**
     * Maps a result code to automatic, on or off. The analytics mode value is 0 for automatic and
     * 1 for either manual choice; ON and OFF also log a status event with 1 or 0.
     */
    public void setNightVisionSetting(int resultCode) {
        if (getCameraManager() != null) {
            // Any other code changes nothing on the camera, but the displayed value is still
            // refreshed.
            switch (resultCode) {
                case RES_CODE_NIGHT_VISION_AUTO:
                    LoggingAndAnalytics.logEventWithCamera(TAG,
                            "Night Vision setting changed to automatic",
                            LoggingAndAnalytics.ANALYTICS_CATEGORY.camera,
                            LoggingAndAnalytics.ANALYTICS_ACTION.change_setting,
                            "night_vision_mode", CameraViewFragment.sharedCamera(), 0L);
                    getCameraManager().setNightVisionAutomatic();
                    break;
                case RES_CODE_NIGHT_VISION_ON:
                    LoggingAndAnalytics.logEventWithCamera(TAG,
                            "Night Vision setting changed to ON",
                            LoggingAndAnalytics.ANALYTICS_CATEGORY.camera,
                            LoggingAndAnalytics.ANALYTICS_ACTION.change_setting,
                            "night_vision_mode", CameraViewFragment.sharedCamera(), 1L);
                    LoggingAndAnalytics
                            .logEventWithCamera(
                                    TAG,
                                    null,
                                    LoggingAndAnalytics.ANALYTICS_CATEGORY.camera,
                                    LoggingAndAnalytics.ANALYTICS_ACTION.change_setting,
                                    "night_vision_status", CameraViewFragment.sharedCamera(), 1L);
                    getCameraManager().enableNightVision();
                    break;
                case RES_CODE_NIGHT_VISION_OFF:
                    LoggingAndAnalytics.logEventWithCamera(TAG,
                            "Night Vision setting changed to OFF",
                            LoggingAndAnalytics.ANALYTICS_CATEGORY.camera,
                            LoggingAndAnalytics.ANALYTICS_ACTION.change_setting,
                            "night_vision_mode", CameraViewFragment.sharedCamera(), 1L);
                    LoggingAndAnalytics
                            .logEventWithCamera(
                                    TAG,
                                    null,
                                    LoggingAndAnalytics.ANALYTICS_CATEGORY.camera,
                                    LoggingAndAnalytics.ANALYTICS_ACTION.change_setting,
                                    "night_vision_status", CameraViewFragment.sharedCamera(), 0L);
                    getCameraManager().disableNightVision();
                    break;
            }
            showUpdatedScreenForNightVision();
        }
    }

    public void updateSettingsViewForLullaby() {
        // Needs both a view and attachment, because getString below requires the fragment to be
        // added.
        if (getView() != null && isAdded()) {
            TextView tv = (TextView) getView().findViewById(
                    R.id.ui_camera_setting_play_music_title);
            ImageView note = (ImageView) getView().findViewById(
                    R.id.ui_camera_setting_play_music_note);
            ImageView image = (ImageView) getView().findViewById(
                    R.id.ui_camera_setting_play_music_img);

            // The note icon's width signals playback: wrap content while playing, and 0 otherwise
            // so it takes no space.
            ViewGroup.LayoutParams layout = note.getLayoutParams();
            if (getCameraManager() != null
                    && getCameraManager().isPlayingLullaby()) {
                tv.setText(getCameraManager().getPlayingLullabyTitle());
                layout.width = ViewGroup.LayoutParams.WRAP_CONTENT;

                image.setImageResource(R.drawable.settings_stop_icon);
                // Warns when a lullaby plays while the camera speaker is muted.
                if (getCameraManager().isCameraSpeakerMuted()) {
                    getACActivity().getDialog().showCameraMutedWarning(CameraViewFragment.sharedCamera());
                }
            } else {
                tv.setText(getString(R.string.play_lullaby));
                layout.width = 0;
                image.setImageResource(R.drawable.settings_arrow);
            }
            note.setLayoutParams(layout);
        }
    }

    private void showConnectedUsers() {
        if (useLandscapeLayout()) {
            UsersConnectedFragment f = new UsersConnectedFragment();
            showFragmentWithExtra(f, "camera",
                    CameraViewFragment.sharedCamera());
        } else {
            startActivityWithExtra(
                    UsersConnectedActivity.class, "camera",
                    CameraViewFragment.sharedCamera());
        }
    }

    /**
     * Only the portrait path returns a result; the camera it returns then replaces the shared
     * camera in onActivityResult.
     */
    private void showNotificationSetting() {
        if (useLandscapeLayout()) {
            NotificationsSettingsFragment f = NotificationsSettingsFragment
                    .newInstance(R.id.land_pane_right);
            showFragmentWithExtra(f, "camera",
                    CameraViewFragment.sharedCamera());
        } else {
            startActivityForResultWithExtra(
                    NotificationsSettingsActivity.class,
                    REQ_CODE_BACK_FROM_NOTIFICATIONS_SETTINGS, "camera",
                    CameraViewFragment.sharedCamera());
        }
    }

    /**
     * Switches between video and sound meter. If video is playing it is turned off and the audio
     * view is shown again; otherwise video is turned on. The screen update at the end hides the
     * audio view once video is on, and it runs even when there is no manager.
     */
    private void toggleSoundMeter() {
        if (getCameraManager() != null && getCameraManager().isPlayingVideo()) {
            getCameraManager().disableVideo();
            LoggingAndAnalytics
                    .logEventWithCamera(
                            TAG,
                            "Video disabled",
                            LoggingAndAnalytics.ANALYTICS_CATEGORY.camera,
                            LoggingAndAnalytics.ANALYTICS_ACTION.change_setting,
                            "video", CameraViewFragment.sharedCamera(), 0L);

            // If switching back to audio mode, re-display the audio view.
            getActivity().findViewById(R.id.audioView).setVisibility(View.VISIBLE);
        } else if (getCameraManager() != null) {
            getCameraManager().enableVideo();
            LoggingAndAnalytics
                    .logEventWithCamera(
                            TAG,
                            "Video enabled",
                            LoggingAndAnalytics.ANALYTICS_CATEGORY.camera,
                            LoggingAndAnalytics.ANALYTICS_ACTION.change_setting,
                            "video", CameraViewFragment.sharedCamera(), 1L);
        }
        showUpdatedScreenForVideo();
    }

    /**
     * Flips the night light and logs the new state as 0 or 1; no view refresh happens here.
     */
    private void toggleNightLight() {
        if (this.getCameraManager() != null
                && this.getCameraManager().isNightLightOn()) {
            LoggingAndAnalytics
                    .logEventWithCamera(
                            TAG,
                            "Night Light was turned OFF",
                            LoggingAndAnalytics.ANALYTICS_CATEGORY.camera,
                            LoggingAndAnalytics.ANALYTICS_ACTION.change_setting,
                            "night_light", CameraViewFragment.sharedCamera(), 0L);
            this.getCameraManager().turnNightLightOff();
        } else if (this.getCameraManager() != null) {
            LoggingAndAnalytics
                    .logEventWithCamera(
                            TAG,
                            "Night Light was turned ON",
                            LoggingAndAnalytics.ANALYTICS_CATEGORY.camera,
                            LoggingAndAnalytics.ANALYTICS_ACTION.change_setting,
                            "night_light", CameraViewFragment.sharedCamera(), 1L);
            this.getCameraManager().turnNightLightOn();
        }
    }

    /**
     * Enabling the sensor also turns the tick on if it was off, so a freshly enabled sensor ticks;
     * disabling leaves the tick setting as it was.
     */
    private void toggleMotionSensor() {
        if (getCameraManager() != null
                && getCameraManager().isMotionSensorEnabled()) {
            LoggingAndAnalytics
                    .logEventWithCamera(
                            TAG,
                            "Motion sensor disabled",
                            LoggingAndAnalytics.ANALYTICS_CATEGORY.camera,
                            LoggingAndAnalytics.ANALYTICS_ACTION.change_setting,
                            "motion_sensor", CameraViewFragment.sharedCamera(), 0L);
            getCameraManager().disableMotionSensor();
        } else if (getCameraManager() != null) {
            LoggingAndAnalytics
                    .logEventWithCamera(
                            TAG,
                            "Motion sensor enabled",
                            LoggingAndAnalytics.ANALYTICS_CATEGORY.camera,
                            LoggingAndAnalytics.ANALYTICS_ACTION.change_setting,
                            "motion_sensor", CameraViewFragment.sharedCamera(), 1L);
            getCameraManager().enableMotionSensor();
            if (!getCameraManager().isMotionTickEnabled()){
                getCameraManager().toggleMotionTickEnabled();
            }
        }
        // The whole view, so the tick toggle shows the tick turned on above.
        updateSettingsView();
    }

    private void toggleMotionSensorTick() {
        if (getCameraManager() != null) {
            // State is read after the toggle, so the log text and the 1/0 value describe the new
            // setting.
            getCameraManager().toggleMotionTickEnabled();
            LoggingAndAnalytics
                    .logEventWithCamera(
                            TAG,
                            "Motion sensor tick "
                                    + (getCameraManager()
                                    .isMotionTickEnabled() ? "enabled"
                                    : "disabled"),
                            LoggingAndAnalytics.ANALYTICS_CATEGORY.camera,
                            LoggingAndAnalytics.ANALYTICS_ACTION.change_setting,
                            "sensor_tick", CameraViewFragment.sharedCamera(), getCameraManager()
                                    .isMotionTickEnabled() ? 1L : 0L);
            updateSettingsViewForMotionSensor();
        }
    }

    private void toggleMotionSensorTickSound() {
        if (getCameraManager() != null) {
            // As with the tick, the sound state is read after toggling; the refresh below then
            // creates or releases the sound pool to match.
            getCameraManager().toggleMotionTickSoundEnabled();
            LoggingAndAnalytics
                    .logEventWithCamera(
                            TAG,
                            "Motion sensor tick sound "
                                    + (getCameraManager()
                                    .isMotionTickSoundEnabled() ? "enabled"
                                    : "disabled"),
                            LoggingAndAnalytics.ANALYTICS_CATEGORY.camera,
                            LoggingAndAnalytics.ANALYTICS_ACTION.change_setting,
                            "sensor_tick_sound", CameraViewFragment.sharedCamera(),
                            getCameraManager().isMotionTickSoundEnabled() ? 1L
                                    : 0L);
            updateSettingsViewForMotionSensor();
        }
    }

    /**
     * Rebuilds the whole panel from the shared camera's manager and sets this fragment as listener
     * on each control, returning early without a shared camera or view. Conditionally hidden rows:
     * on battery, night vision, sound meter and audio; for guests or in AP mode, firmware update;
     * in AP mode, notifications. It also calls the night vision, video, lullaby, sensitivity and
     * motion sensor updates, so one call refreshes everything.
     */
    public void updateSettingsView() {
        if (CameraViewFragment.sharedCamera() == null || getView() == null) {
            return;
        }

        LoggingAndAnalytics.log(TAG, "updateSettingsView() for fragment "
                + this + " and view "
                + getView());

        if (getCameraManager() == null || !getCameraManager().isOnBattery()) {
            // Hide some settings when on battery.
            getView().findViewById(R.id.ui_camera_setting_night_vision_holder).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.ui_camera_setting_sound_meter_holder).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.ui_camera_setting_audio_holder).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.ui_camera_setting_night_vision_holder).setVisibility(View.GONE);
            getView().findViewById(R.id.ui_camera_setting_sound_meter_holder).setVisibility(View.GONE);
            getView().findViewById(R.id.ui_camera_setting_audio_holder).setVisibility(View.GONE);
        }

        if (CameraViewFragment.sharedCamera().getOwnership() != Camera.Ownership.guest &&
                !CameraViewFragment.isApMode()) {
            getView().findViewById(R.id.ui_camera_setting_update_holder).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.ui_camera_setting_update_holder).setVisibility(View.GONE);
        }

        if (CameraViewFragment.isApMode()) {
            getView().findViewById(R.id.ui_camera_setting_notification_holder).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.ui_camera_setting_notification_holder).setVisibility(View.VISIBLE);
        }

        // Set up the toggle button for video vs. sound meter.
        ACToggleButton cSoundMeter = (ACToggleButton) getView().findViewById(R.id.ui_camera_setting_sound_meter_check);
        // Checked means sound meter mode, so it is the inverse of video playing.
        cSoundMeter.setChecked(!getCameraManager().isPlayingVideo());
        cSoundMeter.setOnClickListener(this);

        showUpdatedScreenForNightVision();
        getView().findViewById(R.id.ui_camera_setting_night_vision_holder).setOnClickListener(this);

        // A camera with a dimmer gets a level seek bar instead of the on/off switch; exactly one
        // of the two rows is visible.
        if (getCameraManager().isNightLightDimmerAvailable()) {
            getView().findViewById(R.id.ui_camera_setting_night_light_holder).setVisibility(View.GONE);
            getView().findViewById(R.id.ui_camera_setting_night_light_dimmer_holder).setVisibility(View.VISIBLE);

            // Initialize the dimmer seekbar.
            SeekBar seekNightLight = (SeekBar) getView().findViewById(
                    R.id.ui_camera_setting_night_light_seekbar);
            seekNightLight.setProgress(getCameraManager().getNightLightLevel());
            // With this listener, night light level changes reach the camera through
            // onStopTrackingTouch.
            seekNightLight.setOnSeekBarChangeListener(this);
        } else {
            getView().findViewById(R.id.ui_camera_setting_night_light_holder).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.ui_camera_setting_night_light_dimmer_holder).setVisibility(View.GONE);

            // If we only have an on/off switch, we can toggle the night light from here.
            ACToggleButton cNightLight = (ACToggleButton) getView().findViewById(
                    R.id.ui_camera_setting_night_light_check);
            cNightLight.setChecked(getCameraManager().isNightLightOn());
            cNightLight.setOnClickListener(this);
        }

        showUpdatedScreenForVideo();

        SeekBar seekAudio = (SeekBar) getView().findViewById(R.id.ui_camera_setting_phone_audio_volume_seekbar);
        seekAudio.setProgress(getCameraManager().getAudioVolume());
        // This bar sends its value during the drag; the camera speaker bar below sends only on
        // release.
        seekAudio.setOnSeekBarChangeListener(this);

        updateSettingsViewForLullaby();

        SeekBar seekCameraSpeaker = (SeekBar) getView().findViewById(R.id.ui_camera_setting_camera_speaker_volume_seekbar);
        seekCameraSpeaker.setProgress(getCameraManager().getCameraVolume());
        seekCameraSpeaker.setOnSeekBarChangeListener(this);

        getView().findViewById(R.id.ui_camera_setting_play_music_holder).setOnClickListener(this);

        ACToggleButton cMotionSensor = (ACToggleButton) getView().findViewById(R.id.ui_camera_setting_sensor_check);
        cMotionSensor.setChecked(getCameraManager().isMotionSensorEnabled());
        cMotionSensor.setOnClickListener(this);

        ACToggleButton cMotionSensorTick = (ACToggleButton) getView().findViewById(R.id.ui_camera_setting_sensor_tick_check);
        cMotionSensorTick.setChecked(getCameraManager().isMotionTickEnabled());
        cMotionSensorTick.setOnClickListener(this);

        ACToggleButton cMotionSensorTickSound = (ACToggleButton) getView().findViewById(R.id.ui_camera_setting_sensor_tick_sound_check);
        cMotionSensorTickSound.setChecked(getCameraManager().isMotionTickSoundEnabled());
        cMotionSensorTickSound.setOnClickListener(this);

        showUpdatedScreenForSensorSensitivity();
        getView().findViewById(R.id.ui_camera_setting_sensor_sensitivity_holder).setOnClickListener(this);

        updateSettingsViewForMotionSensor();

        TextView usersConnectedValue = (TextView) getView().findViewById(R.id.ui_camera_setting_users_connected_value);
        // Shows at least 1: a count of 0 displays 1, and 3 displays 3.
        String userConnectedText = "" + Math.max(getCameraManager().getNumClientsStreaming(), 1);
        usersConnectedValue.setText(userConnectedText);
        // In AP mode the row only shows the count: its arrow is made invisible but keeps its
        // space, and its click listener is removed.
        if (CameraViewFragment.isApMode()) {
            getView().findViewById(R.id.ui_camera_setting_users_connected_arrow).setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.ui_camera_setting_users_connected_holder).setOnClickListener(null);
        } else {
            getView().findViewById(R.id.ui_camera_setting_users_connected_arrow).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.ui_camera_setting_users_connected_holder).setOnClickListener(this);
        }

        getView().findViewById(R.id.ui_camera_setting_notification_holder).setOnClickListener(this);
        getView().findViewById(R.id.ui_camera_setting_update_holder).setOnClickListener(this);

        // The AP password row appears and receives clicks only in AP mode.
        if (CameraViewFragment.isApMode()) {
            getView().findViewById(R.id.ui_camera_setting_change_ap_mode_password_holder).setOnClickListener(this);
            getView().findViewById(R.id.ui_camera_setting_change_ap_mode_password_holder).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.ui_camera_setting_change_ap_mode_password_holder).setVisibility(View.GONE);
        }

        // Guests see a guest notice instead of the pause row; only non-guests get a pause click
        // listener.
        if (CameraViewFragment.sharedCamera().getOwnership() == Camera.Ownership.guest) {
            getView().findViewById(R.id.ui_camera_setting_guest_mode_holder).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.ui_camera_setting_pause_holder).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.ui_camera_setting_pause_holder).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.ui_camera_setting_guest_mode_holder).setVisibility(View.GONE);
            getView().findViewById(R.id.ui_camera_setting_pause_holder).setOnClickListener(this);
        }

        getView().findViewById(R.id.ui_camera_setting_disconnect_holder).setOnClickListener(this);

        if (mNewFirmwareAvailable) {
            TextView tv = (TextView) getView().findViewById(R.id.ui_camera_setting_update_available);
            // The badge text is the localized new string, upper-cased with the default locale.
            tv.setText(getString(R.string.new_).toUpperCase(Locale.getDefault()));
            tv.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.ui_camera_setting_no_update_available).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.ui_camera_setting_update_available).setVisibility(View.GONE);
            getView().findViewById(R.id.ui_camera_setting_no_update_available).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the phone audio volume seek bar; this change is not sent to the camera because
     * onProgressChanged ignores changes not made by the user.
     */
    public void updateVolumeSlider(int volume) {
        if (getView() != null) {
            SeekBar seekCameraSpeaker = (SeekBar) getView()
                    .findViewById(
                            R.id.ui_camera_setting_phone_audio_volume_seekbar);
            seekCameraSpeaker.setProgress(volume);
        }
    }

    /**
     * Refreshes the motion sensor rows, the tick animation, the tick sound player and the tick
     * loop. Repeated calls create the animator and sound pool at most once each, and motionTick
     * ignores a START while the loop is already started.
     */
    public void updateSettingsViewForMotionSensor() {
        if (getView() != null) {
            if (getCameraManager() != null) {
                LoggingAndAnalytics.log(TAG, 
                        "updateSettingsViewForMotionSensor: Available? "
                                + getCameraManager().isMotionSensorAvailable()
                                + "; Enabled? "
                                + getCameraManager().isMotionSensorEnabled()
                                + "; Tick? "
                                + getCameraManager().isMotionTickEnabled()
                                + "; Sound? "
                                + getCameraManager().isMotionTickSoundEnabled()
                );
            }
            // The camera view may not exist yet, so setup waits for it, and the field can still be
            // null when a tic runs.
            if (motionTickAnim == null ) {
                executeWhenCameraViewExists(new Runnable() {
                    @Override
                    public void run() {
                        final SeekBar seekBar = (SeekBar) getActivity().findViewById(R.id.seekBar);
                        if ( seekBar != null) {
                            // The range ends one above max. With a max of 100, the bar sweeps 0 to
                            // 101 in 1000 ms, and setProgress clamps 101 to 100. One reverse
                            // repeat brings it back down in another 1000 ms, which matches the
                            // 2000 ms tic-tac cycle.
                            motionTickAnim = ValueAnimator.ofInt(0, seekBar.getMax()+1);
                            motionTickAnim.setDuration(1000);
                            motionTickAnim.setRepeatCount(1);
                            motionTickAnim.setRepeatMode(ValueAnimator.REVERSE);
                            motionTickAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    int animProgress = ((Integer)animation.getAnimatedValue()).intValue();
                                    seekBar.setProgress(animProgress);
                                }
                            });
                        }
                    }
                });
            }
            TextView motionSensorText = (TextView) getView()
                    .findViewById(R.id.ui_camera_setting_sensor_text);
            // Three cases. Sensor available and user a guest: both rows hidden. Available and not
            // a guest: the sensor row with its switch is shown, and the sensitivity row only while
            // the sensor is enabled. Not available: a not-connected message is shown without the
            // switch.
            if (getCameraManager().isMotionSensorAvailable()) {
                if (CameraViewFragment.sharedCamera().getOwnership() == Camera.Ownership.guest) {
                    getView().findViewById(R.id.ui_camera_setting_sensor_holder)
                            .setVisibility(View.GONE);
                    getView().findViewById(
                            R.id.ui_camera_setting_sensor_sensitivity_holder)
                            .setVisibility(View.GONE);
                } else {
                    motionSensorText.setText(R.string.motion_sensor);
                    getView().findViewById(R.id.ui_camera_setting_sensor_holder)
                            .setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.ui_camera_setting_sensor_check)
                            .setVisibility(View.VISIBLE);
                    getView()
                            .findViewById(
                                    R.id.ui_camera_setting_sensor_sensitivity_holder)
                            .setVisibility(
                                    getCameraManager().isMotionSensorEnabled() ? View.VISIBLE
                                            : View.GONE);
                }
            } else {
                motionSensorText.setText(R.string.sensor_pad_not_connected);
                getView().findViewById(R.id.ui_camera_setting_sensor_holder)
                        .setVisibility(View.VISIBLE);
                getView().findViewById(R.id.ui_camera_setting_sensor_check)
                        .setVisibility(View.GONE);
                getView()
                        .findViewById(
                                R.id.ui_camera_setting_sensor_sensitivity_holder)
                        .setVisibility(View.GONE);
            }

            // The tick options exist only while the sensor is enabled.
            if (getCameraManager().isMotionSensorEnabled()) {
                getView().findViewById(R.id.ui_camera_setting_sensor_tick_holder).setVisibility(View.VISIBLE);
            } else {
                getView().findViewById(R.id.ui_camera_setting_sensor_tick_holder).setVisibility(View.GONE);
            }
            
            // Without the container, the activity is asked to set its settings contents again; the
            // checks below still guard against null.
            if (mSeekBarMotionSensor == null) {
                LoggingAndAnalytics.log(TAG,
                        "DBG mSeekBarMotionSensor == null in updateSettingsViewForMotionSensor(). Will try to set it again for fragment = " + this);
                getACActivity().setSettingsUiContents();
            }

            // With the tick on, the container and sound option are shown and the loop is started;
            // with it off, they are hidden and the loop is stopped. START begins tics only if
            // movement is currently detected.
            if (getCameraManager().isMotionTickEnabled()) {
                if (mSeekBarMotionSensor != null) {
                    mSeekBarMotionSensor.setVisibility(View.VISIBLE);
                }
                if (getView() != null && 
                        getView().findViewById(R.id.ui_camera_setting_sensor_tick_sound_holder) != null) {
                    getView().findViewById(R.id.ui_camera_setting_sensor_tick_sound_holder).setVisibility(View.VISIBLE);
                }
                motionTick(MOTION_TICK_TIMER_STATUS.START);
            } else {
                if (mSeekBarMotionSensor != null) {
                    mSeekBarMotionSensor.setVisibility(View.GONE);
                }
                if (getView() != null && 
                        getView().findViewById(R.id.ui_camera_setting_sensor_tick_sound_holder) != null) {
                    getView().findViewById(R.id.ui_camera_setting_sensor_tick_sound_holder).setVisibility(View.GONE);
                }
                motionTick(MOTION_TICK_TIMER_STATUS.STOP);
            }
            
            if (getCameraManager().isMotionTickSoundEnabled())
            {
                // The SoundPool is created once, on the music stream with a single stream, and the
                // tick sound is loaded into it. It is released again when the tick sound is turned
                // off or the fragment is destroyed. SoundPool.Builder needs API level 21.
                if (mShortPlayer==null) {
                    SoundPool.Builder builder = new SoundPool.Builder();
                    builder.setMaxStreams( 1 )
                            .setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build());
                    mShortPlayer = builder.build();
                    // mSoundId is assigned only here, when a new pool is built.
                    mSoundId = mShortPlayer.load(getActivity(), R.raw.motiontick, 1);
                }
            }
            else
            {
                if (mShortPlayer!=null)
                {
                    mShortPlayer.release();
                    mShortPlayer = null;
                }
            }
        }
    }

    /**
     * Notifies the activity first. While video plays, it then hides the audio view once the camera
     * view exists; that view is found through the activity, not through this fragment's view.
     */
    public void showUpdatedScreenForVideo() {
        getACActivity().showUpdatedScreenForVideo();
        if (getCameraManager() != null) {
            boolean videoEnabled = getCameraManager().isPlayingVideo();
            if (videoEnabled) {
                executeWhenCameraViewExists(new Runnable() {

                    @Override
                    public void run() {

                        // If switching to video mode, hide the audio view.
                        getActivity().findViewById(R.id.audioView).setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    /**
     * Starts or stops the tic-tac loop. The loop starts only for START when there is no manager,
     * or when movement is detected on a shared camera; a second START while running only logs.
     * STOP, or any status without detected movement, cancels both runnables and records STOP. For
     * example, START with no movement takes the stopping branch.
     */
    public void motionTick(MOTION_TICK_TIMER_STATUS status) {
        if (getCameraManager() == null
                || (CameraViewFragment.sharedCamera() != null && getCameraManager()
                .isMovementDetected() && status != MOTION_TICK_TIMER_STATUS.STOP)) {

            if (status == MOTION_TICK_TIMER_STATUS.START) {
                if (motionTicTimerStatus == MOTION_TICK_TIMER_STATUS.START) {
                    LoggingAndAnalytics.log(TAG, 
                            "Motion tics already started.");
                } else {
                    motionTicTimerStatus = MOTION_TICK_TIMER_STATUS.START;
                    LoggingAndAnalytics.log(TAG, 
                            "Starting motion tics.");
                    // Clearing both runnables before posting leaves exactly one pending; the first
                    // tic fires after 10 ms.
                    motionTicsHandler.removeCallbacks(motionTicRunnable);
                    motionTicsHandler.removeCallbacks(motionTacRunnable);
                    motionTicsHandler.postDelayed(motionTicRunnable, 10);
                }
            }

        } else {
            if (motionTicTimerStatus != MOTION_TICK_TIMER_STATUS.STOP) {
                LoggingAndAnalytics.log(TAG, 
                        "Stopping motion tics.");
            }
            motionTicsHandler.removeCallbacks(motionTicRunnable);
            motionTicsHandler.removeCallbacks(motionTacRunnable);
            motionTicTimerStatus = MOTION_TICK_TIMER_STATUS.STOP;
        }
    }

    // Handler used for motion tics
    private Handler motionTicsHandler = new Handler();
    /**
     * Tracks whether the loop runs, so repeated START calls do not restart it; only motionTick
     * writes it.
     */
    private MOTION_TICK_TIMER_STATUS motionTicTimerStatus = MOTION_TICK_TIMER_STATUS.STOP;

    /**
     * Restarts the sweep from 0 on each tic, cancelling a sweep that is still running. Does
     * nothing before the animator exists or when there is no activity or seek bar.
     */
    private Runnable motionTickAnimRunnable = new Runnable() {
        @Override
        public void run() {
            // The animator is created asynchronously and may not exist yet.
            if (motionTickAnim == null) {
                return;
            }
            if (motionTickAnim.isStarted())
            {
                motionTickAnim.cancel();
            }
            if (getActivity()!=null) {
                SeekBar seekBar = (SeekBar) getActivity().findViewById(R.id.seekBar);
                if (seekBar != null) {
                    seekBar.setProgress(0);
                    motionTickAnim.start();
                }
            }
        }
    };

    /**
     * First half of the loop. It stops itself once movement ends; otherwise it starts the sweep on
     * the UI thread, plays the tick sound and schedules the tac 1000 ms later.
     */
    private Runnable motionTicRunnable = new Runnable() {

        @Override
        public void run() {
            // With no manager this condition is false and the loop continues.
            if (getCameraManager() != null
                    && (CameraViewFragment.sharedCamera() == null || !getCameraManager()
                    .isMovementDetected())) {
                // Make sure not to keep drawing on inactive view once alert
                // stops...
                motionTick(MOTION_TICK_TIMER_STATUS.STOP);
                return;
            }
            LoggingAndAnalytics.log(TAG, "Tic!");

            runOnUiThread(motionTickAnimRunnable);
            if (mShortPlayer!=null) {
                // Left and right volume 0.5, priority 0, no loop, normal rate.
                mShortPlayer.play(mSoundId, 0.5f, 0.5f, 0, 0, 1);
            }

            motionTicsHandler.removeCallbacks(motionTicRunnable);
            motionTicsHandler.removeCallbacks(motionTacRunnable);
            motionTicsHandler.postDelayed(motionTacRunnable, 1000);
        }

    };

    /**
     * Second half of the loop. It makes the same stop check, plays the sound again without the
     * animation and schedules the next tic 1000 ms later. A tic therefore comes every 2000 ms and
     * a sound every 1000 ms.
     */
    private Runnable motionTacRunnable = new Runnable() {
        @Override
        public void run() {
            if (getCameraManager() != null
                    && (CameraViewFragment.sharedCamera() == null || !getCameraManager()
                    .isMovementDetected())) {
                // Make sure not to keep drawing on inactive view once alert
                // stops...
                motionTick(MOTION_TICK_TIMER_STATUS.STOP);
                return;
            }

            LoggingAndAnalytics.log(TAG, "Tac!");

            if (mShortPlayer!=null) {
                mShortPlayer.play(mSoundId, 0.5f, 0.5f, 0, 0, 1);
            }

            motionTicsHandler.removeCallbacks(motionTicRunnable);
            motionTicsHandler.removeCallbacks(motionTacRunnable);
            motionTicsHandler.postDelayed(motionTicRunnable, 1000);
        }
    };

    /**
     * Shows the threshold as 5 minus its ordinal: ordinal 0 shows 5 and ordinal 3 shows 2. The
     * text is left unchanged when there is no manager.
     */
    private void showUpdatedScreenForSensorSensitivity() {
        if (getView() != null) {
            TextView motionSensorSensitivityValue = (TextView) getView()
                    .findViewById(
                            R.id.ui_camera_setting_sensor_sensitivity_value);
            if (getCameraManager() != null) {
                CameraConnect.CVBM_MOVING_THRESHOLD sensitivity = getCameraManager()
                        .getMotionThreshold();
                String sensitivityText = ""
                        + (5 - sensitivity.ordinal());
                motionSensorSensitivityValue.setText(sensitivityText);
            }
        }
    }

    /**
     * Automatic takes priority over enabled; with no manager, or with neither flag set, the text
     * reads off.
     */
    private void showUpdatedScreenForNightVision() {
        if (getView() != null) {
            TextView nightVisionValue = (TextView) getView().findViewById(
                    R.id.ui_camera_setting_night_vision_value);
            int nightVisionResId = R.string.off;
            if (getCameraManager() != null
                    && getCameraManager().isNightVisionAutomatic()) {
                nightVisionResId = R.string.auto;
            } else if (getCameraManager() != null
                    && getCameraManager().isNightVisionEnabled()) {
                nightVisionResId = R.string.on;
            }
            nightVisionValue.setText(nightVisionResId);
        }
    }

    /**
     * Null whenever no shared camera is set.
     */
    private CameraManagerImpl getCameraManager() {
        return CameraViewFragment.sharedCamera() == null ? null : CameraViewFragment.sharedCamera().getManager();
    }

    /**
     * Runs r on the UI thread once the camera fragment has a view. If it already has one, r is
     * handed over at once. Otherwise a background task polls every 100 ms and gives up after 22
     * sleeps, about 2.2 s, in which case r never runs.
     */
    private void executeWhenCameraViewExists(final Runnable r) {
        if (getACActivity().getCameraFragment() == null
                || getACActivity().getCameraFragment().getView() == null) {
            LoggingAndAnalytics
                    .log(TAG,
                            "DBG executeWhenCameraViewExists() postponed; CameraViewFragment.getView() is null...");

            new ACAsyncTask<Void, Void, Void>(null) {

                protected Void doInBackground(Void... params) {
                    super.doInBackground(params);
                    int attempts = 0;
                    while ((getACActivity().getCameraFragment() == null || getACActivity()
                            .getCameraFragment().getView() == null)) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // With post-increment the check sees 0 to 21 and is first true on the 22nd
                        // pass.
                        if ((attempts++) > 20) {
                            LoggingAndAnalytics
                                    .log("ACAsyncTask",
                                            "DBG Gave up waiting for CameraViewFragment.getView() != null");
                            return null;
                        }
                    }

                    LoggingAndAnalytics
                            .log("ACAsyncTask",
                                    "DBG executeWhenCameraViewExists() success: CameraViewFragment.getView() != null");

                    // Hands r back to the UI thread because it touches views.
                    runOnUiThread(r);

                    return null;
                }

            }.execute();
        } else {
            runOnUiThread(r);
        }
    }

}
