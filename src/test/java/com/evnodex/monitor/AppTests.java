package com.evnodex.monitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.evnodex.monitor.api.ACJsonHttpResponseHandler;
import com.evnodex.monitor.api.Api;
import com.evnodex.monitor.util.LoggingAndAnalytics;

import java.util.function.BooleanSupplier;

import stubs.cloud.CloudServer;

/** What the tests share: the server, waiting for the app, and following the screens it opens. */
public final class AppTests {

    private AppTests() {
    }

    public static CloudServer server() {
        return TestACApplication.server();
    }

    /**
     * Runs the main looper, letting real time pass for network answers and the app's own threads,
     * until done holds or 30 s have passed; returns whether it held (done is not asked again after).
     */
    public static boolean idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return false;
    }

    /** Leaves the preferences as a login leaves them, for an account made on the server. */
    public static int logIn(String email, String password) {
        int id = server().addAccount(email, password);
        // the app's first screen starts analytics before any login stores the client id
        LoggingAndAnalytics.serviceStart(RuntimeEnvironment.getApplication());
        AppPreferences.setClientId(id);
        AppPreferences.setLoggedEmail(email);
        return id;
    }

    /** Fetches the account's cameras through the app's own call and stores them, as a login does. */
    public static void storeCameras() {
        boolean[] done = {false};
        Api.getCamerasForUser(new ACJsonHttpResponseHandler() {
            @Override
            public void onCompleteSuccess() {
                try {
                    AppPreferences.setCameras(getResponseArray());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                done[0] = true;
            }

            @Override
            public void onRecoverableFailure(Throwable error) {
            }

            @Override
            public void onUnrecoverableFailure(Throwable error) {
            }
        });
        if (!idleUntil(() -> done[0])) {
            throw new AssertionError("the cameras did not come");
        }
    }

    /** The intent of the activity the app started last, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts an activity the app asked for, as Android would, with its intent. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Title and details of the dialog shown last ("title / details"), or null when none shows. */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        return text(dialog, R.id.textViewTitle) + " / " + text(dialog, R.id.textViewDetails);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view == null ? null : view.getText().toString();
    }
}
