/*
 * Drives the camera-list screens with a logged-in account whose cameras live on the stub server
 * and stream from the camera stub. The tests cover the group view, editing and deleting list
 * entries, renaming a camera, and creating or editing a group. Screens are chained by hand: open()
 * launches the intent the app last started and pauses the screen below, and back() passes the
 * finished screen's result down and resumes the screen below. Groups are stored through
 * AppPreferences. Camera deletions and renames are checked against the requests the stub server
 * received.
 */
package com.evnodex.monitor.fragments;

import static com.evnodex.monitor.AppTests.dialogText;
import static com.evnodex.monitor.AppTests.idleUntil;
import static com.evnodex.monitor.AppTests.nextStarted;
import static com.evnodex.monitor.AppTests.server;
import static com.evnodex.monitor.fragments.CameraViewFragmentTest.logInWithCameras;
import static com.evnodex.monitor.fragments.CameraViewFragmentTest.rows;
import static com.evnodex.monitor.AppTests.storeCameras;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evnodex.monitor.AppPreferences;
import com.evnodex.monitor.R;
import com.evnodex.monitor.activities.CameraViewActivity;
import com.evnodex.monitor.activities.CamerasGroupViewActivity;
import com.evnodex.monitor.activities.CamerasGroupViewFSActivity;
import com.evnodex.monitor.activities.CamerasListActivity;
import com.evnodex.monitor.activities.EditCameraActivity;
import com.evnodex.monitor.activities.EditCamerasListActivity;
import com.evnodex.monitor.activities.EditGroupActivity;
import com.evnodex.monitor.api.covia.jni.CameraConnect.CVBM_LIVE_TYPE;
import com.evnodex.monitor.model.Camera;
import com.evnodex.monitor.model.CameraContainer;
import com.evnodex.monitor.model.CamerasGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.device.ShadowCameraConnect;

/** Camera groups, the group view, and editing the camera list (J19-J22). */
@RunWith(RobolectricTestRunner.class)
public class CameraGroupsTest {

	/**
	 * The live-type ordinal that cameras are expected to report once the group screen has closed.
	 */
	private static final int NUM = CVBM_LIVE_TYPE.NUM.ordinal();

	private static CamerasGroup group(String name, List<Camera> cameras) {
		// The group is saved in the preferences and also returned, so a test can put it in an
		// intent.
		CamerasGroup group = new CamerasGroup(name);
		cameras.forEach(group::addCamera);
		AppPreferences.addCamerasGroup(group);
		return group;
	}

	/** Starts the screen the app asked for last, as Android would; the screen below pauses. */
	private static <T extends Activity> ActivityController<T> open(Class<T> expected, ActivityController<?> below) {
		// nextStarted() gives the intent the app asked to start; passing that same intent to the
		// new screen carries over its extras.
		Intent intent = nextStarted();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		below.pause();
		return Robolectric.buildActivity(expected, intent).setup();
	}

	/** The screen above has finished: its result goes to the screen below, which resumes. */
	private static void back(ActivityController<?> above, ActivityController<?> below) {
		assertTrue(above.get().isFinishing());
		// The result is delivered before resume, as Android does, so the lower screen can act on
		// it in onActivityResult.
		shadowOf(below.get()).receiveResult(above.get().getIntent(), shadowOf(above.get()).getResultCode(), shadowOf(above.get()).getResultIntent());
		below.resume();
	}

	private static void save(Activity screen, int field, String text, int button) {
		((EditText) screen.findViewById(field)).setText(text);
		screen.findViewById(button).performClick();
	}

