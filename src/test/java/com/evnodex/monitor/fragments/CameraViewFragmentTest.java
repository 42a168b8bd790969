/*
 * Tests the camera list and a camera's live view under Robolectric with native graphics, so
 * drawing produces real pixels. watch logs in with new cameras, opens CameraViewActivity on the
 * first of them and waits for frames. It sets view and nursery, which text, message and tap read.
 * Footer and settings taps are then checked against ShadowCameraConnect and the stored media. The
 * static helpers logInWithCameras, pass and rows have package access, so other tests in this
 * package can call them.
 */
package com.evnodex.monitor.fragments;

import static com.evnodex.monitor.AppTests.dialogText;
import static com.evnodex.monitor.AppTests.idleUntil;
import static com.evnodex.monitor.AppTests.nextStarted;
import static com.evnodex.monitor.AppTests.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evnodex.monitor.AppPreferences;
import com.evnodex.monitor.AppTests;
import com.evnodex.monitor.R;
import com.evnodex.monitor.activities.CameraSetupActivity;
import com.evnodex.monitor.activities.CameraViewActivity;
import com.evnodex.monitor.activities.CamerasListActivity;
import com.evnodex.monitor.activities.views.CameraSurfaceView;
import com.evnodex.monitor.api.covia.jni.CameraConnect;
import com.evnodex.monitor.api.covia.jni.CameraConnect.CVBM_CAMERA_MODE;
import com.evnodex.monitor.api.covia.jni.CameraConnect.CVBM_LIVE_TYPE;
import com.evnodex.monitor.model.RecordedMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import stubs.cloud.CloudServer;
import stubs.device.ShadowCameraConnect;

