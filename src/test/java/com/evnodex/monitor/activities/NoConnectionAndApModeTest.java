/*
 * Checks where the app goes when the cloud API cannot be reached. With the stub server failing
 * both of its addresses, the splash screen leads either to the no-connection screen or, when the
 * camera stub reports a camera found nearby, straight to that camera's live view in access-point
 * mode. Each test drives screens by taking the intent the app last started and launching it
 * itself. Calling server().reset() brings the API back, so each test can then show how the screen
 * behaves once requests succeed again.
 */
package com.evnodex.monitor.activities;

import static com.evnodex.monitor.AppTests.dialogText;
import static com.evnodex.monitor.AppTests.idleUntil;
import static com.evnodex.monitor.AppTests.logIn;
import static com.evnodex.monitor.AppTests.nextStarted;
import static com.evnodex.monitor.AppTests.server;
import static com.evnodex.monitor.AppTests.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evnodex.monitor.R;
import com.slidingmenu.lib.SlidingMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import stubs.device.ShadowCameraConnect;

/** No connection (J51) and access-point mode (J52). */
@RunWith(RobolectricTestRunner.class)
public class NoConnectionAndApModeTest {


    private static void apiDown() {
        int port = server().port();
        server().failHost("127.0.0.1:" + port);
        server().failHost("localhost:" + port);
    }

    /** Plays the splash screen through and returns the screen it opens. */
    private static Intent afterSplash() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Advances the main looper's clock by three seconds so that work the splash screen posts
        // with a delay runs before next() looks for the screen it started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return next();
    }

    /** Waits for the next screen the app starts. */
    private static Intent next() {
        // The one-element array lets the lambda keep the intent it finds.
        Intent[] next = new Intent[1];
        // next[0] is checked first, so once an intent has been taken idleUntil stops without
        // calling nextStarted() again.
        idleUntil(() -> next[0] != null || (next[0] = nextStarted()) != null);
        // Fails here if idleUntil returned before any screen was started.
        assertNotNull(next[0]);
        return next[0];
    }

    @Test
    public void splashWithoutApiShowsNoConnectionAndRefreshGoesOnToSignUp() {
        apiDown();
        Intent next = afterSplash();
        assertEquals(NoConnectionActivity.class.getName(), next.getComponent().getClassName());
        NoConnectionActivity screen = start(next);
        assertEquals("No Connection", ((TextView) screen.findViewById(R.id.ui_message_header)).getText().toString());

        // With the API answering again, the refresh button is expected to move on to the sign-up
        // screen.
        server().reset();
        screen.findViewById(R.id.ui_message_btn_refresh).performClick();
        assertEquals(SignUpActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void backWhenNotFromSplashStaysUntilTheApiAnswers() {
        // Logging in first lets the media library open, and it is then the screen that meets the
        // unreachable API.
        logIn("mum@example.com", "secret");
        apiDown();
        Robolectric.buildActivity(MediaLibraryActivity.class).setup();
        Intent next = next();
        assertEquals(NoConnectionActivity.class.getName(), next.getComponent().getClassName());
        // The screen was reached from the media library rather than the splash screen, so the
        // intent must not carry from_splash.
        assertFalse(next.hasExtra("from_splash"));
        NoConnectionActivity screen = start(next);

        // Clearing the log means only errors written after this back press can satisfy the wait
        // below.
        ShadowLog.clear();
        screen.onBackPressed();
        // An error under the "Api/ping.html" tag shows that back made the screen ping the API, and
        // that the ping failed.
        idleUntil(() -> ShadowLog.getLogsForTag("Api/ping.html").stream().anyMatch(l -> l.type == Log.ERROR));
        // While the API is still down, back leaves the screen open.
        assertFalse(screen.isFinishing());

        server().reset();
        screen.onBackPressed();
        assertTrue(idleUntil(screen::isFinishing));
    }

    @Test
    public void apCameraWithoutApiOpensItsCameraViewAndItsPasswordChanges() {
        String cameraId = ShadowCameraConnect.CAMERA_IDS.get(0);
        // Makes the camera stub report this camera as found nearby, which is what sends the splash
        // screen to the camera view while the API is down.
        ShadowCameraConnect.setDiscoveredCamera(cameraId);
        apiDown();
        Intent next = afterSplash();
        assertEquals(CameraViewActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.hasExtra("ap_mode"));

        CameraViewActivity view = start(next);
        // Frames sent by the stub show that the view has opened a live stream to the camera.
        assertTrue(idleUntil(() -> ShadowCameraConnect.getVideoFramesSent(cameraId) > 0));
        assertEquals("Access Point", ((TextView) view.findViewById(R.id.header_text)).getText().toString());
        // In access-point mode the sliding menu is on the right only, and the notification and
        // update settings are hidden.
        assertEquals(SlidingMenu.RIGHT, view.getSlidingMenu().getMode());
        assertEquals(View.GONE, view.findViewById(R.id.ui_camera_setting_notification_holder).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.ui_camera_setting_update_holder).getVisibility());

        // The secondary menu is opened first because the password-change entry sits inside it.
        view.showSecondaryMenu();
        view.findViewById(R.id.ui_camera_setting_change_ap_mode_password_holder).performClick();
        Activity change = start(next());
        ((EditText) change.findViewById(R.id.ui_change_password_new_password)).setText("newsecret1");
        change.findViewById(R.id.ui_change_password_button).performClick();
        // The new password has to reach the camera stub itself, not just the form.
        assertTrue(idleUntil(() -> "newsecret1".equals(ShadowCameraConnect.getApPassword(cameraId))));
        // The result of this wait is not checked; the assertion below does that and prints the
        // dialog's actual text if it fails.
        idleUntil(() -> dialogText() != null && dialogText().startsWith("Camera Password Changed"));
        assertTrue(dialogText(), dialogText().startsWith("Camera Password Changed"));
    }
}
