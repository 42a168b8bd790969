/*
 * Checks the notification history and the per-camera notification settings against the cloud
 * server that AppTests.server() returns. Each test logs in, seeds cameras and events on that
 * server, drives the screens under Robolectric, and checks both what is rendered and which
 * requests the server logged. settingsOfFirstCamera goes from the cameras list to the settings of
 * its first row. The second test calls it twice, so the second screen shows the values stored
 * after the first screen's clicks.
 */
package com.evnodex.monitor.fragments;

import static com.evnodex.monitor.AppTests.idleUntil;
import static com.evnodex.monitor.AppTests.logIn;
import static com.evnodex.monitor.AppTests.nextStarted;
import static com.evnodex.monitor.AppTests.server;
import static com.evnodex.monitor.AppTests.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evnodex.monitor.R;
import com.evnodex.monitor.activities.NotificationsCamerasListActivity;
import com.evnodex.monitor.activities.NotificationsListActivity;
import com.evnodex.monitor.activities.NotificationsSettingsActivity;
import com.evnodex.monitor.model.ACNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Locale;

/** Notification history (J35) and per-camera notification settings (J36). */
@RunWith(RobolectricTestRunner.class)
public class NotificationsScreensTest {

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void historyShowsNoneThenTheAccountsEventsNewestFirst() {
		// logIn returns the account's id, used below both to seed cameras and to match request
		// paths.
		int me = logIn("mum@example.com", "secret1");
		ActivityController<NotificationsListActivity> controller = Robolectric.buildActivity(NotificationsListActivity.class).setup();
		NotificationsListActivity screen = controller.get();
		ListView list = (ListView) screen.findViewById(R.id.ui_notifications_list);
		// Waits for the first adapter, so the empty-state checks see a finished load.
		idleUntil(() -> list.getAdapter() != null);
		assertTrue(shown(screen, R.id.ui_message_holder));
		assertEquals("No Notifications / You haven't received any notifications yet.",
				text(screen, R.id.ui_message_header) + " / " + text(screen, R.id.ui_message_detail));

		String nursery = server().addCamera(me, "Nursery");
		server().addEvent(nursery, 3);   // ON_BATTERY
		server().addEvent(nursery, 0);   // NO_MOVEMENT
		server().addEvent(nursery, 104); // internal, not listed
		// A second account with its own camera and event, which this account's history must leave
		// out.
		server().addEvent(server().addCamera(server().addAccount("other@example.com", "secret2"), "Other"), 1);
		// The current adapter is kept, so the wait below can tell when a reload has replaced it.
		Object none = list.getAdapter();
		// Pausing and resuming the screen is what brings the new events in; nothing else here
		// reloads the list.
		controller.pause().resume();
		idleUntil(() -> list.getAdapter() != none);
		shadowOf(list).populateItems();
		assertFalse(shown(screen, R.id.ui_message_holder));
		// Two rows: event code 104 and the other account's event are left out.
		assertEquals(2, list.getAdapter().getCount());
		// Newest first: NO_MOVEMENT was added after ON_BATTERY, so it is row 0.
		View first = list.getChildAt(0);
		assertEquals("No movement detected for sensor pad for the camera 'Nursery'.",
				((TextView) first.findViewById(R.id.ui_notification_row_text)).getText().toString());
		assertEquals("Camera running on battery for the camera 'Nursery'.",
				((TextView) list.getChildAt(1).findViewById(R.id.ui_notification_row_text)).getText().toString());
		ACNotification newest = (ACNotification) list.getAdapter().getItem(0);
		// The creation time must lie within a minute of now, when the events were added.
		assertTrue(Math.abs(newest.getCreated().getTime() - System.currentTimeMillis()) < 60_000);
		// The row time is a US-locale month abbreviation, a dash and a two-digit day, then a line
		// break and the 24-hour time.
		assertEquals(new SimpleDateFormat("MMM-dd\nHH:mm", Locale.US).format(newest.getCreated()),
				((TextView) first.findViewById(R.id.ui_notification_row_time_text)).getText().toString());
		// Each row's icon follows its event type, checked by the drawable resource it was created
		// from.
		assertEquals(R.drawable.notification_no_movement, shadowOf(((ImageView) first.findViewById(R.id.ui_notification_row_image)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.notification_low_battery, shadowOf(((ImageView) list.getChildAt(1).findViewById(R.id.ui_notification_row_image)).getDrawable()).getCreatedFromResId());
		// Each logged request holds its method and path after a space; the history must have been
		// fetched from this account's events path.
		assertTrue(server().requests().stream().anyMatch(r -> r.contains(" GET /users/" + me + "/events")));
	}

	private static NotificationsSettingsActivity settingsOfFirstCamera() {
		NotificationsCamerasListActivity cameras = start(new Intent(RuntimeEnvironment.getApplication(), NotificationsCamerasListActivity.class));
		ListView list = (ListView) cameras.findViewById(R.id.ui_my_camera_contents_list_items);
		Object stored = list.getAdapter();   // the cameras stored earlier, until the server answers
		idleUntil(() -> list.getAdapter() != stored);
		shadowOf(list).populateItems();
		// Nursery is the only camera, so row 0 opens its settings.
		shadowOf(list).performItemClick(0);
		Intent next = nextStarted();
		assertEquals(NotificationsSettingsActivity.class.getName(), next.getComponent().getClassName());
		return start(next);
	}

	private static boolean checked(Activity screen, int id) {
		return ((ToggleButton) screen.findViewById(id)).isChecked();
	}

	private static boolean shown(Activity screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void eightTogglesAreSentToTheServerAndReadBack() {
		int me = logIn("mum@example.com", "secret1");
		String nursery = server().addCamera(me, "Nursery");
		// The history screen's settings button opens the cameras list; that intent is only
		// checked, not launched.
		Robolectric.buildActivity(NotificationsListActivity.class).setup().get().findViewById(R.id.ui_settings_btn).performClick();
		assertEquals(NotificationsCamerasListActivity.class.getName(), nextStarted().getComponent().getClassName());

		// opened without a camera, the settings screen closes at once
		assertTrue(start(new Intent(RuntimeEnvironment.getApplication(), NotificationsSettingsActivity.class)).isFinishing());

		NotificationsSettingsActivity screen = settingsOfFirstCamera();
		assertEquals("Nursery", text(screen, R.id.modal_header_text));
		// the server's defaults: push alerts on, e-mail off (its rows hidden)
		assertTrue(checked(screen, R.id.ui_setting_push_enable) && checked(screen, R.id.ui_setting_push_no_move));
		assertFalse(checked(screen, R.id.ui_setting_email_enable) || shown(screen, R.id.ui_setting_email_low_battery_holder));

		// Each id is clicked once. Since the read-back below finds every push toggle off and every
		// e-mail toggle on, each one starts from the opposite: all four push toggles on and all
		// four e-mail toggles off.
		int[] flipped = {R.id.ui_setting_push_no_move, R.id.ui_setting_push_camera_low, R.id.ui_setting_push_low_battery,
				R.id.ui_setting_email_enable, R.id.ui_setting_email_no_move, R.id.ui_setting_email_camera_low,
				R.id.ui_setting_email_low_battery, R.id.ui_setting_push_enable};
		for (int id : flipped) {
			screen.findViewById(id).performClick();
		}
		// With e-mail switched on, its alert rows show; with push switched off, its rows hide.
		assertTrue(shown(screen, R.id.ui_setting_email_no_move_holder));
		assertFalse(shown(screen, R.id.ui_setting_push_low_battery_holder));
		String put = " PUT /users/" + me + "/cameras/" + nursery;
		// Each click should send one PUT for this camera; endsWith matches the method and path at
		// the end of each logged line, and all eight must arrive.
		assertTrue(idleUntil(() -> server().requests().stream().filter(r -> r.endsWith(put)).count() == 8));

		// A fresh pass through the cameras list builds a new settings screen, so its toggles come
		// from stored values, not from the views clicked above.
		screen = settingsOfFirstCamera();
		assertFalse(checked(screen, R.id.ui_setting_push_enable) || checked(screen, R.id.ui_setting_push_no_move)
				|| checked(screen, R.id.ui_setting_push_camera_low) || checked(screen, R.id.ui_setting_push_low_battery));
		assertTrue(checked(screen, R.id.ui_setting_email_enable) && checked(screen, R.id.ui_setting_email_no_move)
				&& checked(screen, R.id.ui_setting_email_camera_low) && checked(screen, R.id.ui_setting_email_low_battery));
	}
}
