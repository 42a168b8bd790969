/*
 * Shows that an API request made right at start-up waits for the server list. The test application
 * is replaced by NewProcess, which marks Api as not ready before the normal start-up runs, as
 * happens in a fresh process. The login is then expected to reach the stub server only after GET
 * /servers/, and to be sent to the API host chosen from that list.
 */
package com.evnodex.monitor.api;

import static com.evnodex.monitor.AppTests.idleUntil;
import static com.evnodex.monitor.AppTests.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evnodex.monitor.TestACApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** J50: the server list that the app loads at start makes the API ready; requests wait for it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ServerListTest.NewProcess.class)
public class ServerListTest {

    /** The test application as a new process starts it: the API is not ready before its start. */
    public static class NewProcess extends TestACApplication {
        @Override
        public void onCreate() {
            // The static flag has to be cleared before super.onCreate() starts loading the server
            // list; otherwise the API would already count as ready.
            ReflectionHelpers.setStaticField(Api.class, "ready", false);
            super.onCreate();
        }
    }

    @Test
    public void aRequestAtStartWaitsForTheServerListAndThenGoesThrough() {
        int id = server().addAccount("mum@example.com", "secret");
        // An array so the anonymous handler can store the account id it receives.
        int[] answered = {0};
        Api.login("mum@example.com", "secret", new ACJsonHttpResponseHandler() {
            @Override
            public void onCompleteSuccess() {
                answered[0] = getResponseObject().optInt("id");
            }

            @Override
            public void onRecoverableFailure(Throwable error) {
            }

            @Override
            public void onUnrecoverableFailure(Throwable error) {
            }
        });

        assertTrue(idleUntil(() -> answered[0] != 0));
        assertEquals(id, answered[0]);
        List<String> requests = server().requests();
        // The first request the server recorded must be the server list, which shows the login was
        // held back until the list arrived.
        assertTrue(requests.get(0), requests.get(0).endsWith(" GET /servers/"));
        assertTrue(requests.toString(), requests.contains(ApiServerManager.getHost(ApiServerManager.ServerType.API) + " POST /users/"));
    }
}
