/*
 * Robolectric tests that drive the guest screens against the stub cloud server, which the AppTests
 * helpers reach: the guest list, inviting a guest, one guest's details, and the users watching a
 * camera. Each test seeds guests on the server, opens an activity and waits with idleUntil for its
 * asynchronous loads. It then checks views, the next started intent, or the server's state. That
 * state is read back through the app's own camera request and flattened by guestsOnServer into one
 * string that can be compared.
 */
package com.evnodex.monitor.fragments;

import static com.evnodex.monitor.AppTests.dialogText;
import static com.evnodex.monitor.AppTests.idleUntil;
import static com.evnodex.monitor.AppTests.logIn;
import static com.evnodex.monitor.AppTests.nextStarted;
import static com.evnodex.monitor.AppTests.server;
import static com.evnodex.monitor.AppTests.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evnodex.monitor.AppPreferences;
import com.evnodex.monitor.R;
import com.evnodex.monitor.activities.InviteUserActivity;
import com.evnodex.monitor.activities.UserDetailsActivity;
import com.evnodex.monitor.activities.UserManagmentActivity;
import com.evnodex.monitor.activities.UsersConnectedActivity;
import com.evnodex.monitor.api.ACJsonHttpResponseHandler;
import com.evnodex.monitor.api.Api;
import com.evnodex.monitor.model.Guest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Guest management (J41), inviting (J42), guest details (J43) and users watching (J44). */
@RunWith(RobolectricTestRunner.class)
public class GuestsTest {

	/**
	 * Account ids from logIn and addAccount; tests compare them with Guest.getId() and pass them
	 * to addGuest. gran is not a guest on any camera until a test makes her one.
	 */
	private int owner, gran;
	/**
	 * Camera ids from addCamera, used to share a camera with a guest and to name the camera a
	 * viewer opens.
	 */
	private String nursery, lounge;

	/**
	 * Runs before each test. logIn must come first because both addCamera calls need the owner's
	 * id, so every test starts logged in as the owner with Nursery and Lounge.
	 */
	@Before
	public void ownerWithTwoCameras() {
		owner = logIn("mum@example.com", "secret");
		nursery = server().addCamera(owner, "Nursery");
		lounge = server().addCamera(owner, "Lounge");
		gran = server().addAccount("gran@example.com", "knit");
	}

	/**
	 * populateItems makes the shadow build the row views, so getChildAt returns real rows; callers
	 * read row texts and click row widgets through it.
	 */
	private static ListView list(Activity screen, int id) {
		ListView list = (ListView) screen.findViewById(id);
		shadowOf(list).populateItems();
		return list;
	}

	/**
	 * Reads the text of a TextView found by id under the given view, which can be a row or a whole
	 * screen's decor view.
	 */
	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Acts on the most recently shown dialog, so a test must first wait for the dialog it means,
	 * as the idleUntil on dialogText does.
	 */
	private static void click(int button) {
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
	}

	/** The guest list, loaded from the server, as the menu opens it. */
	private static Activity guestList(int rows) {
		// setup runs the activity through create, start and resume, which begins the load of the
		// guest list.
		Activity screen = Robolectric.buildActivity(UserManagmentActivity.class).setup().get();
		ListView guests = (ListView) screen.findViewById(R.id.ui_user_managment_user_list_items);
		// Waits on the row count alone, so callers pass the number of guests they expect;
		// guestList(0) waits for a loaded but empty list.
		idleUntil(() -> guests.getAdapter() != null && guests.getAdapter().getCount() == rows);
		return screen;
	}

	/** Waits for the app's request to be answered; keeps a list answer. */
	private static class Answer extends ACJsonHttpResponseHandler {
		/**
		 * Each of the three callbacks sets done, so a wait on it ends on success and on failure
		 * alike. isList must be set before the request is sent for onCompleteSuccess to keep the
		 * body as an array.
		 */
		boolean done, isList;
		/**
		 * Null after a failure or when isList is false.
		 */
		JSONArray list;

		@Override
		public void onCompleteSuccess() {
			list = isList ? getResponseArray() : null;
			done = true;
		}

		@Override
		public void onRecoverableFailure(Throwable error) {
			done = true;
		}

		@Override
		public void onUnrecoverableFailure(Throwable error) {
			done = true;
		}
	}

	/** The owner's cameras as the server has them now, through the app's own request. */
	private static JSONArray serverCameras() {
		// The answer is sent as a list request, so list holds the camera array once done is true.
		Answer answer = new Answer();
		answer.isList = true;
		// Waits on done rather than on list, so a failed request returns null instead of hanging.
		Api.getCamerasForUser(answer);
		idleUntil(() -> answer.done);
		return answer.list;
	}

