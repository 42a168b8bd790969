/*
 * Tests the app's sliding menu and Back handling with Robolectric against the in-process server.
 * In portrait, tapInMenu opens the menu with the header button, taps an entry and reads the
 * started screen's short name through nextScreen; in the large landscape configuration the menu is
 * a left pane, and tapInPane waits until the chosen fragment is shown there and resumed. Other
 * tests cover the latest-camera row, which opens or restarts a stream, the lullabies entry with
 * Back, and a Back press at a root screen that quits only on the second press.
 */
package com.evnodex.monitor.activities;

import static com.evnodex.monitor.AppTests.dialogText;
import static com.evnodex.monitor.AppTests.idleUntil;
import static com.evnodex.monitor.AppTests.logIn;
import static com.evnodex.monitor.AppTests.nextStarted;
import static com.evnodex.monitor.AppTests.server;
import static com.evnodex.monitor.AppTests.start;
import static com.evnodex.monitor.AppTests.storeCameras;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.evnodex.monitor.AppPreferences;
import com.evnodex.monitor.R;
import com.evnodex.monitor.fragments.ACFragment;
import com.evnodex.monitor.fragments.CamerasListFragment;
import com.evnodex.monitor.fragments.ChangePasswordFragment;
import com.evnodex.monitor.fragments.MediaLibraryFragment;
import com.evnodex.monitor.fragments.NotificationsListFragment;
import com.evnodex.monitor.fragments.UserManagementFragment;
import com.evnodex.monitor.model.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.device.ShadowCameraConnect;

/** The app menu (J11) in portrait and landscape, and Back at the root (J12). */
@RunWith(RobolectricTestRunner.class)
public class MenuAndBackTest {

    private static final String EMAIL = "mum@example.com";

    private static String nextScreen() {
        Intent[] next = new Intent[1];
        // The array keeps an intent once found so later polls take no more; the assignment in the
        // condition fetches only while none is held.
        idleUntil(() -> next[0] != null || (next[0] = nextStarted()) != null);
        assertNotNull(next[0]);
        // The short class name is relative to the package, for example
        // .activities.CameraViewActivity, so removing .activities. leaves CameraViewActivity.
        return next[0].getComponent().getShortClassName().replace(".activities.", "");
    }

    /** Opens the menu with the header button and taps one entry; returns the screen it starts. */
    private static String tapInMenu(ACMenuActivity screen, int entry) {
        screen.findViewById(R.id.ui_header_left_btn).performClick();
        // The header button must have opened the menu before the entry is tapped.
        assertTrue(screen.getSlidingMenu().isMenuShowing());
        screen.findViewById(entry).performClick();
        return nextScreen();
    }

    /** Taps a menu entry in the landscape left pane and waits until its screen shows there, loaded. */
    private static void tapInPane(CameraViewActivity screen, int entry, Class<? extends Fragment> expected) {
        screen.findViewById(entry).performClick();
        // Both the class and isResumed are waited for, since the fragment can be in the pane
        // before it is resumed.
        idleUntil(() -> expected.isInstance(screen.getFragment(R.id.land_pane_left)) && screen.getFragment(R.id.land_pane_left).isResumed());
        assertEquals(expected, screen.getFragment(R.id.land_pane_left).getClass());
    }

    @Test
    public void portraitMenuShowsTheUserAndOpensEachScreen() {
        logIn(EMAIL, "secret");
        MediaLibraryActivity media = Robolectric.buildActivity(MediaLibraryActivity.class).setup().get();
        // Idling lets the menu show the logged-in email before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(EMAIL, ((TextView) media.findViewById(R.id.id_textview_username)).getText().toString());
        assertEquals("CameraViewActivity", tapInMenu(media, R.id.id_menu_camera_holder));
        // Choosing the camera entry also closes the menu.
        assertFalse(media.getSlidingMenu().isMenuShowing());
        // The expected name is the class name exactly as it is spelled.
        assertEquals("UserManagmentActivity", tapInMenu(media, R.id.id_menu_user_holder));
        assertEquals("NotificationsListActivity", tapInMenu(media, R.id.id_menu_setting_holder));
        assertEquals("ChangePasswordActivity", tapInMenu(media, R.id.id_menu_change_password_holder));

        NotificationsListActivity notifications = Robolectric.buildActivity(NotificationsListActivity.class).setup().get();
        assertEquals("MediaLibraryActivity", tapInMenu(notifications, R.id.id_menu_media_holder));

        notifications.findViewById(R.id.ui_header_left_btn).performClick();
        notifications.findViewById(R.id.id_menu_logout_holder).performClick();
        // The log-out entry asks first; only the question's text is checked here.
        assertEquals("Log Out / Are you sure you want to log out?", dialogText());
    }

