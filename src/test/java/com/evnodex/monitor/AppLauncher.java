// Launcher, not a test: starts the app the way Android would, under Robolectric, and writes a PNG of each screen it reaches. Run with -Dtest=AppLauncher.
package com.evnodex.monitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evnodex.monitor.activities.CamerasListActivity;
import com.evnodex.monitor.api.AngelcareSSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Plays the host: creates the Application, starts the manifest's launcher activity and then every
 * activity the app starts (pausing, stopping or destroying the one before, handing results back),
 * runs the main looper in step with real time, and writes each screen once it has settled.
 * -Dlaunch.user=returning starts as a user who logged in before, and taps that user's camera once
 * in the camera list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.LaunchApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    private static final int STANDALONE_PORT = 8443;
    private static final String EMAIL = "returning@example.com";
    private static final String PASSWORD = "secret";
    private static final long STEP_MS = 50;
    private static final long SETTLE_MS = 5000;      // a screen is written once it has shown this long
    private static final long LOADING_MS = 30000;    // and shows no loader, or has shown this long
    private static final long QUIET_MS = 5000;       // no new activity for this long after: the app has settled
    private static final long LIMIT_MS = 90000;

    /** The returning user's camera, shown in the camera list. */
    private static String camera;

    private static boolean returning() {
        return "returning".equals(System.getProperty("launch.user"));
    }

    /** The app's Application as the tests make it; uses a server already on 8443, and seeds a returning user. */
    public static class LaunchApplication extends TestACApplication {

        @Override
        public void onCreate() {
            if (System.getProperty("cloud.port") == null && answers(STANDALONE_PORT)) {
                System.setProperty("cloud.port", String.valueOf(STANDALONE_PORT));
            }
            super.onCreate();
        }

        @Override
        protected void beforeStart(int port) {
            System.out.println("Cloud API replacement: " + (server() != null ? "in-process" : "already running")
                    + " on https://127.0.0.1:" + port);
            if (!returning()) {
                return;
            }
            try {
                // A standalone server may know the user from an earlier launch; else the account and camera are seeded.
                String api = "https://127.0.0.1:" + port + "/users/";
                String seed = "http://127.0.0.1:" + (server() != null ? server().filePort() : port + 1) + "/_seed/";
                String account = request(api, "email=" + EMAIL + "&password=" + PASSWORD);
                if (account == null) {
                    account = request(seed + "account", "email=" + EMAIL + "&password=" + PASSWORD);
                }
                int id = new JSONObject(account).getInt("id");
                JSONArray cameras = new JSONArray(request(api + id + "/cameras", null));
                if (cameras.length() == 0) {
                    request(seed + "camera", "owner=" + id + "&name=Nursery");
                    cameras = new JSONArray(request(api + id + "/cameras", null));
                }
                camera = cameras.getJSONObject(0).getString("name");
                // What LoginFragment's success path leaves: the client id, the email, the account's cameras.
                getSharedPreferences("prefs", MODE_PRIVATE).edit().putInt("client_id", id).putString("email_address", EMAIL).commit();
                AppPreferences.initInstance(this);
                AppPreferences.setCameras(cameras);
                System.out.println("Returning user " + EMAIL + " (client " + id + ") with camera " + camera);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot seed the returning user", e);
            }
        }
    }

    /** An activity the launcher started; request is its intent when a result was asked for. */
    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final Screen caller;
        final Intent request;
        boolean stopped;

        Screen(ActivityController<? extends Activity> controller, Screen caller, Intent request) {
            this.controller = controller;
            this.caller = caller;
            this.request = request;
        }

        Activity activity() {
            return controller.get();
        }
    }

    private final Deque<Screen> stack = new ArrayDeque<>();
    private File folder;
    private int screens;

    @Test
    public void launch() throws Exception {
        folder = new File(System.getProperty("launch.screens", "target/screens")).getAbsoluteFile();
        folder.mkdirs();
        for (File old : folder.listFiles((dir, name) -> name.endsWith(".png"))) {
            old.delete();
        }
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) {
            throw new IllegalStateException("The manifest names no launcher activity");
        }
        System.out.println("Launching " + launch.getComponent().flattenToShortString() + (returning() ? " as a returning user" : " as a new user"));
        start(launch, -1);

        long now = System.currentTimeMillis();
        long end = now + LIMIT_MS;
        long shown = now;
        long written = 0;
        boolean tapped = false;
        while (!stack.isEmpty()) {
            Activity top = stack.peek().activity();
            boolean next = shadowOf(app).peekNextStartedActivity() != null;
            if (next || top.isFinishing()) {
                if (written == 0) {
                    write(top);
                }
                if (next) {
                    shadowOf(app).getNextStartedActivity();
                    IntentForResult started = shadowOf(top).getNextStartedActivityForResult();
                    start(started.intent, started.requestCode);
                } else {
                    finishTop();
                }
                shown = System.currentTimeMillis();
                written = 0;
                continue;
            }
            now = System.currentTimeMillis();
            if (written == 0 && now - shown >= SETTLE_MS && (now - shown >= LOADING_MS || !loading(top.getWindow().getDecorView()))) {
                write(top);
                written = now;
                if (returning() && !tapped && top instanceof CamerasListActivity) {
                    tapped = tap(top, camera);
                }
            }
            if (written != 0 && now - written >= QUIET_MS) {
                System.out.println("Settled: no new activity for " + (now - shown) / 1000 + " s");
                return;
            }
            if (now >= end) {
                System.out.println("Stopped after " + LIMIT_MS / 1000 + " s");
                return;
            }
            Thread.sleep(STEP_MS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        }
        System.out.println("The app has no activity left");
    }

    /** Starts the intent's activity over the current one, as the OS would. */
    private void start(Intent intent, int requestCode) throws Exception {
        if (intent.getComponent() == null) {
            System.out.println("Not started (no component): " + intent);
            return;
        }
        Screen previous = stack.peek();
        if (previous != null) {
            previous.controller.pause();
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Screen screen = new Screen(Robolectric.buildActivity(cls, intent).setup(), previous, requestCode >= 0 ? intent : null);
        boolean clearTask = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        for (Screen below : stack.toArray(new Screen[0])) {
            if (clearTask || below.activity().isFinishing()) {
                stack.remove(below);
                if (!below.stopped) {
                    below.controller.stop();
                }
                below.controller.destroy();
            } else if (!below.stopped) {
                below.controller.saveInstanceState(new Bundle()).stop();
                below.stopped = true;
            }
        }
        stack.push(screen);
    }

    /** The top activity finished: the one below comes back, with the result if it asked for one. */
    private void finishTop() {
        Screen done = stack.pop();
        done.controller.pause();
        Screen below = stack.peek();
        if (below != null) {
            if (below.stopped) {
                below.controller.restart();
                below.stopped = false;
            }
            if (done.request != null && done.caller == below) {
                shadowOf(below.activity()).receiveResult(done.request, shadowOf(done.activity()).getResultCode(),
                        shadowOf(done.activity()).getResultIntent());
            }
            below.controller.resume().postResume();
            System.out.println("Back to " + below.activity().getClass().getSimpleName());
        }
        done.controller.stop().destroy();
    }

    /** The user's one step: taps the list row that shows the text. */
    private static boolean tap(Activity activity, String text) {
        TextView label = find(activity.getWindow().getDecorView(), text);
        View row = label;
        while (row != null && !(row.getParent() instanceof ListView)) {
            ViewParent parent = row.getParent();
            row = parent instanceof View ? (View) parent : null;
        }
        if (row == null) {
            System.out.println("User step: no list row shows " + text);
            return false;
        }
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        System.out.println("User step: taps the row " + text + " in " + activity.getClass().getSimpleName());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        return true;
    }

    /** Whether the window shows a loader (a ProgressBar). */
    private static boolean loading(View view) {
        if (view instanceof ProgressBar && view.isShown()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (loading(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Draws the activity's window into NN-Name.png and prints the line for the screen. */
    private void write(Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        String name = activity.getClass().getSimpleName();
        File file = new File(folder, String.format("%02d-%s.png", ++screens, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + name + ": " + file);
    }

    private static boolean answers(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** A POST of the form (or a GET when null) to the server, trusting any certificate (the "*" pin); null when refused. */
    private static String request(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (connection instanceof HttpsURLConnection) {
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, new TrustManager[]{new AngelcareSSLSocketFactory.AngelcareTrustManager("*")}, null);
            ((HttpsURLConnection) connection).setSSLSocketFactory(ssl.getSocketFactory());
            ((HttpsURLConnection) connection).setHostnameVerifier((host, session) -> true);
        }
        if (form != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        if (connection.getResponseCode() >= 400) {
            return null;
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
