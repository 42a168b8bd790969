/*
 * Checks the account screens end to end against the in-process cloud server: the splash route, the
 * sign-up hub, login, registration, password recovery, the confirmation screen, changing the
 * password and logging out. Each test builds a screen with Robolectric, types into its fields and
 * taps buttons, then either waits for the next started activity through nextIntent or for a new
 * dialog through tapForDialog, comparing dialog text with what msg builds from the app's strings.
 * Accounts, stored passwords and the request log are set up and read through server(), and
 * AppPreferences shows what the app kept.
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evnodex.monitor.AppPreferences;
import com.evnodex.monitor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Start routing and the account: splash, sign-up hub, login, register, forgot password, confirmation, change password, log out (J2-J10). */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /** "title / details" of a dialog with these texts. */
    private static String msg(int title, int details) {
        // Expected texts come from the app's own resources, so the checks follow the string values
        // instead of copying them.
        Context app = RuntimeEnvironment.getApplication();
        return app.getString(title) + " / " + app.getString(details);
    }

    /** Waits for the next screen the app starts and returns its class name. */
    private static String next() {
        // Null when no screen started within idleUntil's wait, so the caller's comparison fails
        // with a plain mismatch.
        Intent next = nextIntent();
        return next == null ? null : next.getComponent().getClassName();
    }

    private static Intent nextIntent() {
        // peekNextStartedActivity leaves the intent queued, so the wait consumes nothing;
        // nextStarted then takes it.
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return nextStarted();
    }

    private static String splashRoute() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Three seconds of main-looper time run after setup so any delayed work of the splash
        // screen has fired before the route is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return next();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Taps a button and waits until a dialog other than the loading one shows; returns its text. */
    private static String tapForDialog(Activity screen, int id) {
        // The dialog shown before the tap is kept so the wait can tell a new dialog from it.
        Dialog before = ShadowDialog.getLatestDialog();
        screen.findViewById(id).performClick();
        // Text beginning with null comes from a dialog without a title, such as the loading one,
        // so the wait skips it until the answer dialog shows.
        idleUntil(() -> ShadowDialog.getLatestDialog() != before && dialogText() != null && !dialogText().startsWith("null"));
        return dialogText();
    }

    @Test
    public void splashOpensSignUpCamerasOrNoConnection() {
        // With no login stored the splash leads to the sign-up hub.
        assertEquals(SignUpActivity.class.getName(), splashRoute());

        // Once logIn has stored a client id, the same splash goes to the camera view.
        logIn("mum@example.com", "secret");
        assertEquals(CameraViewActivity.class.getName(), splashRoute());

        // Both stored server addresses are made to fail, leaving the app no server to reach; the
        // splash then opens the no-connection screen with from_splash set.
        server().failHost("127.0.0.1:" + server().port());
        server().failHost("localhost:" + server().port());
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent noConnection = nextIntent();
        assertEquals(NoConnectionActivity.class.getName(), noConnection.getComponent().getClassName());
        assertTrue(noConnection.getBooleanExtra("from_splash", false));
    }

    @Test
    public void signUpHubOpensEmailLoginAndRegister() {
        SignUpActivity hub = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        hub.findViewById(R.id.ui_login_btn_login_angelcare).performClick();
        // start runs the intent as a real screen so its fields can be checked for being shown.
        Activity login = start(nextIntent());
        assertEquals(LoginActivity.class, login.getClass());
        assertTrue(login.findViewById(R.id.ui_login_angelcare_etxt_password).isShown());
        hub.findViewById(R.id.ui_login_btn_sing_up).performClick();
        Activity register = start(nextIntent());
        assertEquals(RegisterActivity.class, register.getClass());
        assertTrue(register.findViewById(R.id.ui_register_angelcare_etxt_email).isShown());
    }

    @Test
    public void facebookSignInShowsCouldNotSignIn() {
        SignUpActivity hub = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        // This sign-in button cannot complete in the test, so it must end in the error dialog and
        // leave the app logged out.
        assertEquals(msg(R.string.error, R.string.could_not_sign_in_to_facebook__please_check_your_facebook_settings_and_try_again_),
                tapForDialog(hub, R.id.ui_login_btn_login_facebook));
        assertFalse(AppPreferences.isLoggedIn());
    }

    @Test
    public void emailLoginStoresTheAccountFetchesCamerasAndOpensCameras() throws Exception {
        // The account and its camera exist only on the server, so the login has to fetch the
        // camera list and store it.
        int id = server().addAccount("mum@example.com", "secret");
        server().addCamera(id, "Nursery");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.ui_login_angelcare_etxt_email, "mum@example.com");
        type(login, R.id.ui_login_angelcare_etxt_password, "secret");
        login.findViewById(R.id.ui_login_angelcare_btn_login).performClick();

        assertEquals(CameraViewActivity.class.getName(), next());
        assertEquals(id, AppPreferences.getClientId());
        assertEquals("mum@example.com", AppPreferences.getLoggedEmail());
        assertEquals("Nursery", AppPreferences.getCameras().get(0).getName());
        // The request log holds text ending in method and path, so this matches the cameras call
        // for this user id.
        assertTrue(server().requests().stream().anyMatch(r -> r.endsWith(" GET /users/" + id + "/cameras")));
    }

    @Test
    public void loginMistakesShowTheAppsMessages() {
        server().addAccount("mum@example.com", "secret");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Four cases the app refuses before sending anything: empty email, an address with an
        // underscore, empty password, and a three-character password.
        String[][] mistakes = {{"", "secret"}, {"a_b@x.com", "secret"}, {"mum@example.com", ""}, {"mum@example.com", "abc"}};
        for (String[] mistake : mistakes) {
            type(login, R.id.ui_login_angelcare_etxt_email, mistake[0]);
            type(login, R.id.ui_login_angelcare_etxt_password, mistake[1]);
            // The pair is the assertion message, so a failure names the case that broke.
            assertEquals(mistake[0] + "/" + mistake[1], msg(R.string.email_and_password_required, R.string.please_supply_a_valid_email_and_password_and_try_again_), tapForDialog(login, R.id.ui_login_angelcare_btn_login));
        }
        // None of these mistakes may reach the server as a POST to /users/.
        assertFalse(server().requests().stream().anyMatch(r -> r.endsWith(" POST /users/")));

        type(login, R.id.ui_login_angelcare_etxt_email, "mum@example.com");
        // A well-formed but wrong password does go to the server and comes back as the sign-in
        // error.
        type(login, R.id.ui_login_angelcare_etxt_password, "wrong");
        assertEquals(msg(R.string.error, R.string.could_not_sign_in_to_angelcare__please_check_that_your_email_and_password_are_correct_and_try_again_),
                tapForDialog(login, R.id.ui_login_angelcare_btn_login));
        assertFalse(AppPreferences.isLoggedIn());
    }

    @Test
    public void theLoadingDotsStopWhenTheirScreenLeaves() {
        // The controller is kept so the screen can be paused while the login request is still
        // pending.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        type(login.get(), R.id.ui_login_angelcare_etxt_email, "mum@example.com");
        type(login.get(), R.id.ui_login_angelcare_etxt_password, "secret");
        login.get().findViewById(R.id.ui_login_angelcare_btn_login).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        // The animated dot inside the loading dialog; its background is the frame being shown.
        View dot = loading.findViewById(R.id.imageView1);
        // the loading dialog is drawn, then the screen leaves while the login is on its way
        shadowOf(Looper.getMainLooper()).idle();
        login.pause();
        assertFalse(loading.isShowing());
        // The frame at the pause is kept; after 600 ms it must still be the same object, proving
        // the animation set no further frame.
        Drawable shown = dot.getBackground();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertSame(shown, dot.getBackground());
    }

    @Test
    public void registerMakesTheAccountAndConfirmationGoesOnToCameras() {
        // Only the email is typed; the server gives the account a password, checked below with
        // passwordOf.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.ui_register_angelcare_etxt_email, "dad@example.com");
        register.findViewById(R.id.ui_register_angelcare_btn_register).performClick();

        Intent confirmation = nextIntent();
        assertEquals(ConfirmationMessageActivity.class.getName(), confirmation.getComponent().getClassName());
        assertTrue(server().passwordOf("dad@example.com") != null);
        // Registering also logs the app in under the new email.
        assertEquals("dad@example.com", AppPreferences.getLoggedEmail());
        assertTrue(AppPreferences.isLoggedIn());

        // J7: the sign-up message, and its button goes on through the hub to the cameras
        Activity screen = start(confirmation);
        assertEquals(screen.getString(R.string.signup_completed), ((TextView) screen.findViewById(R.id.ui_confirm_txt_msg_title)).getText().toString());
        assertEquals(screen.getString(R.string.setup_your_camera), ((TextView) screen.findViewById(R.id.ui_confirm_btn_login)).getText().toString());
        // The confirmation button leads to the hub, which sees the stored login and goes on to the
        // camera view.
        screen.findViewById(R.id.ui_confirm_btn_login).performClick();
        Intent hub = nextIntent();
        assertEquals(SignUpActivity.class.getName(), hub.getComponent().getClassName());
        start(hub);
        assertEquals(CameraViewActivity.class.getName(), next());
    }

    @Test
    public void registerMistakesShowTheAppsMessages() {
        server().addAccount("mum@example.com", "secret");
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // An address with nothing after the @ is refused before any request.
        type(register, R.id.ui_register_angelcare_etxt_email, "mum@");
        assertEquals(msg(R.string.email_required, R.string.please_supply_a_valid_email_and_try_again_), tapForDialog(register, R.id.ui_register_angelcare_btn_register));

        // An email already taken reaches the server and comes back as the account-exists error.
        type(register, R.id.ui_register_angelcare_etxt_email, "mum@example.com");
        assertEquals(msg(R.string.error, R.string.an_angelcare_account_already_exists_using_this_email__please_enter_a_different_email_address_and_try_again_),
                tapForDialog(register, R.id.ui_register_angelcare_btn_register));
        assertFalse(AppPreferences.isLoggedIn());
    }

    @Test
    public void forgotPasswordSendsANewOneOrSaysSomethingWentWrong() {
        server().addAccount("mum@example.com", "secret");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.ui_login_angelcare_btn_forget_password).performClick();
        ForgotPasswordActivity forgot = start(nextIntent());

        // An unknown email gets the generic failure dialog.
        type(forgot, R.id.ui_recover_angelcare_etxt_email, "nobody@example.com");
        assertEquals(msg(R.string.error, R.string.something_went_wrong__please_check_your_email_and_try_again_),
                tapForDialog(forgot, R.id.ui_recover_angelcare_btn_recover_account));

        type(forgot, R.id.ui_recover_angelcare_etxt_email, "mum@example.com");
        // For a known email the confirmation screen gets the password-sent text as its message
        // extra, and the server's stored password no longer matches the old one.
        forgot.findViewById(R.id.ui_recover_angelcare_btn_recover_account).performClick();
        Intent confirmation = nextIntent();
        assertEquals(ConfirmationMessageActivity.class.getName(), confirmation.getComponent().getClassName());
        assertEquals(forgot.getString(R.string.password_sent), confirmation.getStringExtra("message"));
        assertFalse("secret".equals(server().passwordOf("mum@example.com")));
    }

    /** Opens a screen with the app menu, logged in, and taps a menu row. */
    private static MediaLibraryActivity tapMenu(int row) {
        // The menu rows are tapped directly, without opening the menu first.
        MediaLibraryActivity screen = Robolectric.buildActivity(MediaLibraryActivity.class).setup().get();
        screen.findViewById(row).performClick();
        return screen;
    }

    @Test
    public void changePasswordFromTheMenu() {
        logIn("mum@example.com", "secret");
        tapMenu(R.id.id_menu_change_password_holder);
        Activity change = start(nextIntent());
        assertEquals(ChangePasswordActivity.class, change.getClass());

        type(change, R.id.ui_change_password_current_password, "secret");
        // Five characters, one short of the six the message asks for.
        type(change, R.id.ui_change_password_new_password, "short");
        assertEquals(msg(R.string.current_password_and_old_password_required, R.string.please_supply_valid_passwords_and_try_again__a_valid_password_must_be_at_least_6_characters_),
                tapForDialog(change, R.id.ui_change_password_button));

        type(change, R.id.ui_change_password_new_password, "longer-secret");
        // A valid new password is sent and the server stores it.
        assertEquals(msg(R.string.password_changed, R.string.your_password_has_been_changed_), tapForDialog(change, R.id.ui_change_password_button));
        assertEquals("longer-secret", server().passwordOf("mum@example.com"));
        // The dialog's first button ends the change-password screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.ui_notif_btn_1).performClick();
        assertTrue(change.isFinishing());
    }

    @Test
    public void logOutFromTheMenuAsksFirst() {
        int id = logIn("mum@example.com", "secret");
        MediaLibraryActivity screen = tapMenu(R.id.id_menu_logout_holder);
        idleUntil(() -> dialogText() != null);
        assertEquals(msg(R.string.log_out, R.string.are_you_sure_you_want_to_log_out_of_angelcare_), dialogText());
        // The second button declines: the client id stays and no screen starts.
        ShadowDialog.getLatestDialog().findViewById(R.id.ui_notif_btn_2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(id, AppPreferences.getClientId());
        assertNull(nextStarted());

        screen.findViewById(R.id.id_menu_logout_holder).performClick();
        idleUntil(() -> dialogText() != null);
        // The first button confirms, logging out to the hub with client id 0.
        ShadowDialog.getLatestDialog().findViewById(R.id.ui_notif_btn_1).performClick();
        assertEquals(SignUpActivity.class.getName(), next());
        assertEquals(0, AppPreferences.getClientId());
    }
}
