/*
 * Runs Api calls against the stub cloud server set up by the test application. Login records each
 * outcome of a login attempt and tries again with itself after a recoverable failure. This lets a
 * test check whether a request failed over to another API host. awaitServerList is needed before
 * tests that read or change the API host, because the server list loaded at start-up would
 * otherwise overwrite their changes.
 */
package com.evnodex.monitor.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static com.evnodex.monitor.AppTests.idleUntil;


import com.evnodex.monitor.AppPreferences;
import com.evnodex.monitor.TestACApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import stubs.cloud.CloudServer;

/** Api against the cloud API replacement that TestACApplication points the app at. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    /**
     * All tests share the stub server owned by the test application.
     */
    private final CloudServer server = TestACApplication.server();

    /** A login handler that records what happened and tries again on a recoverable failure. */
    private static class Login extends ACJsonHttpResponseHandler {
        final List<String> events = new ArrayList<>();
        JSONObject response;

        @Override
        public void onCompleteSuccess() {
            response = getResponseObject();
            events.add("success");
        }

        @Override
        public void onRecoverableFailure(Throwable error) {
            events.add("recoverable");
            // The retry reuses this handler, so a single events list covers every attempt, for
            // example "[recoverable, success]".
            Api.login("mum@example.com", "secret", this);
        }

        @Override
        public void onUnrecoverableFailure(Throwable error) {
            events.add("unrecoverable");
        }
    }


    /** Waits until the server list that the app loads at start has been answered and applied. */
    private void awaitServerList() throws InterruptedException {
        // Seeing the GET /servers/ request does not mean its answer has been applied yet, so the
        // wait then continues for one more second of wall-clock time.
        idleUntil(() -> server.requests().stream().anyMatch(r -> r.endsWith(" GET /servers/")));
        long end = System.currentTimeMillis() + 1000;
        idleUntil(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void loginReturnsTheSeededAccount() throws Exception {
        int id = server.addAccount("mum@example.com", "secret");
        Login login = new Login();

        Api.login("mum@example.com", "secret", login);
        idleUntil(() -> !login.events.isEmpty());

        // Exactly one event shows the login succeeded on the first try, with no retry.
        assertEquals("[success]", login.events.toString());
        assertEquals(id, login.response.getInt("id"));
        assertEquals("mum@example.com", login.response.getString("email"));
    }

    @Test
    public void aFailedRequestMovesToTheOtherApiServer() throws Exception {
        server.addAccount("mum@example.com", "secret");
        awaitServerList();
        String down = ApiServerManager.getHost(ApiServerManager.ServerType.API);
        // Failing the host currently in use makes the first attempt fail in a recoverable way.
        server.failHost(down);
        Login login = new Login();

        Api.login("mum@example.com", "secret", login);
        idleUntil(() -> login.events.contains("success") || login.events.contains("unrecoverable"));

        assertEquals("[recoverable, success]", login.events.toString());
        String up = ApiServerManager.getHost(ApiServerManager.ServerType.API);
        assertNotEquals(down, up);
        // Both hosts must have received the login POST: the failed one first, then the one Api
        // moved to.
        assertTrue(server.requests().containsAll(List.of(down + " POST /users/", up + " POST /users/")));
    }

    @Test
    public void aListOfOneServerPointsTheAppAtThatServer() throws Exception {
        awaitServerList();
        String current = ApiServerManager.getHost(ApiServerManager.ServerType.API);
        String only = (current.startsWith("localhost") ? "127.0.0.1:" : "localhost:") + server.port();
        LinkedHashMap<String, String> stored = new LinkedHashMap<>();
        stored.put(only, server.certHash());
        AppPreferences.setApiServers(stored);

        // Reloads the host list from the stored preferences, which now hold a single entry.
        ApiServerManager.loadServers(null);

        assertEquals(only, ApiServerManager.getHost(ApiServerManager.ServerType.API));
    }
}