	/** "camera: guest enabled, ...; ..." for the owner's cameras as the server reports them. */
	private static String guestsOnServer() {
		JSONArray cameras = serverCameras();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < cameras.length(); i++) {
			JSONObject camera = cameras.optJSONObject(i);
			// optJSONArray gives null when the key is absent, so each camera in the answer must
			// carry a guests array for the inner loop to run.
			JSONArray guests = camera.optJSONArray("guests");
			// Cameras are joined by "; " and each name ends with a colon, so a camera without
			// guests appears as "Lounge:".
			text.append(i > 0 ? "; " : "").append(camera.optString("name")).append(":");
			for (int j = 0; j < guests.length(); j++) {
				// Each guest adds a space, email, space and enabled flag, with a comma before
				// every guest after the first, for example "Nursery: a@x true, b@x false".
				text.append(j > 0 ? "," : "").append(" ").append(guests.optJSONObject(j).optString("email"))
						.append(" ").append(guests.optJSONObject(j).optBoolean("enabled"));
			}
		}
		return text.toString();
	}

	/**
	 * dad shares two cameras and gran one, yet the list has two rows, one per guest. dad's row
	 * comes first, and gran's row carries the letter header "G". Clicking gran's row opens her
	 * details, with her Guest in the "guest" extra, and the header's right button opens the invite
	 * screen.
	 */
	@Test
	public void guestListShowsTheGuestsAndOpensThem() {
		int dad = server().addAccount("dad@example.com", "oak");
		server().addGuest(nursery, gran);
		server().addGuest(nursery, dad);
		server().addGuest(lounge, dad);
		Activity screen = guestList(2);

		ListView guests = list(screen, R.id.ui_user_managment_user_list_items);
		assertEquals("dad@example.com", text(guests.getChildAt(0), R.id.ui_user_camera_row_title));
		assertEquals("G", text(guests.getChildAt(1), R.id.ui_user_camera_row_header_title));
		assertEquals("gran@example.com", text(guests.getChildAt(1), R.id.ui_user_camera_row_title));
		shadowOf(guests).performItemClick(1);
		Intent details = nextStarted();
		assertEquals(UserDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(gran, ((Guest) details.getSerializableExtra("guest")).getId());

		screen.findViewById(R.id.ui_header_right_btn).performClick();
		assertEquals(InviteUserActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void guestListWithoutOwnCamerasSaysNoGuestsAndCannotAdd() {
		// Logging in as aunt makes the session an account without cameras of its own, though she
		// is a guest on the owner's nursery. The screen is expected to disable adding and to say
		// there are no guests.
		int aunt = logIn("aunt@example.com", "tea");
		server().addGuest(nursery, aunt);
		Activity screen = Robolectric.buildActivity(UserManagmentActivity.class).setup().get();
		View add = screen.findViewById(R.id.ui_header_right_btn);
		// The wait ends once the button turns disabled; the assertFalse after it fails the test if
		// that never happened in time.
		idleUntil(() -> !add.isEnabled());
		assertFalse(add.isEnabled());
		assertEquals("No Guests", text(screen.getWindow().getDecorView(), R.id.ui_message_header));
	}

	@Test
	public void inviteGivesTheGuestTheChosenCameras() {
		// guestList(0) waits for the empty list to load before its add button is tapped; start
		// then runs the invite intent as an activity.
		guestList(0).findViewById(R.id.ui_header_right_btn).performClick();
		Activity screen = start(nextStarted());
		ListView cameras = list(screen, R.id.ui_user_invite_cameras_list_items);
		assertEquals(2, cameras.getAdapter().getCount());
		cameras.getChildAt(1).findViewById(R.id.ui_edit_group_camera_row_switch).performClick();   // not the second camera

		((EditText) screen.findViewById(R.id.ui_user_invite_user_email)).setText("gran@example.com");
		screen.findViewById(R.id.ui_user_invite_btn_invite).performClick();
		// The screen finishes only after the invite is sent, so the server check below follows a
		// completed request.
		idleUntil(screen::isFinishing);

		assertTrue(screen.isFinishing());
		// Only Nursery gains gran, enabled; Lounge, whose switch was tapped, stays without guests.
		assertEquals("Nursery: gran@example.com true; Lounge:", guestsOnServer());
	}

	@Test
	public void inviteNeedsAValidEmail() {
		// A blank email must be refused without any dialog, while a malformed one brings up an
		// error dialog. Neither may reach the server.
		Activity screen = Robolectric.buildActivity(InviteUserActivity.class).setup().get();
		EditText email = (EditText) screen.findViewById(R.id.ui_user_invite_user_email);
		email.setText("   ");
		screen.findViewById(R.id.ui_user_invite_btn_invite).performClick();
		// Idles once instead of waiting for a condition, since no dialog is expected to appear.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(dialogText());

		email.setText("bad@");
		screen.findViewById(R.id.ui_user_invite_btn_invite).performClick();
		idleUntil(() -> dialogText() != null);
		// The dialog text is checked as its title and message joined by " / ".
		assertEquals("Email Required / Please supply a valid email and try again.", dialogText());
		// Checks the server's request log, so both refused attempts left no POST to the users
		// path.
		assertFalse(server().requests().stream().anyMatch(r -> r.contains(" POST /users/")));
	}

	@Test
	public void guestDetailsToggleAccessAndDeleteTheGuest() {
		// Opening gran's row shows her email, with the access switch on for Nursery, which she
		// shares, and off for Lounge. Each tap on the switch flips her enabled flag on the server.
		// Delete asks first: "No" keeps her, and "Yes" removes her from the server and from the
		// locally cached camera guests.
		server().addGuest(nursery, gran);
		shadowOf(list(guestList(1), R.id.ui_user_managment_user_list_items)).performItemClick(0);
		Activity screen = start(nextStarted());
		assertEquals("gran@example.com", text(screen.getWindow().getDecorView(), R.id.ui_user_detail_user_email));
		ListView cameras = list(screen, R.id.ui_user_detail_cameras_list_items);
		ToggleButton nurseryAccess = (ToggleButton) cameras.getChildAt(0).findViewById(R.id.ui_edit_group_camera_row_switch);
		assertTrue(nurseryAccess.isChecked());
		assertFalse(((ToggleButton) cameras.getChildAt(1).findViewById(R.id.ui_edit_group_camera_row_switch)).isChecked());

		nurseryAccess.performClick();
		// Polls the server by calling guestsOnServer on each check, since the toggle's request
		// completes asynchronously.
		idleUntil(() -> guestsOnServer().equals("Nursery: gran@example.com false; Lounge:"));
		assertEquals("Nursery: gran@example.com false; Lounge:", guestsOnServer());
		nurseryAccess.performClick();
		idleUntil(() -> guestsOnServer().equals("Nursery: gran@example.com true; Lounge:"));
		assertEquals("Nursery: gran@example.com true; Lounge:", guestsOnServer());

		screen.findViewById(R.id.ui_user_detail_btn_delete).performClick();
		idleUntil(() -> dialogText() != null);
		// The confirmation has an empty title, so the joined text starts with the separator.
		assertEquals(" / Delete?", dialogText());
		click(R.id.ui_notif_btn_2);   // No
		// Read right after the "No" click with no wait, so the share is expected to be untouched.
		assertEquals("Nursery: gran@example.com true; Lounge:", guestsOnServer());

		screen.findViewById(R.id.ui_user_detail_btn_delete).performClick();
		idleUntil(() -> dialogText() != null);
		click(R.id.ui_notif_btn_1);   // Yes
		idleUntil(screen::isFinishing);
		assertEquals("Nursery:; Lounge:", guestsOnServer());
		// After the delete, the app's stored camera guests are expected to be cleared too, not
		// only the server's share.
		assertTrue(AppPreferences.getCamerasGuests().isEmpty());
	}

	@Test
	public void usersWatchingListsTheViewersAndOpensThem() throws Exception {
		// Switching the client id to gran and back lets one test act as both phones. Gran's
		// connect request marks her as watching the nursery, and the owner's screen must then list
		// her, with a camera count of 1, and open her details.
		server().addGuest(nursery, gran);
		AppPreferences.setClientId(gran);   // gran's phone opens the nursery camera
		Answer watching = new Answer();
		Api.userConnectedToCamera(nursery, watching);
		idleUntil(() -> watching.done);
		AppPreferences.setClientId(owner);
		// The extra passed below is read from AppPreferences, so the owner's cameras must be
		// stored first.
		AppPreferences.setCameras(serverCameras());   // as the camera list has loaded them

		Intent open = new Intent(RuntimeEnvironment.getApplication(), UsersConnectedActivity.class).putExtra("camera", AppPreferences.getCameras().get(0));
		Activity screen = start(open);
		ListView users = (ListView) screen.findViewById(R.id.ui_user_managment_user_list_items);
		// Waits until the single row is gran's Guest, then populates the rows so their views can
		// be read.
		idleUntil(() -> users.getAdapter().getCount() == 1 && ((Guest) users.getAdapter().getItem(0)).getId() == gran);
		shadowOf(users).populateItems();
		assertEquals("Users Watching", text(screen.getWindow().getDecorView(), R.id.modal_header_text));
		assertEquals("gran@example.com", text(users.getChildAt(0), R.id.ui_user_camera_row_title));
		assertEquals("1", text(users.getChildAt(0), R.id.ui_user_camera_row_camera_count_text));
		shadowOf(users).performItemClick(0);
		Intent details = nextStarted();
		assertEquals(UserDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(gran, ((Guest) details.getSerializableExtra("guest")).getId());
	}
}
