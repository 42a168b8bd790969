/*
 * Drives CameraViewActivity's camera-settings panel under Robolectric and checks that each control
 * reaches the camera. It reads the results back through CameraConnect getters or
 * ShadowCameraConnect. Most tests begin with stream, which logs in, adds cameras on the server,
 * stores them and calls open. open builds the activity, waits for video frames and, in portrait
 * layout, slides in the secondary menu, then waits until the settings have been read. The fields
 * activity and cameraId are set on that path and every helper reads them. Separate settings
 * screens are run through pick, which feeds their result back into activity as Android would.
 */
package com.evnodex.monitor.fragments;

import static com.evnodex.monitor.AppTests.dialogText;
import static com.evnodex.monitor.AppTests.idleUntil;
import static com.evnodex.monitor.AppTests.nextStarted;
import static com.evnodex.monitor.AppTests.server;
import static com.evnodex.monitor.AppTests.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evnodex.monitor.AppPreferences;
import com.evnodex.monitor.AppTests;
import com.evnodex.monitor.R;
import com.evnodex.monitor.activities.CameraViewActivity;
import com.evnodex.monitor.activities.ChangePasswordActivity;
import com.evnodex.monitor.activities.NightVisionSettingsActivity;
import com.evnodex.monitor.activities.SensorSensitivitySettingsActivity;
import com.evnodex.monitor.api.covia.jni.CameraConnect;
import com.evnodex.monitor.api.covia.jni.CameraConnect.CVBM_LIVE_TYPE;
import com.evnodex.monitor.api.covia.jni.CameraConnect.CVBM_SENSOR_EVENT;
import com.evnodex.monitor.model.Camera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import stubs.device.ShadowCameraConnect;