    @Test
    public void latestCameraRowOpensTheCameraViewFromAnotherScreenAndRestartsItThere() {
        int me = logIn(EMAIL, "secret");
        server().addCamera(me, "Nursery");
        String hallway = server().addCamera(me, "Hallway");
        storeCameras();
        // Of the cameras storeCameras put in the preferences, the one with Hallway's id becomes
        // the latest camera.
        for (Camera camera : AppPreferences.getCameras()) {
            if (camera.getId().equals(hallway)) AppPreferences.setLatestCamera(camera);
        }
        MediaLibraryActivity media = Robolectric.buildActivity(MediaLibraryActivity.class).setup().get();
        media.findViewById(R.id.ui_header_left_btn).performClick();
        // From another screen the latest-camera row closes the menu and starts the camera view.
        media.findViewById(R.id.id_submenu_camera_holder).performClick();
        assertFalse(media.getSlidingMenu().isMenuShowing());
        CameraViewActivity view = start(nextStarted());
        // More than three frames show Hallway is actually streaming, and the header names it.
        assertTrue(idleUntil(() -> ShadowCameraConnect.getVideoFramesSent(hallway) > 3));
        assertEquals("Hallway", ((TextView) view.findViewById(R.id.header_text)).getText().toString());

        // on the camera view, the row starts the dropped camera again in place
        ShadowCameraConnect.disconnectStream(hallway);
        // Dropping the stream makes the view show its message holder.
        assertTrue(idleUntil(() -> view.findViewById(R.id.ui_message_holder).getVisibility() == View.VISIBLE));
        // The count at the drop is kept so the restart is proven by more than three frames beyond
        // it.
        int frames = ShadowCameraConnect.getVideoFramesSent(hallway);
        view.findViewById(R.id.id_submenu_camera_holder).performClick();
        assertTrue(idleUntil(() -> ShadowCameraConnect.getVideoFramesSent(hallway) > frames + 3));
        assertFalse(view.findViewById(R.id.ui_message_holder).getVisibility() == View.VISIBLE);
        // The restart happens in place: no new screen is started.
        assertEquals(null, nextStarted());
    }

    @Test
    public void portraitLullabiesEntryOpensTheOwnedLullabiesAndBackReturns() {
        logIn(EMAIL, "secret");
        MediaLibraryActivity media = Robolectric.buildActivity(MediaLibraryActivity.class).setup().get();
        media.findViewById(R.id.ui_header_left_btn).performClick();
        media.findViewById(R.id.id_menu_lullabies_holder).performClick();
        assertFalse(media.getSlidingMenu().isMenuShowing());
        LullabiesActivity lullabies = start(nextStarted());
        // started from the media screen, it is not the root of the task
        shadowOf(lullabies).setIsTaskRoot(false);
        assertEquals("No Lullabies", ((TextView) lullabies.findViewById(R.id.ui_message_header)).getText().toString());
        lullabies.onBackPressed();
        assertTrue(lullabies.isFinishing());
        assertFalse(media.isFinishing());
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void landscapeMenuPaneOpensEachScreenBesideTheCamera() {
        logIn(EMAIL, "secret");
        CameraViewActivity screen = Robolectric.buildActivity(CameraViewActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(EMAIL, ((TextView) screen.findViewById(R.id.id_textview_username)).getText().toString());
        tapInPane(screen, R.id.id_menu_media_holder, MediaLibraryFragment.class);
        tapInPane(screen, R.id.id_menu_user_holder, UserManagementFragment.class);
        tapInPane(screen, R.id.id_menu_setting_holder, NotificationsListFragment.class);
        tapInPane(screen, R.id.id_menu_camera_holder, CamerasListFragment.class);
        screen.findViewById(R.id.id_menu_change_password_holder).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Change password is checked through ACFragment.getFragment rather than through the left
        // pane.
        assertTrue(ACFragment.getFragment(screen) instanceof ChangePasswordFragment);
    }

    @Test
    public void backAtTheRootAsksOnceThenCloses() {
        logIn(EMAIL, "secret");
        CameraViewActivity root = Robolectric.buildActivity(CameraViewActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The first Back at the root only shows the toast and keeps the screen; the second
        // finishes it.
        root.onBackPressed();
        assertEquals("Press back again to quit", ShadowToast.getTextOfLatestToast());
        assertFalse(root.isFinishing());
        root.onBackPressed();
        assertTrue(root.isFinishing());
    }

    @Test
    public void backAtTheSignUpRootAsksOnceThenCloses() {
        // The sign-up hub, the root when logged out, behaves the same way.
        SignUpActivity root = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        root.onBackPressed();
        assertEquals("Press back again to quit", ShadowToast.getTextOfLatestToast());
        assertFalse(root.isFinishing());
        root.onBackPressed();
        assertTrue(root.isFinishing());
    }
}