/** The camera list and the live view of a camera with its footer and settings actions (J13-J18). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraViewFragmentTest {

	/**
	 * Compared with getLiveType results wherever a camera is expected not to be streaming.
	 */
	private static final int NUM = CVBM_LIVE_TYPE.NUM.ordinal();

	private CameraViewActivity view;
	private String nursery;

	/** Photo or video mode outlives the screen, and so the tests before in this JVM. */
	/** Logs in with cameras of its own and stores the account's cameras as a login does; returns their ids. */
	static String[] logInWithCameras(String... names) {
		// The account id is needed so addCamera attaches the cameras to this login.
		int me = AppTests.logIn("mum@example.com", "secret");
		String[] ids = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			ids[i] = server().addCamera(me, names[i]);
		}
		// Stores the cameras so AppPreferences.getCameras returns them afterwards.
		AppTests.storeCameras();
		return ids;
	}

	static void pass(long ms) {
		// The end is fixed once, so a zero or negative ms gives a condition that already holds.
		// While waiting, idleUntil keeps processing.
		long end = System.currentTimeMillis() + ms;
		idleUntil(() -> System.currentTimeMillis() > end);
	}

	/** The visible texts of a row, each followed by "|". */
	private static String texts(View v) {
		// Only a TextView's own visibility is checked; hidden parents are not. For example, a row
		// with "Groups" and "No groups" yields "Groups|No groups|".
		if (v instanceof TextView) {
			CharSequence text = ((TextView) v).getText();
			return v.getVisibility() == View.VISIBLE && text.length() > 0 ? text + "|" : "";
		}
		StringBuilder b = new StringBuilder();
		// ViewGroups are walked recursively in child order; other views add nothing.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			b.append(texts(((ViewGroup) v).getChildAt(i)));
		}
		return b.toString();
	}

	static String rows(ListView list) {
		// populateItems lays out the adapter's rows so the child views exist before they are read.
		shadowOf(list).populateItems();
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			b.append(texts(list.getChildAt(i))).append("\n");
		}
		return b.toString();
	}

	/** Opens the live view of the (first) camera, as a notification tap does. */
	private void watch(String... names) {
		// Only the first camera's id is kept.
		nursery = logInWithCameras(names)[0];
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraViewActivity.class).putExtra("camera", AppPreferences.getCameras().get(0));
		view = Robolectric.buildActivity(CameraViewActivity.class, intent).setup().get();
		// More than 3 frames must arrive before the view is used.
		assertTrue(idleUntil(() -> ShadowCameraConnect.getVideoFramesSent(nursery) > 3));
	}

	private String text(int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The empty-state message, or null while the video shows. */
	private String message() {
		// The two message lines are joined with " / ", the same form the dialog texts are checked
		// in.
		return view.findViewById(R.id.ui_message_holder).getVisibility() == View.VISIBLE ? text(R.id.ui_message_header) + " / " + text(R.id.ui_message_detail) : null;
	}

	private void tap(int id) {
		view.findViewById(id).performClick();
	}

	private void openSettingsAndTap(int id) {
		// The header's right button opens the settings first, so their rows can be tapped.
		tap(R.id.ui_header_right_btn);
		tap(id);
	}

	@Test
	public void cameraListShowsOwnAndSharedCamerasAndATapStartsOne() {
		// Two own cameras are added in the order Nursery, Hall. A second account owns three
		// cameras and makes this user a guest on each.
		int me = AppTests.logIn("mum@example.com", "secret");
		nursery = server().addCamera(me, "Nursery");
		server().addCamera(me, "Hall");
		int gran = server().addAccount("gran@example.com", "tea");
		String shared = server().addCamera(gran, "Granny's");
		for (String id : new String[] {shared, server().addCamera(gran, "Garden"), server().addCamera(gran, "Gate")}) {
			server().addGuest(id, me);
		}
		AppTests.storeCameras();

		// Started without a camera extra, the view shows the no-camera message and opens the list.
		view = Robolectric.buildActivity(CameraViewActivity.class).setup().get();
		assertEquals("No Camera Selected / You haven't selected a camera yet.", message());
		Intent listIntent = nextStarted();
		assertEquals(CamerasListActivity.class.getName(), listIntent.getComponent().getClassName());
		CamerasListActivity list = AppTests.start(listIntent);
		ListView rows = (ListView) list.findViewById(R.id.ui_my_camera_contents_list_items);
		// Own cameras are listed by name (Hall before Nursery) and shared ones under their owner's
		// email. Row 0 is "Groups", row 1 is "My Cameras|Hall" and row 2 is Nursery.
		assertTrue(idleUntil(() -> rows(rows).equals("Groups|No groups|\nMy Cameras|Hall|\nNursery|\ngran@example.com|Garden|\nGate|\nGranny's|\n")));
		assertTrue(list.findViewById(R.id.ui_my_camera_footer_btn_group).isEnabled());
		list.findViewById(R.id.ui_my_camera_footer_btn_camera).performClick();
		assertEquals(CameraSetupActivity.class.getName(), nextStarted().getComponent().getClassName());

		// Clicks row 2, which is Nursery.
		shadowOf(rows).performItemClick(2);
		assertTrue(list.isFinishing());
		// Passes the list's result intent back, which is how the chosen camera reaches the view.
		shadowOf(view).receiveResult(listIntent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertTrue(idleUntil(() -> ShadowCameraConnect.getVideoFramesSent(nursery) > 3));
		assertEquals("Nursery", text(R.id.header_text));
		assertNull(message());
		// The shared camera was never streamed, so its live type stays NUM.
		assertEquals(NUM, ShadowCameraConnect.getLiveType(shared));
	}

	@Test
	public void liveViewDrawsFramesMovesTheSoundMeterAndHidesTheToolbars() {
		watch("Nursery");
		assertEquals("Nursery", text(R.id.header_text));
		View surface = ((ViewGroup) view.findViewById(R.id.videoView)).getChildAt(0);
		assertTrue(surface instanceof CameraSurfaceView);
		// Draws the surface into a bitmap and samples every 8th pixel in both directions. A sample
		// counts as lit when its red, green and blue add up to more than 150, and more than 20 lit
		// samples show that frames were really drawn.
		Bitmap screen = Bitmap.createBitmap(surface.getWidth(), surface.getHeight(), Bitmap.Config.ARGB_8888);
		surface.draw(new Canvas(screen));
		int lit = 0;
		for (int x = 0; x < screen.getWidth(); x += 8) {
			for (int y = 0; y < screen.getHeight(); y += 8) {
				int pixel = screen.getPixel(x, y);
				lit += Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) > 150 ? 1 : 0;
			}
		}
		assertTrue(lit > 20);

		// sound only: the meter follows the camera's sound, which swells and fades within 4 s
		openSettingsAndTap(R.id.ui_camera_setting_sound_meter_check);
		// A second tap on the header button closes the settings again.
		tap(R.id.ui_header_right_btn);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		tap(R.id.audioView);
		// The toolbar timeout is measured from this touch.
		long touched = System.currentTimeMillis();
		assertEquals(View.VISIBLE, view.findViewById(R.id.audioView).getVisibility());
		View meter = view.findViewById(R.id.ui_audio_meter);
		assertTrue(idleUntil(() -> meter.getLayoutParams().height > 0));
		assertEquals(CVBM_LIVE_TYPE.AUDIO_ONLY.ordinal(), ShadowCameraConnect.getLiveType(nursery));

		// the toolbars fade out about 6 s after the last touch and come back on a tap
		View toolbars = view.findViewById(R.id.ui_header_footer_holder);
		assertEquals(View.VISIBLE, toolbars.getVisibility());
		// Waits until 6.5 s after the touch, then advances the looper 3 s so the fade can
		// complete.
		pass(touched + 6500 - System.currentTimeMillis());
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		assertEquals(View.GONE, toolbars.getVisibility());
		tap(R.id.audioView);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, toolbars.getVisibility());
	}

	@Test
	public void liveVideoKeepsItsWidescreenShape() {
		watch("Nursery");
		ViewGroup.LayoutParams size = ((ViewGroup) view.findViewById(R.id.videoView)).getChildAt(0).getLayoutParams();
		// 16/9 is about 1.778, and the shape is allowed to differ by 0.02.
		assertEquals(16f / 9, (float) size.width / size.height, 0.02f);
	}

	@Test
	public void liveViewShowsBatteryAndDisconnectedStates() {
		watch("Nursery");
		// Battery mode shows a message without a refresh button; back in normal mode the message
		// clears and the stream returns to BOTH.
		ShadowCameraConnect.setCameraModeFromCamera(nursery, CVBM_CAMERA_MODE.BATTERY.ordinal());
		assertTrue(idleUntil(() -> message() != null));
		assertEquals("Camera Running on Battery / Camera video and audio are not available while the camera runs on batteries.", message());
		assertEquals(View.GONE, view.findViewById(R.id.ui_message_btn_refresh).getVisibility());
		ShadowCameraConnect.setCameraModeFromCamera(nursery, CVBM_CAMERA_MODE.NORMAL.ordinal());
		assertTrue(idleUntil(() -> message() == null && ShadowCameraConnect.getLiveType(nursery) == CVBM_LIVE_TYPE.BOTH.ordinal()));

		ShadowCameraConnect.disconnectStream(nursery);
		assertTrue(idleUntil(() -> message() != null));
		assertEquals("Disconnected / Disconnected from selected camera.", message());
		tap(R.id.ui_message_btn_refresh);
		// The frame count is taken after the refresh tap, so only new frames satisfy the wait.
		int frames = ShadowCameraConnect.getVideoFramesSent(nursery);
		assertTrue(idleUntil(() -> message() == null && ShadowCameraConnect.getVideoFramesSent(nursery) > frames));
	}

	@Test
	public void snapshotSavesTheFrameAsAPhotoButNotInSoundOnlyMode() {
		watch("Nursery");
		// A capture in photo mode stores one PHOTO whose snapshot file is not empty.
		tap(R.id.ui_cview_footer_btn_camera_capture);
		List<RecordedMedia> media = AppPreferences.getUserRecordedMedias();
		assertEquals(1, media.size());
		assertEquals(RecordedMedia.MediaType.PHOTO, media.get(0).getType());
		assertTrue(media.get(0).getSnapshot().length() > 0);

		openSettingsAndTap(R.id.ui_camera_setting_sound_meter_check);
		tap(R.id.ui_cview_footer_btn_camera_capture);
		// After 300 ms, still only the earlier photo is stored.
		pass(300);
		assertEquals(1, AppPreferences.getUserRecordedMedias().size());
	}

	@Test
	public void recordingEndsAsAVideoWithItsThumbnail() {
		watch("Nursery");
		// Switches the capture button to video, so the next tap starts recording and the one after
		// stops it.
		tap(R.id.ui_cview_footer_btn_camera_or_video);
		tap(R.id.ui_cview_footer_btn_camera_capture);
		assertTrue(ShadowCameraConnect.isRecording());
		pass(1200);
		tap(R.id.ui_cview_footer_btn_camera_capture);
		// the loading shown while the recording is muxed goes away when it is stored
		assertTrue(idleUntil(() -> AppPreferences.getUserRecordedMedias().size() == 1 && dialogText() == null));
		RecordedMedia video = AppPreferences.getUserRecordedMedias().get(0);
		assertEquals(RecordedMedia.MediaType.VIDEO, video.getType());
		assertTrue(video.getVideo().getName().endsWith(".mp4"));
		assertTrue(video.getVideo().length() > 0);
		assertTrue(video.getSnapshot().length() > 0);
		assertFalse(ShadowCameraConnect.isRecording());
	}

	@Test
	public void talkingToAQuietCameraOffersToUnmuteIt() throws Exception {
		// Sets the speaker volume to 5 before streaming; at that level the microphone tap brings
		// the unmute prompt.
		CameraConnect.setCameraVolume(CloudServer.CAMERA_IDS[0], 5);
		watch("Nursery");
		// Talking also mutes the phone.
		tap(R.id.ui_cview_footer_btn_microphone);
		assertTrue(ShadowCameraConnect.isTalking(nursery));
		assertTrue(ShadowCameraConnect.isPhoneMuted());
		assertEquals("Camera Muted / The camera speaker is muted. Would you like to unmute it?", dialogText());
		// Accepting the prompt raises the camera volume to 90.
		ShadowDialog.getLatestDialog().findViewById(R.id.ui_notif_btn_1).performClick();
		assertTrue(idleUntil(() -> volume() == 90));

		// A second tap ends talking and unmutes the phone.
		tap(R.id.ui_cview_footer_btn_microphone);
		assertTrue(idleUntil(() -> !ShadowCameraConnect.isTalking(nursery) && !ShadowCameraConnect.isPhoneMuted()));
	}

	private int volume() {
		// Wraps the checked exception so the read can sit inside an idleUntil condition.
		try {
			return CameraConnect.getCameraVolume(nursery);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void ownerPausesResumesAndDisconnectsTheCamera() throws Exception {
		watch("Nursery");
		// Pausing shows a message with a refresh button, sets the live type to NUM and puts the
		// camera in PAUSE mode.
		openSettingsAndTap(R.id.ui_camera_setting_pause_holder);
		assertTrue(idleUntil(() -> message() != null && view.findViewById(R.id.ui_message_btn_refresh).getVisibility() == View.VISIBLE));
		assertEquals("Camera Paused / Press the button below to resume the camera.", message());
		assertEquals(NUM, ShadowCameraConnect.getLiveType(nursery));
		assertEquals(CVBM_CAMERA_MODE.PAUSE.ordinal(), CameraConnect.getCameraModeForCamera(nursery));

		// Refresh resumes the camera in place, so new frames arrive and no other screen is
		// started.
		tap(R.id.ui_message_btn_refresh);
		int frames = ShadowCameraConnect.getVideoFramesSent(nursery);
		assertTrue(idleUntil(() -> message() == null && ShadowCameraConnect.getVideoFramesSent(nursery) > frames));
		assertNull(nextStarted());

		// Disconnecting stops the stream (NUM) and shows the same message as a dropped connection.
		openSettingsAndTap(R.id.ui_camera_setting_disconnect_holder);
		assertTrue(idleUntil(() -> message() != null && ShadowCameraConnect.getLiveType(nursery) == NUM));
		assertEquals("Disconnected / Disconnected from selected camera.", message());
	}
}