/** The camera-settings panel of a streaming camera (portrait secondary menu; landscape right pane), against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsFragmentTest {

	/**
	 * Set by open; every view lookup goes through it, so the helpers only work after stream or
	 * open.
	 */
	private CameraViewActivity activity;
	/**
	 * Must be set before open is called, because open's frame wait uses it; every camera read in
	 * the tests uses it too.
	 */
	private String cameraId;

	/**
	 * Runs before each test. MediaInfo(1000, 0) gives every media source a 1000 ms duration and no
	 * preparation delay.
	 */
	@Before
	public void newProcess() {
		// the phone can play the app's alarm sounds
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** Logs in with cameras made on the server and streams the n-th one, handed over as the camera list does. */
	private void stream(int cameras, int index) {
		// The returned account id is what addCamera needs so the cameras belong to this login.
		int id = AppTests.logIn("mum@example.com", "secret");
		// Cameras are named "Nursery 0", "Nursery 1" and so on; index counts in the order
		// getCameras returns them.
		for (int i = 0; i < cameras; i++) {
			server().addCamera(id, "Nursery " + i);
		}
		// Must run before getCameras, or the stored list would not hold the server's new cameras.
		AppTests.storeCameras();
		Camera camera = AppPreferences.getCameras().get(index);
		cameraId = camera.getId();
		open(new Intent(RuntimeEnvironment.getApplication(), CameraViewActivity.class).putExtra("camera", camera));
	}

	/** Starts the camera view and waits for its pictures, then opens the settings panel behind it by the header's right button. */
	private void open(Intent intent) {
		// setup() takes the activity through create, start and resume before the test touches its
		// views.
		activity = Robolectric.buildActivity(CameraViewActivity.class, intent).setup().get();
		// idleUntil returns false if the condition never holds, so assertTrue turns a stalled
		// stream into a failure.
		assertTrue(idleUntil(() -> ShadowCameraConnect.getVideoFramesSent(cameraId) > 0));
		// In the landscape layout the settings are already shown beside the video, so the header
		// button is only tapped otherwise.
		if (!ACFragment.useLandscapeLayout()) {
			activity.findViewById(R.id.ui_header_right_btn).performClick();
			assertTrue(activity.getSlidingMenu().isSecondaryMenuShowing());
		}
		// the camera's settings have been read: its speaker volume is 50
		assertTrue(idleUntil(() -> seekBar(R.id.ui_camera_setting_camera_speaker_volume_seekbar).getProgress() == 50));
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private SeekBar seekBar(int id) {
		return (SeekBar) view(id);
	}

	/**
	 * Casts to CompoundButton, so the id must name a checkable view.
	 */
	private boolean checked(int id) {
		return ((CompoundButton) view(id)).isChecked();
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** Reads the camera through its SDK, as the app would. */
	private static <T> T camera(Callable<T> read) {
		// The CameraConnect getters can throw checked exceptions. Wrapping them in
		// IllegalStateException lets the reads sit inside idleUntil conditions without a throws
		// clause.
		try {
			return read.call();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A finger put down and lifted on the slider at the given share of its width. */
	private void slide(int id, float share) {
		SeekBar bar = seekBar(id);
		// Maps share onto the track between the paddings. For example, with left padding 10, width
		// 210, right padding 10 and share 0.3, x = 10 + 0.3 × 190 = 67.
		float x = bar.getPaddingLeft() + share * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		// Both events share one down time and the up follows 50 ms later, making one complete tap.
		// Callers read the resulting progress back from the bar rather than computing it.
		long now = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
	}

	/** The next screen the app starts. */
	private static Intent started() {
		// peekNextStartedActivity only looks and does not consume, so nextStarted can still hand
		// over the same intent.
		assertTrue(idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
		return nextStarted();
	}

	/** Opens a settings screen from its row, taps a choice there and hands its result back as Android would. */
	private void pick(int row, Class<? extends Activity> screen, int choice) {
		view(row).performClick();
		Intent intent = started();
		// Confirms that the row opened the expected screen class before it is driven.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		Activity picker = start(intent);
		picker.findViewById(choice).performClick();
		// A choice must close the picker; a result is only read once it is finishing.
		assertTrue(picker.isFinishing());
		// receiveResult matches the request by the same intent object that started the picker. It
		// delivers the picker's result code with no data.
		shadowOf(activity).receiveResult(intent, shadowOf(picker).getResultCode(), null);
	}

	@Test
	public void quickTogglesAndSlidersReachTheCamera() {
		stream(1, 0);

		// Night light: after the tap, the camera reports 1.
		view(R.id.ui_camera_setting_night_light_check).performClick();
		assertTrue(idleUntil(() -> camera(() -> CameraConnect.getNightLightForCamera(cameraId)) == 1));
		assertTrue(checked(R.id.ui_camera_setting_night_light_check));

		view(R.id.ui_camera_setting_sound_meter_check).performClick();
		// Sound meter on switches the live type to AUDIO_ONLY and shows audioView.
		assertTrue(idleUntil(() -> ShadowCameraConnect.getLiveType(cameraId) == CVBM_LIVE_TYPE.AUDIO_ONLY.ordinal()));
		assertTrue(checked(R.id.ui_camera_setting_sound_meter_check));
		assertEquals(View.VISIBLE, view(R.id.audioView).getVisibility());
		view(R.id.ui_camera_setting_sound_meter_check).performClick();
		// Turning it off must both restore BOTH and hide audioView, so one condition waits for the
		// two together.
		assertTrue(idleUntil(() -> ShadowCameraConnect.getLiveType(cameraId) == CVBM_LIVE_TYPE.BOTH.ordinal() && view(R.id.audioView).getVisibility() == View.GONE));
		assertFalse(checked(R.id.ui_camera_setting_sound_meter_check));

		// The exact progress depends on the bar's size, so it is read after the slide. The phone
		// volume is stored apart from any camera id.
		slide(R.id.ui_camera_setting_phone_audio_volume_seekbar, 0.3f);
		int phone = seekBar(R.id.ui_camera_setting_phone_audio_volume_seekbar).getProgress();
		assertTrue(idleUntil(() -> ShadowCameraConnect.getPhoneVolume() == phone));
		slide(R.id.ui_camera_setting_camera_speaker_volume_seekbar, 0.8f);
		int speaker = seekBar(R.id.ui_camera_setting_camera_speaker_volume_seekbar).getProgress();
		assertTrue(idleUntil(() -> camera(() -> CameraConnect.getCameraVolume(cameraId)) == speaker));

		// Turning the movement alarm on also reveals the tick row, whose box starts checked.
		view(R.id.ui_camera_setting_sensor_check).performClick();
		assertTrue(idleUntil(() -> camera(() -> CameraConnect.getMovementAlarm(cameraId))));
		assertTrue(checked(R.id.ui_camera_setting_sensor_check));
		assertEquals(View.VISIBLE, view(R.id.ui_camera_setting_sensor_tick_holder).getVisibility());
		assertTrue(checked(R.id.ui_camera_setting_sensor_tick_check));
		// Only the box's own state is checked here.
		view(R.id.ui_camera_setting_sensor_tick_check).performClick();
		assertFalse(checked(R.id.ui_camera_setting_sensor_tick_check));
	}

	@Test
	public void dimmableNightLightFollowsItsSlider() {
		// The second camera is used here because the test expects it to show the dimmer row.
		stream(2, 1);
		assertEquals(View.VISIBLE, view(R.id.ui_camera_setting_night_light_dimmer_holder).getVisibility());

		// Sliding to 60% must set that level and switch the light on, and both are awaited
		// together.
		slide(R.id.ui_camera_setting_night_light_seekbar, 0.6f);
		int level = seekBar(R.id.ui_camera_setting_night_light_seekbar).getProgress();
		assertTrue(idleUntil(() -> camera(() -> CameraConnect.getNightLightLevel(cameraId)) == level
				&& camera(() -> CameraConnect.getNightLightForCamera(cameraId)) == 1));
		// At the far left the light is switched off rather than left at level 0.
		slide(R.id.ui_camera_setting_night_light_seekbar, 0f);
		assertTrue(idleUntil(() -> camera(() -> CameraConnect.getNightLightForCamera(cameraId)) == 0));
	}

	@Test
	public void nightVisionAutoOnOff() {
		// The panel starts at "Auto".
		stream(1, 0);
		assertEquals("Auto", text(R.id.ui_camera_setting_night_vision_value));

		// "On" sets both status and mode to 1.
		pick(R.id.ui_camera_setting_night_vision_holder, NightVisionSettingsActivity.class, R.id.ui_night_vision_on);
		assertTrue(idleUntil(() -> camera(() -> CameraConnect.getNightVisionStatusForCamera(cameraId)) == 1
				&& camera(() -> CameraConnect.getNightVisionModeForCamera(cameraId)) == 1));
		assertEquals("On", text(R.id.ui_camera_setting_night_vision_value));

		// "Off" sets status 0.
		pick(R.id.ui_camera_setting_night_vision_holder, NightVisionSettingsActivity.class, R.id.ui_night_vision_off);
		assertTrue(idleUntil(() -> camera(() -> CameraConnect.getNightVisionStatusForCamera(cameraId)) == 0));
		assertEquals("Off", text(R.id.ui_camera_setting_night_vision_value));

		// "Auto" sets mode 0.
		pick(R.id.ui_camera_setting_night_vision_holder, NightVisionSettingsActivity.class, R.id.ui_night_vision_auto);
		assertTrue(idleUntil(() -> camera(() -> CameraConnect.getNightVisionModeForCamera(cameraId)) == 0));
		assertEquals("Auto", text(R.id.ui_camera_setting_night_vision_value));
	}

	@Test
	@Config(qualifiers = "sw600dp-land")
	public void nightVisionInTheRightPane() {
		stream(1, 0);
		// With this qualifier the choices open inside the activity rather than as a new screen, so
		// the test waits for the On button to appear among its views.
		view(R.id.ui_camera_setting_night_vision_holder).performClick();
		assertTrue(idleUntil(() -> view(R.id.ui_night_vision_on) != null));
		view(R.id.ui_night_vision_on).performClick();
		// The value view must exist again before it is read, so it is awaited along with the
		// camera's status.
		assertTrue(idleUntil(() -> camera(() -> CameraConnect.getNightVisionStatusForCamera(cameraId)) == 1
				&& view(R.id.ui_camera_setting_night_vision_value) != null));
		assertEquals("On", text(R.id.ui_camera_setting_night_vision_value));
	}

	@Test
	public void motionSensitivityHasFiveLevels() {
		stream(1, 0);
		// Turns the movement alarm on before the sensitivity row is used.
		view(R.id.ui_camera_setting_sensor_check).performClick();
		int[] levels = {R.id.ui_sensor_sensitivity_high, R.id.ui_sensor_sensitivity_mid_high, R.id.ui_sensor_sensitivity_mid,
				R.id.ui_sensor_sensitivity_mid_low, R.id.ui_sensor_sensitivity_low};
		// Runs from low to high. The threshold equals the index and the label shows 5 − i, so low
		// (i = 4) gives threshold 4 and "1", and high (i = 0) gives threshold 0 and "5".
		for (int i = levels.length - 1; i >= 0; i--) {
			// A local copy is needed because the lambda cannot capture the loop variable.
			int threshold = i;
			pick(R.id.ui_camera_setting_sensor_sensitivity_holder, SensorSensitivitySettingsActivity.class, levels[i]);
			assertTrue(idleUntil(() -> camera(() -> CameraConnect.getMotionSensorThresholdForCamera(cameraId)) == threshold));
			assertEquals(String.valueOf(5 - i), text(R.id.ui_camera_setting_sensor_sensitivity_value));
		}
	}

	@Test
	public void firmwareCheckAndInstall() {
		stream(1, 0);
		// With no update offered, the dialog names the camera as up to date.
		view(R.id.ui_camera_setting_update_holder).performClick();
		assertTrue(idleUntil(() -> "No Update Available / Nursery 0 is up to date.".equals(dialogText())));

		// Offers version 2.0.0, so the next check finds it and the row shows the "NEW" badge.
		ShadowCameraConnect.offerFirmwareUpdate(cameraId, "2.0.0");
		view(R.id.ui_camera_setting_update_holder).performClick();
		assertTrue(idleUntil(() -> dialogText() != null && dialogText().endsWith(" / 2.0.0 is available. Would you like to install it now?")));
		assertEquals("NEW", text(R.id.ui_camera_setting_update_available));
		// The first dialog button confirms the install.
		ShadowDialog.getLatestDialog().findViewById(R.id.ui_notif_btn_1).performClick();
		assertTrue(idleUntil(() -> "Update Complete / Your camera has been successfully updated to the latest version.".equals(dialogText())));
		// After installing, the camera reports the new version and its live type is NUM.
		assertEquals("2.0.0", CameraConnect.getFirmwareVersionForCamera(cameraId));
		assertEquals(CVBM_LIVE_TYPE.NUM.ordinal(), ShadowCameraConnect.getLiveType(cameraId));
	}

	/** Picks "Browse phone" in the row's menu and hands back what the phone's file chooser picked. */
	private void playFromPhone(Uri picked) {
		view(R.id.ui_camera_setting_play_music_holder).performClick();
		// Item 0 of the row's dialog is the phone choice.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("audio/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		// A null Uri yields a result intent with no data.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
	}

	@Test
	public void audioFileFromThePhonePlaysOnTheCamera() throws Exception {
		stream(1, 0);
		// Writes 1024 zero bytes, because only the file's name is checked on screen.
		File song = new File(activity.getCacheDir(), "song.mp3");
		try (FileOutputStream out = new FileOutputStream(song)) {
			out.write(new byte[1024]);
		}

		playFromPhone(Uri.fromFile(song));
		// Playing starts on the camera and the row takes the file's name as its title.
		assertTrue(idleUntil(() -> ShadowCameraConnect.isPlayingFile(cameraId) && "song.mp3".equals(text(R.id.ui_camera_setting_play_music_title))));
		// A second tap on the row stops playback and restores the default title.
		view(R.id.ui_camera_setting_play_music_holder).performClick();
		assertTrue(idleUntil(() -> !ShadowCameraConnect.isPlayingFile(cameraId)));
		assertEquals("Play Lullaby", text(R.id.ui_camera_setting_play_music_title));

		// A content Uri with no provider behind it cannot be located, so a toast is shown.
		playFromPhone(Uri.parse("content://nowhere/audio/1"));
		assertEquals("Couldn't locate file to send. Please try to use another application to choose a file.", ShadowToast.getTextOfLatestToast());
		playFromPhone(null);   // the chooser hands back no file
		// The count covers every toast shown in this test, so both failed picks must have shown
		// one.
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void inAppAlertsWhileStreaming() {
		stream(1, 0);
		// Each event is raised on the camera side, and each assertion waits for the newest
		// dialog's text.
		ShadowCameraConnect.raiseSensorEvent(cameraId, CVBM_SENSOR_EVENT.NO_MOVEMENT.ordinal());
		assertTrue(idleUntil(() -> "Alarm / Current camera detects no movement. Pause the camera to stop the alarm on the camera.".equals(dialogText())));
		ShadowCameraConnect.raiseSensorEvent(cameraId, CVBM_SENSOR_EVENT.LOW_BATTERY.ordinal());
		assertTrue(idleUntil(() -> "Warning / Current camera has low batteries.".equals(dialogText())));
		// Dropping the stream brings a disconnection warning.
		ShadowCameraConnect.disconnectStream(cameraId);
		assertTrue(idleUntil(() -> "Warning / Disconnected from current camera.".equals(dialogText())));
	}

	@Test
	public void accessPointPasswordOfTheCamera() {
		// the phone is on the camera's own Wi-Fi, with no way to the cloud
		server().failHost("127.0.0.1:" + server().port());
		server().failHost("localhost:" + server().port());
		// No login happens here; the camera comes from ShadowCameraConnect's own id list and is
		// marked as discovered locally.
		cameraId = ShadowCameraConnect.CAMERA_IDS.get(0);
		ShadowCameraConnect.setDiscoveredCamera(cameraId);
		// The "ap_mode" extra is the string "true", not a boolean.
		open(new Intent(RuntimeEnvironment.getApplication(), CameraViewActivity.class).putExtra("ap_mode", "true"));

		view(R.id.ui_camera_setting_change_ap_mode_password_holder).performClick();
		Intent intent = started();
		assertEquals(ChangePasswordActivity.class.getName(), intent.getComponent().getClassName());
		Activity screen = start(intent);
		EditText password = screen.findViewById(R.id.ui_change_password_new_password);
		// "nap2" has 4 characters, below the 8 required, so an error is shown and the password
		// stays null.
		password.setText("nap2");
		screen.findViewById(R.id.ui_change_password_button).performClick();
		assertTrue(idleUntil(() -> "New Password Required / Please supply a valid password and try again. A valid password must be at least 8 characters.".equals(dialogText())));
		assertEquals(null, ShadowCameraConnect.getApPassword(cameraId));

		// 11 characters pass, and the camera then holds the new password.
		password.setText("naptime2024");
		screen.findViewById(R.id.ui_change_password_button).performClick();
		assertTrue(idleUntil(() -> dialogText() != null && dialogText().startsWith("Camera Password Changed / ")));
		assertEquals("naptime2024", ShadowCameraConnect.getApPassword(cameraId));
	}
}
