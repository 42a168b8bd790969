// Test Application: points the app at the cloud API replacement (stubs.cloud.CloudServer) through its own stored server lists, then starts the app.
package com.evnodex.monitor;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.vending.billing.BillingStore;
import com.evnodex.monitor.activities.ACActivity;
import com.evnodex.monitor.api.Api;
import com.evnodex.monitor.api.covia.CameraManager;
import com.evnodex.monitor.api.covia.CameraManagerFactory;
import com.evnodex.monitor.fragments.ACFragment;
import com.evnodex.monitor.fragments.CameraViewFragment;
import com.evnodex.monitor.fragments.ChangePasswordFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubs.cloud.CloudServer;

/**
 * Runs one in-process server per JVM on a free port and empties its data for every start. With
 * -Dcloud.port=PORT it uses a standalone server already running on 127.0.0.1:PORT instead and
 * leaves its data alone.
 */
public class TestACApplication extends ACApplication {

    private static CloudServer server;

    /** The in-process server, or null when a standalone one is used. */
    public static CloudServer server() {
        return server;
    }

    @Override
    public void onCreate() {
        String port = System.getProperty("cloud.port");
        String certHash = "*";   // a standalone server's hash comes with its /servers/ answer
        if (port == null) {
            try {
                if (server == null) {
                    server = CloudServer.start(0, 0);
                }
            } catch (Exception e) {
                throw new IllegalStateException("Cannot start the cloud API replacement", e);
            }
            server.reset();
            port = String.valueOf(server.port());
            certHash = server.certHash();
        }
        // A new test's application starts the preferences and the layout choice afresh, as a new process would.
        ReflectionHelpers.setStaticField(AppPreferences.class, "instance", null);
        ReflectionHelpers.setStaticField(ACActivity.class, "usingLandscapeLayout", 0);
        // Each test's phone starts with a billing store that owns nothing.
        ReflectionHelpers.setStaticField(BillingStore.class, "purchases", new ArrayList<>());
        beforeStart(Integer.parseInt(port));
        // The same files as AppPreferences.setApiServers/setPushServers, written before Api.init
        // reads them: for the stored client id and for client 0 (logged out).
        LinkedHashMap<String, String> servers = new LinkedHashMap<>();
        servers.put("127.0.0.1:" + port, certHash);
        servers.put("localhost:" + port, certHash);
        int clientId = getSharedPreferences("prefs", MODE_PRIVATE).getInt("client_id", 0);
        for (int id : new int[]{0, clientId}) {
            for (String name : new String[]{"api-servers", "push-servers"}) {
                try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(getDir("data", MODE_PRIVATE), id + name)))) {
                    out.writeObject(servers);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        // The phone is on Wi-Fi, as CameraManager expects of an active network (it reads its type name).
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        Shadows.shadowOf((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        super.onCreate();
    }

    /** Ends the process: what a new process starts without is cleared for the next test's application. */
    @Override
    public void onTerminate() {
        super.onTerminate();
        // Requests still on their way would answer into the next test: wait until the server is quiet.
        for (int served = -1, i = 0; server != null && served != server.requests().size() && i < 6; i++) {
            served = server.requests().size();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        ReflectionHelpers.setStaticField(CameraManagerFactory.class, "cameraManagers", new HashMap<>());
        ReflectionHelpers.setStaticField(CameraManager.class, "notificationCallbacks", new ConcurrentHashMap<>());
        ReflectionHelpers.setStaticField(CameraViewFragment.class, "mCamera", null);
        ReflectionHelpers.setStaticField(CameraViewFragment.class, "recordingMode", false);
        ACFragment.fragmentStack.clear();
        ReflectionHelpers.setStaticField(Api.class, "disabled", false);
        mLatestActivity = null;
        ChangePasswordFragment.passwordChanged = false;
    }

    /** For a subclass: runs once the server on 127.0.0.1:port is ready, before the app's preferences are read. */
    protected void beforeStart(int port) {
    }
}
