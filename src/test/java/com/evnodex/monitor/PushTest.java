/*
 * Drives GCMIntentService under Robolectric in two ways: runNextGcmIntent runs the service intent
 * the app itself started, while push builds one service and feeds it RECEIVE intents directly.
 * Each test then polls with idleUntil until the result shows up on the API replacement's push
 * registrations, in the notification manager or in the latest dialog. The app, the notification
 * manager, the reused service controller and its start counter are shared across the calls of one
 * test.
 */
package com.evnodex.monitor;

import static com.evnodex.monitor.AppTests.dialogText;
import static com.evnodex.monitor.AppTests.idleUntil;
import static com.evnodex.monitor.AppTests.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.evnodex.monitor.activities.LoginActivity;
import com.evnodex.monitor.activities.MediaLibraryActivity;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** J46 push registration and J47 push messages, through the GCM stand-in and the push server of the API replacement. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Created on the first push and reused for later ones, so startId grows with each message.
	 */
	private ServiceController<GCMIntentService> gcm;
	private int startId;
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/** Runs the next intent that the GCM stand-in sent to the app's GCMIntentService, as Android would. */
	private void runNextGcmIntent() {
		Intent[] next = new Intent[1];
		idleUntil(() -> {
			// Takes started-service intents one by one, dropping any that are not for
			// GCMIntentService, until one matches or the queue is empty; idleUntil retries on each
			// pass.
			for (Intent i = shadowOf(app).getNextStartedService(); i != null && next[0] == null; i = next[0] == null ? shadowOf(app).getNextStartedService() : null) {
				next[0] = GCMIntentService.class.getName().equals(i.getComponent().getClassName()) ? i : null;
			}
			return next[0] != null;
		});
		// A fresh service runs the matched intent, so registration work is separate from the gcm
		// controller used by push.
		Robolectric.buildService(GCMIntentService.class, next[0]).create().startCommand(0, 1);
	}

	/** Delivers a push message, as the GCM stand-in's dispatch does; one service handles them in order. */
	private void push(String code, String cameraJson) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setClassName(app, GCMIntentService.class.getName());
		if (code != null) {
			intent.putExtra("code", code);
		}
		if (cameraJson != null) {
			intent.putExtra("camera", cameraJson);
		}
		if (gcm == null) {
			gcm = Robolectric.buildService(GCMIntentService.class).create();
		}
		// Each message gets a new, increasing start id, as Android gives to each start of a
		// running service.
		gcm.withIntent(intent).startCommand(0, ++startId);
	}

	private static String text(Notification n) {
		return n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getString(Notification.EXTRA_TEXT);
	}

	private Notification waitForNotification(int id) {
		// If nothing is posted within idleUntil's 30 s, the second lookup returns null.
		idleUntil(() -> shadowOf(notifications).getNotification(id) != null);
		return shadowOf(notifications).getNotification(id);
	}

	private MediaLibraryActivity openAScreen() {
		return Robolectric.buildActivity(MediaLibraryActivity.class).setup().get();
	}

	@Test
	public void theTokenIsRegisteredAtStartAndLoginAndLeavesTheAccountAtLogout() {
		runNextGcmIntent();   // the one the app asked for at start
		String token = GCMRegistrar.getRegistrationId(app);
		// Before any login the token is registered under account "0".
		assertTrue(idleUntil(() -> "0".equals(server().pushRegistrations().get(token))));

		int id = server().addAccount("mum@example.com", "secret");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.ui_login_angelcare_etxt_email)).setText("mum@example.com");
		((EditText) login.findViewById(R.id.ui_login_angelcare_etxt_password)).setText("secret");
		login.findViewById(R.id.ui_login_angelcare_btn_login).performClick();
		runNextGcmIntent();
		// After login the same token is registered again, now under the new account's id.
		assertTrue(idleUntil(() -> String.valueOf(id).equals(server().pushRegistrations().get(token))));
		// The app also stores this same token in its own preferences.
		assertEquals(token, AppPreferences.getGCMRegistrationID());

		MediaLibraryActivity screen = openAScreen();
		screen.findViewById(R.id.id_menu_logout_holder).performClick();
		// Logging out first shows a dialog; the click below confirms it, and the token goes back
		// to "0".
		idleUntil(() -> dialogText() != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.ui_notif_btn_1).performClick();
		runNextGcmIntent();
		assertTrue(idleUntil(() -> "0".equals(server().pushRegistrations().get(token))));
	}

	@Test
	public void aPushShowsItsNotificationAndDialogAndRefreshesTheCameras() {
		// The logged-in user is only a guest on gran's camera, so the shared camera is not among
		// this user's stored cameras.
		int me = AppTests.logIn("mum@example.com", "secret");
		int gran = server().addAccount("gran@example.com", "secret");
		String shared = server().addCamera(gran, "Granny's");
		server().addGuest(shared, me);
		String camera = "{\"id\":\"" + shared + "\",\"name\":\"Granny's\"}";
		openAScreen();

		push("1", camera);   // LOW_BATTERY
		assertEquals("Granny's / Low Battery", text(waitForNotification(1)));
		assertTrue(idleUntil(() -> "Warning / Low battery detected for the camera 'Granny's'.".equals(dialogText())));

		push("100", camera);   // guest enabled
		assertEquals("Granny's / You have been enabled as a guest on the camera", text(waitForNotification(100)));
		assertTrue(idleUntil(() -> "Enabled / You have been enabled as a guest on the camera 'Granny's'.".equals(dialogText())));
		// The guest-enabled push makes the app fetch the cameras again, and only then does the
		// shared camera appear.
		assertTrue(idleUntil(() -> AppPreferences.getCameraById(shared) != null));
	}

	@Test
	public void messagesWithoutAValidCodeAreDropped() {
		String camera = "{\"id\":\"CAMERA00000000000001\",\"name\":\"Nursery\"}";
		// A missing code and the non-numeric "low" are dropped, and "4" posts nothing.
		push(null, camera);
		push("low", camera);
		push("4", camera);   // ON_POWER: no notification for it
		push("3", camera);   // ON_BATTERY, handled after the others
		// Since one service handles the messages in order, waiting for id 3 means the three
		// earlier messages have been handled.
		assertEquals("Nursery / Camera Running on Battery", text(waitForNotification(3)));
		// Only one notification is posted, so none of the earlier messages posted one.
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
	}

	@Test
	public void noMovementWarningPlaysTheWarningSound() {
		// A 1000 ms media info lets ShadowMediaPlayer prepare and play any data source.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));   // the phone can play the app's sounds

		push("2", "{\"id\":\"CAMERA00000000000001\",\"name\":\"Nursery\"}");   // NO_MOVEMENT_WARNING
		Notification warning = waitForNotification(0);   // it shares the no-movement notification
		assertEquals("Nursery / No movement detected", text(warning));
		// The sound is the app's raw motionwarning resource as an android.resource URI.
		assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/raw/" + R.raw.motionwarning), warning.sound);
	}
}