	@Test
	public void groupViewShowsFourCamerasLiveAndADoubleTapPicksOne() {
		// The returned array holds the camera ids in the order the names were given.
		String[] cams = logInWithCameras("Cot", "Hall", "Kitchen", "Porch");
		group("Upstairs", AppPreferences.getCameras());
		ActivityController<CamerasListActivity> list = Robolectric.buildActivity(CamerasListActivity.class).setup();
		ListView rows = (ListView) list.get().findViewById(R.id.ui_my_camera_contents_list_items);
		// The group row shows the group's camera count ahead of its name.
		assertTrue(rows(rows).startsWith("Groups|4|Upstairs|\n"));
		shadowOf(rows).performItemClick(0);

		ActivityController<CamerasGroupViewActivity> group = open(CamerasGroupViewActivity.class, list);
		assertEquals("Upstairs", ((TextView) group.get().findViewById(R.id.modal_header_text)).getText().toString());
		assertEquals("Double tap to select", ShadowToast.getTextOfLatestToast());
		int[] tiles = {R.id.videoView1, R.id.videoView2, R.id.videoView3, R.id.videoView4};
		for (int i = 0; i < 4; i++) {
			String cam = cams[i];
			// More than two frames per camera shows each tile is streaming. Each tile holds one
			// video view and asks for video only.
			assertTrue(idleUntil(() -> ShadowCameraConnect.getVideoFramesSent(cam) > 2));
			assertEquals(1, ((ViewGroup) group.get().findViewById(tiles[i])).getChildCount());
			assertEquals(CVBM_LIVE_TYPE.VIDEO_ONLY.ordinal(), ShadowCameraConnect.getLiveType(cam));
		}

		group.get().findViewById(R.id.ui_btn_maximize).performClick();
		// The full-screen view is only checked through its intent; it is never started.
		Intent fullScreen = nextStarted();
		assertEquals(CamerasGroupViewFSActivity.class.getName(), fullScreen.getComponent().getClassName());
		assertEquals("Upstairs", ((CamerasGroup) fullScreen.getSerializableExtra("group")).getName());

		View hall = group.get().findViewById(R.id.videoView2);
		long t = SystemClock.uptimeMillis();
		// Four touch events 60 ms apart, DOWN, UP, DOWN, UP at (20, 20) inside the Hall tile, make
		// up a double tap on that tile.
		for (int i = 0; i < 4; i++) {
			hall.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 60, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 20, 20, 0));
		}
		assertEquals(1, shadowOf(group.get()).getResultCode());
		back(group, list);
		// Picking a camera closes the list as well, handing Hall, the second id, on to the screen
		// below.
		assertTrue(list.get().isFinishing());
		assertEquals(cams[1], ((Camera) shadowOf(list.get()).getResultIntent().getSerializableExtra("camera")).getId());
		// The cameras not picked stop their group streams.
		assertTrue(idleUntil(() -> ShadowCameraConnect.getLiveType(cams[0]) == NUM && ShadowCameraConnect.getLiveType(cams[3]) == NUM));
	}

	@Test
	public void groupTilesKeepTheVideosWidescreenShape() {
		String[] cams = logInWithCameras("Cot", "Hall");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CamerasGroupViewActivity.class).putExtra("group", group("Upstairs", AppPreferences.getCameras()));
		Activity screen = Robolectric.buildActivity(CamerasGroupViewActivity.class, intent).setup().get();
		assertTrue(idleUntil(() -> ShadowCameraConnect.getVideoFramesSent(cams[0]) > 2));
		ViewGroup.LayoutParams tile = ((ViewGroup) screen.findViewById(R.id.videoView1)).getChildAt(0).getLayoutParams();
		// Width over height must be 16:9 within 0.02; a 320x180 tile, for example, gives 1.778.
		assertEquals(16f / 9, (float) tile.width / tile.height, 0.02f);
	}

	@Test
	public void editListDeletesGroupsHereAndCamerasOnTheServer() {
		String[] cams = logInWithCameras("Cot", "Hall");
		group("Upstairs", AppPreferences.getCameras());
		ActivityController<CamerasListActivity> list = Robolectric.buildActivity(CamerasListActivity.class).setup();
		// With two cameras the group button is enabled; it is checked again below when only one
		// camera is left.
		assertTrue(list.get().findViewById(R.id.ui_my_camera_footer_btn_group).isEnabled());
		list.get().findViewById(R.id.ui_header_right_btn).performClick();
		ActivityController<EditCamerasListActivity> edit = open(EditCamerasListActivity.class, list);
		Activity screen = edit.get();
		ListView rows = (ListView) screen.findViewById(R.id.ui_my_camera_contents_list_items);
		assertEquals("Groups|2|Upstairs|\nMy Cameras|Cot|\nHall|\n", rows(rows));

		// "No" leaves everything as it was
		rows.getChildAt(0).findViewById(R.id.ui_camera_row_toggle).performClick();
		rows.getChildAt(2).findViewById(R.id.ui_camera_row_toggle).performClick();
		screen.findViewById(R.id.ui_edit_cameras_footer_btn_delete).performClick();
		assertEquals(" / Are you sure you want to remove the selected camera(s) and group(s) from your account?", dialogText());
		// Button 2 is "No": the group must still be there.
		ShadowDialog.getLatestDialog().findViewById(R.id.ui_notif_btn_2).performClick();
		assertEquals(1, AppPreferences.getCamerasGroups().size());

		screen.findViewById(R.id.ui_edit_cameras_footer_btn_delete).performClick();
		// Button 1 confirms. The group is removed only from the local preferences, while Hall is
		// deleted with a request to the server.
		ShadowDialog.getLatestDialog().findViewById(R.id.ui_notif_btn_1).performClick();
		assertTrue(idleUntil(() -> rows(rows).equals("Groups|No groups|\nMy Cameras|Cot|\n")));
		assertTrue(server().requests().stream().anyMatch(r -> r.endsWith("DELETE /users/1/cameras/" + cams[1])));
		assertTrue(AppPreferences.getCamerasGroups().isEmpty());

		// back on the list, one camera is too few for a group
		edit.pause();
		list.resume();
		ListView listRows = (ListView) list.get().findViewById(R.id.ui_my_camera_contents_list_items);
		assertTrue(idleUntil(() -> rows(listRows).equals("Groups|No groups|\nMy Cameras|Cot|\n")));
		assertFalse(list.get().findViewById(R.id.ui_my_camera_footer_btn_group).isEnabled());
	}

	/** Each shown row tells whether its own entry is selected, and groups and own cameras show their options icon. */
	private static void assertRowsShowTheirEntries(ListView rows, int selected) {
		for (int i = 0; i < rows.getChildCount(); i++) {
			// Children are only the visible rows, so the first visible position converts a child
			// index into an adapter position.
			int position = rows.getFirstVisiblePosition() + i;
			CameraContainer entry = (CameraContainer) rows.getAdapter().getItem(position);
			View row = rows.getChildAt(i);
			// The failure message is the row's text, so a mismatch shows which entry was wrong.
			assertEquals(entry.getRowText(), position == selected, ((Checkable) row.findViewById(R.id.ui_camera_row_toggle)).isChecked());
			// Only groups and the account's own cameras are checked for a visible options icon;
			// the guests' cameras are skipped.
			if (entry.getType() == CameraContainer.Type.GROUP || entry.getCamera().isMine()) {
				assertEquals(entry.getRowText(), View.VISIBLE, row.findViewById(R.id.ui_camera_row_options).getVisibility());
			}
		}
	}

	@Test
	public void editListRowsScrolledAwayAndBackShowTheirOwnSelectionAndOptions() {
		logInWithCameras("Cot", "Hall", "Kitchen", "Porch", "Shed", "Attic");
		group("Upstairs", AppPreferences.getCameras().subList(0, 2));
		group("Downstairs", AppPreferences.getCameras().subList(2, 4));
		group("Outside", AppPreferences.getCameras().subList(4, 6));
		// Two cameras from another account are shared with this client, adding guest rows and
		// making the list longer than the screen.
		int gran = server().addAccount("gran@example.com", "tea");
		server().addGuest(server().addCamera(gran, "Granny's"), AppPreferences.getClientId());
		server().addGuest(server().addCamera(gran, "Grandad's"), AppPreferences.getClientId());
		// Loads the cameras again from the server so the shared ones appear.
		storeCameras();
		ListView rows = (ListView) Robolectric.buildActivity(EditCamerasListActivity.class).setup().get().findViewById(R.id.ui_my_camera_contents_list_items);
		// Waits until the list has laid out more than two rows before selecting.
		assertTrue(idleUntil(() -> rows.getChildCount() > 2));
		rows.getChildAt(1).findViewById(R.id.ui_camera_row_toggle).performClick();

		// scrolled a little at a time to the end and back, the views of rows that leave come back for others
		for (int i = 0; i < 50 && rows.getLastVisiblePosition() < rows.getCount() - 1; i++) {
			rows.scrollListBy(rows.getHeight() / 10);
		}
		assertRowsShowTheirEntries(rows, 1);
		for (int i = 0; i < 50 && rows.getFirstVisiblePosition() > 0; i++) {
			rows.scrollListBy(-rows.getHeight() / 10);
		}
		assertRowsShowTheirEntries(rows, 1);
	}

	@Test
	public void renameCameraNeedsAName() {
		String[] cams = logInWithCameras("Cot", "Hall");
		ActivityController<EditCamerasListActivity> edit = Robolectric.buildActivity(EditCamerasListActivity.class).setup();
		ListView rows = (ListView) edit.get().findViewById(R.id.ui_my_camera_contents_list_items);
		assertTrue(idleUntil(() -> rows(rows).equals("Groups|No groups|\nMy Cameras|Cot|\nHall|\n")));
		// Row 2 is Hall, since the header shares row 1 with Cot.
		shadowOf(rows).performItemClick(2);
		ActivityController<EditCameraActivity> rename = open(EditCameraActivity.class, edit);
		Activity screen = rename.get();
		assertEquals("Hall", ((EditText) screen.findViewById(R.id.ui_edit_camera_top_group_name)).getText().toString());

		save(screen, R.id.ui_edit_camera_top_group_name, "", R.id.ui_edit_camera_footer_btn_save);
		// An empty name is refused with a dialog and the screen stays open.
		assertEquals("Camera Name Required / Please supply a valid camera name and try again.", dialogText());
		save(screen, R.id.ui_edit_camera_top_group_name, "Landing", R.id.ui_edit_camera_footer_btn_save);
		assertTrue(idleUntil(screen::isFinishing));
		// The rename is sent to the server for that camera.
		assertTrue(server().requests().stream().anyMatch(r -> r.endsWith("PUT /cameras/" + cams[1])));
		assertEquals("Landing", AppPreferences.getCameraById(cams[1]).getName());
		back(rename, edit);
		assertTrue(idleUntil(() -> rows(rows).equals("Groups|No groups|\nMy Cameras|Cot|\nLanding|\n")));
		// Loading the cameras again from the server shows the new name is kept there, not only
		// locally.
		storeCameras();
		assertEquals("Landing", AppPreferences.getCameraById(cams[1]).getName());
	}

	@Test
	public void createGroupNeedsANameAndTwoToFourCameras() {
		// Five cameras allow the limit of four cameras per group to be tested.
		logInWithCameras("Cot", "Hall", "Kitchen", "Porch", "Shed");
		ActivityController<CamerasListActivity> list = Robolectric.buildActivity(CamerasListActivity.class).setup();
		list.get().findViewById(R.id.ui_my_camera_footer_btn_group).performClick();
		ActivityController<EditGroupActivity> edit = open(EditGroupActivity.class, list);
		Activity screen = edit.get();
		assertEquals("Create Group", ((TextView) screen.findViewById(R.id.modal_header_text)).getText().toString());
		ListView toggles = (ListView) screen.findViewById(R.id.ui_edit_group_contents_list_items);
		// Lays out the rows so getChildAt can reach each toggle.
		shadowOf(toggles).populateItems();

		save(screen, R.id.ui_edit_group_top_group_name, "", R.id.ui_edit_group_footer_btn_save);
		assertEquals("Group Name Required / Please supply a valid group name and try again.", dialogText());
		// One camera selected is too few for a group.
		toggles.getChildAt(0).findViewById(R.id.ui_edit_group_camera_row_switch).performClick();
		save(screen, R.id.ui_edit_group_top_group_name, "Upstairs", R.id.ui_edit_group_footer_btn_save);
		assertEquals("Not Enough Cameras / Please select between 2 and 4 cameras to create a group and try again.", dialogText());
		// Toggles the cameras at positions 1 to 4. The fifth selection is refused with a toast and
		// stays unchecked, so positions 0 to 3 remain selected.
		for (int i = 1; i < 5; i++) {
			toggles.getChildAt(i).findViewById(R.id.ui_edit_group_camera_row_switch).performClick();
		}
		assertEquals("Maximum 4", ShadowToast.getTextOfLatestToast());
		assertFalse(((android.widget.Checkable) toggles.getChildAt(4).findViewById(R.id.ui_edit_group_camera_row_switch)).isChecked());
		// The name "Upstairs" is still in the field from the last save attempt.
		screen.findViewById(R.id.ui_edit_group_footer_btn_save).performClick();

		back(edit, list);
		ListView rows = (ListView) list.get().findViewById(R.id.ui_my_camera_contents_list_items);
		assertTrue(idleUntil(() -> rows(rows).startsWith("Groups|4|Upstairs|\nMy Cameras|Cot|\n")));
		assertEquals(4, AppPreferences.getCamerasGroups().get(0).getCameras().size());
	}

	@Test
	@Config(qualifiers = "sw600dp-land")
	public void editGroupInLandscapeChangesThatGroup() {
		logInWithCameras("Cot", "Hall", "Kitchen");
		group("Upstairs", AppPreferences.getCameras().subList(0, 2));
		CameraViewActivity screen = Robolectric.buildActivity(CameraViewActivity.class).setup().get();
		screen.findViewById(R.id.id_menu_camera_holder).performClick();
		assertTrue(idleUntil(() -> screen.getFragment(R.id.land_pane_left) instanceof CamerasListFragment));
		screen.getFragment(R.id.land_pane_left).getView().findViewById(R.id.ui_header_right_btn).performClick();
		assertTrue(idleUntil(() -> screen.getFragment(R.id.land_pane_left) instanceof EditCamerasListFragment));
		ListView rows = (ListView) screen.getFragment(R.id.land_pane_left).getView().findViewById(R.id.ui_my_camera_contents_list_items);
		shadowOf(rows).performItemClick(0);
		assertTrue(idleUntil(() -> screen.getFragment(R.id.land_pane_left) instanceof EditGroupFragment));

		View edit = screen.getFragment(R.id.land_pane_left).getView();
		assertEquals("Edit Group", ((TextView) edit.findViewById(R.id.header_text)).getText().toString());
		EditText name = (EditText) edit.findViewById(R.id.ui_edit_group_top_group_name);
		assertEquals("Upstairs", name.getText().toString());
		name.setText("First floor");
		edit.findViewById(R.id.ui_edit_group_footer_btn_save).performClick();
		// Saving renames the existing group in place: there is still one group, and it still has
		// its two cameras.
		assertEquals(1, AppPreferences.getCamerasGroups().size());
		assertEquals("First floor", AppPreferences.getCamerasGroups().get(0).getName());
		assertEquals(2, AppPreferences.getCamerasGroups().get(0).getCameras().size());
	}
}
