/*
 * Drives the app under Robolectric against the in-process cloud server to check what happens while
 * a picked camera streams. The watch helper logs in, adds a camera on the server, opens the camera
 * view, lets the list screen it starts pick the last row and feeds that result back, then waits
 * for video frames; me and view keep the user id and screen for the test. Push messages go through
 * one GCMIntentService controller kept in gcm, and notifications, started services and the
 * server's viewer count are polled with idleUntil until they settle.
 */
package com.evnodex.monitor;

import static com.evnodex.monitor.AppTests.dialogText;
import static com.evnodex.monitor.AppTests.idleUntil;
import static com.evnodex.monitor.AppTests.nextStarted;
import static com.evnodex.monitor.AppTests.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.evnodex.monitor.activities.CameraViewActivity;
import com.evnodex.monitor.activities.CamerasListActivity;
import com.evnodex.monitor.activities.SignUpActivity;
import com.evnodex.monitor.api.ACJsonHttpResponseHandler;
import com.evnodex.monitor.api.Api;
import com.evnodex.monitor.api.covia.jni.CameraConnect;
import com.evnodex.monitor.model.CameraContainer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import stubs.device.ShadowCameraConnect;

/** While a camera picked from the list streams: J48 the "connected to" notification, J49 the viewer reports, J47 pushes. */
@RunWith(RobolectricTestRunner.class)
public class WatchingACameraTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Robolectric's shadow of this manager keeps each posted notification by id, which
	 * waitForNotification polls.
	 */
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * Client id returned by logIn in watch; a test may add more cameras to this same account.
	 */
	private int me;
	private CameraViewActivity view;

	/**
	 * Runs before each test so any source the app plays reports a length of 1000 ms and no
	 * preparation delay.
	 */
	@Before
	public void phoneSounds() {
		// the phone can play the app's alarm sounds (1 s each)
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** Logs in, opens the camera view, picks the camera in the list it opens and waits for its pictures. */
	private String watch(String name) {
		// The account is created on the server and logged in; the returned id is the owner passed
		// to addCamera.
		me = AppTests.logIn("mum@example.com", "secret");
		String camera = server().addCamera(me, name);
		// With no camera picked yet the view starts the camera list during setup, and nextStarted
		// below takes that intent.
		view = Robolectric.buildActivity(CameraViewActivity.class).setup().get();
		Intent listIntent = nextStarted();   // no camera picked yet
		CamerasListActivity list = AppTests.start(listIntent);
		ListView rows = (ListView) list.findViewById(R.id.ui_my_camera_contents_list_items);
		// The list fills asynchronously, so the wait ends only once the adapter exists and its
		// last row holds a Camera rather than an empty container.
		assertTrue(idleUntil(() -> rows.getAdapter() != null && ((CameraContainer) rows.getAdapter().getItem(rows.getCount() - 1)).getCamera() != null));
		// Tapping the row lets the list set its result; receiveResult then hands that code and
		// intent to the view as if the list had finished, which is how the view gets the camera.
		shadowOf(rows).performItemClick(rows.getCount() - 1);
		shadowOf(view).receiveResult(listIntent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		// Streaming is confirmed from the device side: the frame counter for this camera id must
		// rise above zero.
		assertTrue(idleUntil(() -> ShadowCameraConnect.getVideoFramesSent(camera) > 0));
		return camera;
	}

	/** The next service the app started with this class, or null. */
	private Intent nextService(Class<?> cls) {
		// A one-element array lets the lambda hand back the match; it stays null if idleUntil
		// gives up.
		Intent[] next = new Intent[1];
		idleUntil(() -> {
			// Drains the queue of started services and drops those of other classes, so a call
			// also consumes every earlier unrelated start.
			for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
				if (cls.getName().equals(i.getComponent().getClassName())) {
					next[0] = i;
					return true;
				}
			}
			return false;
		});
		return next[0];
	}

	/** How many of this user's devices the server counts as watching the camera, through the app's camera list call. */
	private static int devicesWatching(String cameraId) {
		// -1 marks no answer yet; the success callback replaces it with 0 or a count, and the wait
		// below ends on any value of 0 or more.
		int[] devices = {-1};
		Api.getCamerasForUser(new ACJsonHttpResponseHandler() {
			@Override
			public void onCompleteSuccess() {
				try {
					JSONArray cameras = getResponseArray();
					for (int i = 0; i < cameras.length(); i++) {
						if (cameras.getJSONObject(i).getString("id").equals(cameraId)) {
							JSONArray users = cameras.getJSONObject(i).getJSONArray("users_connected");
							// An empty users_connected gives 0; otherwise only the first entry's
							// num_devices is taken.
							devices[0] = users.length() == 0 ? 0 : users.getJSONObject(0).getInt("num_devices");
						}
					}
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}

			// Failures leave devices at -1, so the method returns -1 after the wait and the
			// callers' comparisons stay false until a later poll succeeds.
			@Override
			public void onRecoverableFailure(Throwable error) {
			}

			@Override
			public void onUnrecoverableFailure(Throwable error) {
			}
		});
		idleUntil(() -> devices[0] >= 0);
		return devices[0];
	}

	/**
	 * Built on the first push and reused so later pushes reach the same service instance in order;
	 * a test that destroys it sets it to null so the next push builds a fresh one.
	 */
	private ServiceController<GCMIntentService> gcm;

	/** Delivers a push message, as the GCM stand-in's dispatch does; one service handles them in order. */
	private void push(String code, String cameraJson) {
		// The push code and the optional camera JSON travel as extras, the shape the service reads
		// from a received message.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setClassName(app, GCMIntentService.class.getName()).putExtra("code", code);
		if (cameraJson != null) {
			intent.putExtra("camera", cameraJson);
		}
		if (gcm == null) {
			gcm = Robolectric.buildService(GCMIntentService.class).create();
		}
		// Every push uses flags 0 and start id 1.
		gcm.withIntent(intent).startCommand(0, 1);
	}

	private Notification waitForNotification(int id) {
		// The wait's outcome is not checked; on timeout the returned notification is null and the
		// caller's assertion fails instead.
		idleUntil(() -> shadowOf(notifications).getNotification(id) != null);
		return shadowOf(notifications).getNotification(id);
	}

	@Test
	public void theConnectedNotificationShowsAndTheServerCountsTheViewerUntilDisconnect() {
		String nursery = watch("Nursery");

		// The app asks for the monitor service once watching starts; Robolectric only records that
		// start, so the test runs the service itself with the same intent.
		Intent connected = nextService(CameraConnectionMonitorService.class);
		ServiceController<CameraConnectionMonitorService> monitor = Robolectric.buildService(CameraConnectionMonitorService.class, connected).create().startCommand(0, 1);
		// The service posts its notification under id -1.
		Notification shown = waitForNotification(-1);
		assertEquals("Monitor / Connected to Nursery", shown.extras.getString(Notification.EXTRA_TITLE) + " / " + shown.extras.getString(Notification.EXTRA_TEXT));
		// FLAG_ONGOING_EVENT keeps the notification from being dismissed while the camera is
		// connected.
		assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// Polled because the server learns of the viewer only once the app reports it.
		assertTrue(idleUntil(() -> devicesWatching(nursery) == 1));

		// the settings panel's Disconnect stops the service (Android then takes its notification away)
		view.findViewById(R.id.ui_header_right_btn).performClick();
		view.findViewById(R.id.ui_camera_setting_disconnect_holder).performClick();
		// The app must have asked to stop exactly the service it started.
		assertEquals(connected.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
		monitor.destroy();   // as Android ends a stopped service: its worker thread ends too
		// Waiting until no thread carries the service's IntentService name ensures its loop has
		// ended before the viewer count is checked.
		assertTrue(idleUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("IntentService[CameraConnectionMonitorService]"))));
		assertTrue(idleUntil(() -> devicesWatching(nursery) == 0));
	}

	@Test
	public void aPasswordChangedElsewhereStopsTheCameraAndLogsOut() {
		String nursery = watch("Nursery");

		// Code 104 with no camera is the password-changed push.
		push("104", null);
		Notification shown = waitForNotification(104);
		assertEquals("Monitor / Your password has been changed.", shown.extras.getString(Notification.EXTRA_TITLE) + " / " + shown.extras.getString(Notification.EXTRA_TEXT));
		// The camera counts as stopped once the device side reports the NUM ordinal of
		// CVBM_LIVE_TYPE as its live type.
		assertTrue(idleUntil(() -> ShadowCameraConnect.getLiveType(nursery) == CameraConnect.CVBM_LIVE_TYPE.NUM.ordinal()));
		// Client id 0 means logged out.
		assertEquals(0, AppPreferences.getClientId());
		Intent signUp = nextStarted();
		assertEquals(SignUpActivity.class.getName(), signUp.getComponent().getClassName());
		// The sign-up screen is started by hand so its dialog about the logout can be read.
		AppTests.start(signUp);
		assertEquals("Password Changed / The password for your account has been changed. You must log in again.", dialogText());
	}

	@Test
	public void anAlarmForAnotherCameraLeavesLaterPushesAudible() {
		watch("Nursery");
		// A second camera on the same account, written as the JSON the push carries; it is not the
		// one being watched.
		String hall = "{\"id\":\"" + server().addCamera(me, "Hall") + "\",\"name\":\"Hall\"}";

		push("0", hall);   // NO_MOVEMENT: the alarm sound
		assertNotNull(waitForNotification(0).sound);
		// Destroying and clearing gcm makes the next push build a fresh service, as after Android
		// has ended the first.
		gcm.destroy();   // Android ends the service once it has handled the push
		gcm = null;
		// Two seconds of main-looper time outlast the 1000 ms sound set in phoneSounds, so the
		// first alarm has finished before the next push.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // the alarm has played
		push("1", hall);   // LOW_BATTERY
		// The later push must still carry a sound: the finished alarm for another camera must not
		// mute it.
		assertNotNull(waitForNotification(1).sound);
	}
}
