/*
 * Wraps the app's REST, push and file-download calls into static methods that each build a path
 * and a parameter map and hand them to get, post, put or delete. Those start an ACAsyncTask whose
 * background body calls doRequest, which, except for API_NO_WAIT calls, blocks in waitForReady
 * until init's listener has marked the API ready or disabled. prepareRequest then resolves host
 * and certificate hash from ApiServerManager, pins HTTPS for relative paths, adds the bearer
 * header and tags the handler with an id and server count before AsyncHttpClient sends the
 * request. The ready and disabled flags are static state shared by the callers and the background
 * request threads.
 */
package com.evnodex.monitor.api;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.evnodex.monitor.AppPreferences;
import com.evnodex.monitor.api.covia.CameraManager;
import com.evnodex.monitor.iab_utils.Purchase;
import com.evnodex.monitor.model.Camera;
import com.evnodex.monitor.util.ACAsyncTask;
import com.evnodex.monitor.util.LoggingAndAnalytics;
import com.google.android.gcm.GCMRegistrar;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.scheme.Scheme;
import org.json.JSONException;
import org.json.JSONObject;

public class Api {

    static final String TAG = "Api";
    /**
     * Set true only by setReady; nothing in this class resets it, so once ready the wait in
     * doRequest is skipped for the rest of the process. Volatile so background request threads see
     * the change made from init's listener.
     */
    private static volatile boolean ready = false;
    /**
     * Set by disable on init failure, AP mode or a final ping failure, and cleared by enable and
     * setReady. While true, get and doRequest divert to the handler's onDisabled instead of
     * sending.
     */
    private static volatile boolean disabled = false;

    /**
     * Decides readiness asynchronously: in camera AP mode the listener fails at once and the API
     * is disabled without any server load; otherwise ApiServerManager.loadServers reports through
     * the same listener, which flips ready or disabled.
     */
    public static void init() {
        ApiListener apiListener = new ApiListener() {
            @Override
            public void onSuccess(Object o) {
                setReady();
            }

            @Override
            public void onFailure(Throwable throwable) {
                disable();
            }
        };
        if (CameraManager.isApMode()) {
            apiListener.onFailure(new Exception("AP mode enabled"));
        } else {
            ApiServerManager.loadServers(apiListener);
        }
    }

    /**
     * Clearing disabled along with setting ready lets a later successful init undo an earlier
     * failure, so threads in waitForReady exit and their requests go out.
     */
    public static void setReady() {
        ready = true;
        disabled = false;
    }

    /**
     * Blocks the calling thread, polling once a second, until ready or disabled; it runs inside a
     * request's ACAsyncTask body, not on the thread that called get or post. Interrupts are only
     * printed and the loop carries on.
     */
    private static void waitForReady() {
        int counter = 0;
        while (!ready && !isDisabled()) {
            LoggingAndAnalytics.log("Api", "Waiting for API to be ready...");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // reinitialize the API if it is still not ready after a while
            if (counter > 10) {
                // The counter climbs from 0 to 11 over eleven sleeps, so init reruns on the
                // twelfth one-second pass, about every 12 seconds; each waiting thread keeps its
                // own counter and can trigger its own init.
                Api.init();
                counter = 0;
            } else {
                counter++;
            }
        }
    }

    /**
     * Only clears the disabled flag and leaves ready untouched; ping's onDisabled uses it to push
     * a retry through a disabled API.
     */
    public static void enable() {
        disabled = false;
    }

    /**
     * While set, new get calls and requests waiting in doRequest end in the handler's onDisabled,
     * and waitForReady loops stop.
     */
    public static void disable() {
        disabled = true;
    }

    private static boolean isDisabled() {
        return disabled;
    }

    /**
     * GCMRegistrar.checkDevice throws UnsupportedOperationException on devices without GCM
     * support, so registration is silently skipped there; the sender id comes from app config.
     */
    public static void registerDeviceForGCM(Context context) {
        try {
            GCMRegistrar.checkDevice(context);
            GCMRegistrar.register(context, AppPreferences.getConfig(AppPreferences.CONFIG_SENDER_ID));
        } catch (UnsupportedOperationException e) {
            // no GCM available
        }
    }

    /**
     * Same device check as registration; on devices without GCM nothing is unregistered.
     */
    public static void unregisterDeviceForGCM(Context context) {
        try {
            GCMRegistrar.checkDevice(context);
            GCMRegistrar.unregister(context);
        } catch (UnsupportedOperationException e) {
            // no GCM available
        }
    }

    /**
     * Uses API_NO_WAIT so the server list can be fetched before the API is marked ready; the
     * disabled check in get still applies, and doRequest then sends it to the API host.
     */
    public static void getListOfAvailableServers(ACJsonHttpResponseHandler responseHandler) {
        Map<String, String> params = new HashMap<String, String>(1);
        params.put("env", AppPreferences.getConfig(AppPreferences.CONFIG_API_ENV));
        get("/servers/", params, ApiServerManager.ServerType.API_NO_WAIT, responseHandler);
    }

    public static void getAvailableInAppBillingSku(ACJsonHttpResponseHandler responseHandler) {
        Map<String, String> params = new HashMap<String, String>(1);
        params.put("client", "android");
        get("/purchases/", params, responseHandler);
    }

    /**
     * Sends the store's original receipt JSON and its signature, with the client id turned into a
     * string, e.g. 42 becomes "42".
     */
    public static void validatePurchase(Purchase purchase, int clientId, ACJsonHttpResponseHandler responseHandler) {
        Map<String, String> params = new HashMap<String, String>(4);
        params.put("response", purchase.getOriginalJson());
        params.put("signature", purchase.getSignature());
        params.put("client", "android");
        params.put("user_id", clientId + "");
        post("/purchases/validate/", params, responseHandler);
    }

    public static void createAccount(String emailAddress, ACJsonHttpResponseHandler responseHandler) {
        Map<String, String> params = new HashMap<String, String>(1);
        params.put("email", emailAddress);
        post("/users/", params, responseHandler);
    }

    /**
     * Same endpoint as createAccount; the request differs only in also carrying a password field.
     */
    public static void login(String emailAddress, String password, ACJsonHttpResponseHandler responseHandler) {
        Map<String, String> params = new HashMap<String, String>(2);
        params.put("email", emailAddress);
        params.put("password", password);
        post("/users/", params, responseHandler);
    }

    /**
     * Also posts to /users/, sending only the Facebook access token.
     */
    public static void loginFacebook(String accessToken, ACJsonHttpResponseHandler responseHandler) {
        Map<String, String> params = new HashMap<String, String>(1);
        params.put("facebook_access_token", accessToken);
        post("/users/", params, responseHandler);
    }

    public static void resetPassword(String emailAddress, ACJsonHttpResponseHandler responseHandler) {
        Map<String, String> params = new HashMap<String, String>(1);
        params.put("email", emailAddress);
        post("/password/", params, responseHandler);
    }

    /**
     * PUT to the current client's own user path taken from AppPreferences, carrying both old and
     * new passwords.
     */
    public static void changePassword(String currentPassword, String password, ACJsonHttpResponseHandler responseHandler) {
        int clientId = AppPreferences.getClientId();
        Map<String, String> params = new HashMap<String, String>(2);
        params.put("old_password", currentPassword);
        params.put("new_password", password);
        put("/users/" + clientId, params, responseHandler);
    }

    /**
     * Asks for at most 50 events for the current client, with internal ones excluded.
     */
    public static void getNotificationsForUser(ACJsonHttpResponseHandler responseHandler) {
        int clientId = AppPreferences.getClientId();
        Map<String, String> params = new HashMap<String, String>(2);
        params.put("limit", "50");
        params.put("include_internal", "false");
        get("/users/" + clientId + "/events", params, responseHandler);
    }

    public static void getCamerasForUser(ACJsonHttpResponseHandler responseHandler) {
        int clientId = AppPreferences.getClientId();
        get("/users/" + clientId + "/cameras", responseHandler);
    }

    /**
     * Same camera collection as getCamerasForUser, but with a trailing slash and the timeout and
     * return parameters added.
     */
    public static void getNewCameraForUser(ACJsonHttpResponseHandler responseHandler) {
        int clientId = AppPreferences.getClientId();
        Map<String, String> params = new HashMap<String, String>(2);
        params.put("timeout", "9");
        params.put("return", "new");
        get("/users/" + clientId + "/cameras/", params, responseHandler);
    }

    public static void removeCamera(String cameraId, ACJsonHttpResponseHandler responseHandler) {
        int clientId = AppPreferences.getClientId();
        delete("/users/" + clientId + "/cameras/" + cameraId, responseHandler);
    }

    /**
     * Deletes several cameras in one request by joining their ids with commas, e.g. [a, b] for
     * client 7 gives /users/7/cameras/a,b; an empty list yields a path ending in /cameras/.
     */
    public static void removeCameras(List<String> cameraIds, ACJsonHttpResponseHandler responseHandler) {
        int clientId = AppPreferences.getClientId();
        delete("/users/" + clientId + "/cameras/" + implode(cameraIds), responseHandler);
    }

    /**
     * Not scoped to the user: the rename goes to the camera's own path.
     */
    public static void renameCamera(String cameraId, String cameraName, ACJsonHttpResponseHandler responseHandler) {
        Map<String, String> params = new HashMap<String, String>(1);
        params.put("name", cameraName);
        put("/cameras/" + cameraId, params, responseHandler);
    }

    public static void userConnectedToCamera(String cameraId, ACJsonHttpResponseHandler responseHandler) {
        userEventOnCamera(cameraId, "connected", responseHandler);
    }

    public static void userDisconnectedFromCamera(String cameraId, ACJsonHttpResponseHandler responseHandler) {
        userEventOnCamera(cameraId, "disconnected", responseHandler);
    }

    /**
     * Ids containing a colon send no request at all and the handler is never called back.
     * Otherwise it posts the event name with Build.SERIAL as the device value.
     */
    private static void userEventOnCamera(String cameraId, String eventName, ACJsonHttpResponseHandler responseHandler) {
        if(!cameraId.contains(":")) {
            int clientId = AppPreferences.getClientId();
            Map<String, String> params = new HashMap<String, String>(2);
            params.put("event", eventName);
            params.put("device", Build.SERIAL);

            post("/cameras/" + cameraId + "/users/" + clientId + "/events", params, responseHandler);
        }
    }

    /**
     * The setting name itself becomes the parameter key and the boolean is sent as the text true
     * or false, e.g. ("x", true) sends x=true.
     */
    public static void setCameraNotificationSettings(String cameraId, String settingName, boolean value, ACJsonHttpResponseHandler responseHandler) {
        int clientId = AppPreferences.getClientId();
        Map<String, String> params = new HashMap<String, String>(1);
        params.put(settingName, value ? "true" : "false");
        put("/users/" + clientId + "/cameras/" + cameraId, params, responseHandler);
    }

    /**
     * Joins with commas and no trailing separator: [a, b, c] gives a,b,c, [a] gives a, and an
     * empty list gives an empty string.
     */
    public static String implode(List<String> list) {
        String imploded;

        if (list.isEmpty()) {
            imploded = "";
        } else {
            // Works on a copy because the first element is removed to seed the builder, which
            // leaves the caller's list intact.
            List<String> copy = new ArrayList<String>(list);
            StringBuilder sb = new StringBuilder();
            sb.append(copy.remove(0));
            for (String item : copy) {
                sb.append(",").append(item);
            }
            imploded = sb.toString();
        }

        return imploded;
    }

    /**
     * Chains two requests: create the guest account, then post guest ownership of the listed
     * cameras to that user; responseHandler only sees the result of the second request or a
     * failure of the first.
     */
    public static void addGuest(final String emailAddress, final List<String> cameraIds, final ACJsonHttpResponseHandler responseHandler) {
        createAccount(emailAddress, new ACJsonHttpResponseHandler() {
            @Override
            public void onCompleteSuccess() {
                try {
                    // The new account id is read from the create response; a missing id becomes an
                    // unrecoverable failure on the caller's handler.
                    String newUserId = getResponseObject().getString("id");
                    Map<String, String> params = new HashMap<String, String>(1);
                    params.put("ownership", "guest");
                    post("/users/" + newUserId + "/cameras/" + implode(cameraIds), params, responseHandler);
                } catch (JSONException e) {
                    e.printStackTrace();
                    responseHandler.onUnrecoverableFailure(e);
                }
            }

            @Override
            public void onFailure(Throwable throwable, JSONObject errorResponse) {
                try {
                    // A failed create whose error body carries existing_id is treated as an
                    // existing account, and the cameras are granted to that user instead; without
                    // the key the default failure handling runs.
                    String existingUserId = errorResponse.getString("existing_id");
                    Map<String, String> params = new HashMap<String, String>(1);
                    params.put("ownership", "guest");
                    post("/users/" + existingUserId + "/cameras/" + implode(cameraIds), params, responseHandler);
                } catch (JSONException e) {
                    super.onFailure(throwable, errorResponse);
                }
            }

            @Override
            public void onRecoverableFailure(Throwable throwable) {
                // Retries account creation with this same handler, so recoverable errors loop
                // until success or an unrecoverable failure.
                Api.createAccount(emailAddress, this);
            }

            @Override
            public void onUnrecoverableFailure(Throwable throwable) {
                responseHandler.onUnrecoverableFailure(throwable);
            }
        });
    }

    /**
     * Revokes the guest from every camera the current user owns according to
     * AppPreferences.getOwnCameras, in one comma-joined DELETE.
     */
    public static void removeGuest(int userId, ACJsonHttpResponseHandler responseHandler) {
        List<String> cameraIds = new ArrayList<String>();
        for (Camera camera : AppPreferences.getOwnCameras()) {
            cameraIds.add(camera.getId());
        }
        delete("/users/" + userId + "/cameras/" + implode(cameraIds), responseHandler);
    }

    /**
     * Keeps the guest's link to the camera and only switches it off with enabled=false;
     * enableGuest switches it back.
     */
    public static void disableGuest(int userId, String cameraId, ACJsonHttpResponseHandler responseHandler) {
        Map<String, String> params = new HashMap<String, String>(1);
        params.put("enabled", "false");
        put("/users/" + userId + "/cameras/" + cameraId, params, responseHandler);
    }

    public static void enableGuest(int userId, String cameraId, ACJsonHttpResponseHandler responseHandler) {
        Map<String, String> params = new HashMap<String, String>(1);
        params.put("enabled", "true");
        put("/users/" + userId + "/cameras/" + cameraId, params, responseHandler);
    }

    /**
     * Health check sent with API_NO_WAIT so it does not block on readiness; only a body of exactly
     * pong counts as success.
     */
    public static void ping(final ApiListener apiListener) {
        get("/ping.html", null, ApiServerManager.ServerType.API_NO_WAIT, new ACAsyncHttpResponseHandler() {
            @Override
            public void onCompleteSuccess() {
                String response = getResponse();
                if (response != null && response.equals("pong")) {
                    apiListener.onSuccess(null);
                } else {
                    // Bodies other than pong, null included, go into the handler's failure path
                    // with the body passed as the response string.
                    this.onFailure(new Exception("Invalid response to ping; expected 'pong', got '" + response + "'"), response);
                }
            }

            // Reached when get finds the API disabled; the ping re-enables it and tries again, so
            // a ping can bring a disabled API back.
            @Override
            public void onDisabled() {
                Api.enable();
                Api.ping(apiListener);
            }

            @Override
            public void onRecoverableFailure(Throwable throwable) {
                // An unknown host is treated as final; any other recoverable error resends the
                // ping immediately, with no delay or retry limit.
                if (UnknownHostException.class.isInstance(throwable)) {
                    onUnrecoverableFailure(throwable);
                } else {
                    Api.ping(apiListener);
                }
            }

            @Override
            public void onUnrecoverableFailure(Throwable throwable) {
                // Disables before notifying, so pending waitForReady loops end and queued requests
                // go to onDisabled.
                Api.disable();
                apiListener.onFailure(throwable);
            }
        });
    }

    /**
     * Caches by the URL's last path segment, e.g. a URL ending /songs/a.mp3 is stored as a.mp3; a
     * URL with no slash uses the whole string.
     */
    public static void downloadLullaby(String url, ApiListener apiListener) {
        String filename = url.substring(url.lastIndexOf('/') + 1, url.length());
        final File file = AppPreferences.getDataFileWithName(filename);
        downloadFile(url, file, apiListener);
    }

    /**
     * An existing file is returned without any request. Otherwise the absolute URL goes through
     * get with the API server type, so it waits for readiness but skips pinning and the bearer
     * header in prepareRequest; audio/mpeg is the only allowed type handed to the handler.
     */
    private static void downloadFile(String url, final File file, final ApiListener apiListener) {
        if (file.exists()) {
            apiListener.onSuccess(file);
        } else {
            String[] allowedTypes = new String[]{"audio/mpeg"};
            ACBinaryHttpResponseHandler responseHandler = new ACBinaryHttpResponseHandler(allowedTypes) {
                @Override
                public void onCompleteSuccess(byte[] responseBody) {
                    OutputStream os = null;
                    try {
                        os = new FileOutputStream(file);
                        os.write(responseBody);
                        os.flush();
                        os.close();

                        apiListener.onSuccess(file);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        apiListener.onFailure(e);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Only writing can fail here, so the stream is open; a partial file
                        // must not pass for a download next time.
                        try {
                            os.close();
                        } catch (IOException closeException) {
                            closeException.printStackTrace();
                        }
                        file.delete();
                        apiListener.onFailure(e);
                    }
                }

                @Override
                public void onUnrecoverableFailure(Throwable throwable) {
                    apiListener.onFailure(throwable);
                }
            };
            Api.get(url, responseHandler);
        }
    }

    /**
     * Sends params to /apns.php on the PUSH server; the outer task only hands off to get, which
     * starts its own task. Success stores the devicetoken value as the saved GCM registration id,
     * a recoverable failure starts a fresh pushRegister, and an unrecoverable one is dropped
     * silently.
     */
    public static void pushRegister(final Map<String, String> params) {
        new ACAsyncTask<Void, Void, Void>("pushRegister()") {
            @Override
            protected Void doInBackground(Void... nothing) {
                super.doInBackground(nothing);

                Api.get("/apns.php", params, ApiServerManager.ServerType.PUSH, new ACAsyncHttpResponseHandler() {
                    @Override
                    public void onCompleteSuccess() {
                        AppPreferences.setGCMRegistrationID(params.get("devicetoken"));
                    }

                    @Override
                    public void onRecoverableFailure(Throwable throwable) {
                        pushRegister(params);
                    }

                    @Override
                    public void onUnrecoverableFailure(Throwable throwable) {
                    }
                });


                return null;
            }
        }.execute();
    }

    /**
     * Mirror of pushRegister: success clears the stored registration id and app version, and
     * unrecoverable failures are only logged.
     */
    public static void pushUnregister(final Map<String, String> params) {
        new ACAsyncTask<Void, Void, Void>("pushUnregister()") {
            @Override
            protected Void doInBackground(Void... nothing) {
                super.doInBackground(nothing);

                Api.get("/apns.php", params, ApiServerManager.ServerType.PUSH, new ACAsyncHttpResponseHandler() {
                    @Override
                    public void onCompleteSuccess() {
                        AppPreferences.setGCMRegistrationID(null);
                        AppPreferences.setGCMApplicationVersion(null);
                    }

                    @Override
                    public void onRecoverableFailure(Throwable throwable) {
                        pushUnregister(params);
                    }

                    @Override
                    public void onUnrecoverableFailure(Throwable throwable) {
                        LoggingAndAnalytics.log(Log.ERROR, "ACAsyncTask", "Couldn't unregister from Push server:");
                        throwable.printStackTrace();
                    }
                });


                return null;
            }
        }.execute();
    }

    /**
     * DELETE never carries params; doRequest sends it only in its branch for requests without
     * params.
     */
    private static void delete(final String urlPath, AsyncHttpResponseHandler responseHandler) {
        delete(urlPath, ApiServerManager.ServerType.API, responseHandler);
    }

    private static void delete(final String urlPath, final ApiServerManager.ServerType serverType, final AsyncHttpResponseHandler responseHandler) {
        new ACAsyncTask<Void, Void, Void>("delete(" + urlPath + ")") {
            @Override
            protected Void doInBackground(Void... params) {
                super.doInBackground(params);

                Api.doRequest(HttpMethod.DELETE, urlPath, null, serverType, responseHandler);

                return null;
            }
        }.execute();
    }

    private static void put(final String urlPath, final Map<String, String> params, AsyncHttpResponseHandler responseHandler) {
        put(urlPath, params, ApiServerManager.ServerType.API, responseHandler);
    }

    private static void put(final String urlPath, final Map<String, String> params, final ApiServerManager.ServerType serverType, final AsyncHttpResponseHandler responseHandler) {
        new ACAsyncTask<Void, Void, Void>("put(" + urlPath + ")") {
            @Override
            protected Void doInBackground(Void... nothing) {
                super.doInBackground(nothing);

                Api.doRequest(HttpMethod.PUT, urlPath, params, serverType, responseHandler);

                return null;
            }
        }.execute();
    }

    private static void post(final String urlPath, final Map<String, String> params, AsyncHttpResponseHandler responseHandler) {
        post(urlPath, params, ApiServerManager.ServerType.API, responseHandler);
    }

    /**
     * Unlike get, nothing is checked before the task starts; doRequest checks disabled after
     * waiting.
     */
    private static void post(final String urlPath, final Map<String, String> params, final ApiServerManager.ServerType serverType, final AsyncHttpResponseHandler responseHandler) {
        new ACAsyncTask<Void, Void, Void>("post(" + urlPath + ")") {
            @Override
            protected Void doInBackground(Void... nothing) {
                super.doInBackground(nothing);

                Api.doRequest(HttpMethod.POST, urlPath, params, serverType, responseHandler);

                return null;
            }
        }.execute();
    }

    private static void get(final String urlPath, AsyncHttpResponseHandler responseHandler) {
        get(urlPath, null, ApiServerManager.ServerType.API, responseHandler);
    }

    private static void get(final String urlPath, Map<String, String> params, AsyncHttpResponseHandler responseHandler) {
        get(urlPath, params, ApiServerManager.ServerType.API, responseHandler);
    }

    /**
     * Checks disabled up front so a disabled API answers without starting a task; handlers of
     * neither type fall through and are queued anyway, and doRequest repeats the check.
     */
    private static void get(final String urlPath, final Map<String, String> params, final ApiServerManager.ServerType serverType, final AsyncHttpResponseHandler responseHandler) {
        if (isDisabled()) {
            if (ACAsyncHttpResponseHandlerInterface.class.isInstance(responseHandler)) {
                ((ACAsyncHttpResponseHandlerInterface) responseHandler).onDisabled();
                return;
            } else if (ACBinaryHttpResponseHandler.class.isInstance(responseHandler)) {
                ((ACBinaryHttpResponseHandler) responseHandler).onDisabled();
                return;
            }
        }
        new ACAsyncTask<Void, Void, Void>("get(" + urlPath + ")") {
            @Override
            protected Void doInBackground(Void... nothing) {
                super.doInBackground(nothing);

                Api.doRequest(HttpMethod.GET, urlPath, params, serverType, responseHandler);

                return null;
            }
        }.execute();
    }

    /**
     * Runs on the task's background thread. API_NO_WAIT only marks a request that skips the wait
     * and is swapped for API, so such requests go to the API host. A fresh AsyncHttpClient per
     * request keeps the scheme registration and Authorization header from carrying over between
     * requests.
     */
    private static void doRequest(HttpMethod httpMethod, String urlPath, Map<String, String> params, ApiServerManager.ServerType serverType, AsyncHttpResponseHandler responseHandler) {
        if (serverType == ApiServerManager.ServerType.API_NO_WAIT) {
            serverType = ApiServerManager.ServerType.API; // reset the serverType to the default
        } else {
            waitForReady();
            if (isDisabled()) {
                if (ACAsyncHttpResponseHandlerInterface.class.isInstance(responseHandler)) {
                    ((ACAsyncHttpResponseHandlerInterface) responseHandler).onDisabled();
                    return;
                } else if (ACBinaryHttpResponseHandler.class.isInstance(responseHandler)) {
                    ((ACBinaryHttpResponseHandler) responseHandler).onDisabled();
                    return;
                }
            }
        }
        AsyncHttpClient client = new AsyncHttpClient();
        String thisUrlPath = prepareRequest(httpMethod, client, urlPath, params, serverType, responseHandler);
        // With params, GET sends them as a query string and POST and PUT as a form body; DELETE
        // lands in the default branch, where it is only logged and never sent.
        if (params != null) {
            RequestParams paramsObj = new RequestParams(params);
            switch (httpMethod) {
                case GET:
                    client.get(thisUrlPath, paramsObj, responseHandler);
                    break;
                case POST:
                    client.post(thisUrlPath, paramsObj, responseHandler);
                    break;
                case PUT:
                    client.put(thisUrlPath, paramsObj, responseHandler);
                    break;
                default:
                    LoggingAndAnalytics.log(Log.ERROR, "Api", "Coding Error: you should provide params for a DELETE or OPTIONS request.");
            }

        } else {
            switch (httpMethod) {
                case GET:
                    client.get(thisUrlPath, responseHandler);
                    break;
                case POST:
                    client.post(thisUrlPath, responseHandler);
                    break;
                case PUT:
                    client.put(thisUrlPath, responseHandler);
                    break;
                case DELETE:
                    client.delete(thisUrlPath, responseHandler);
                    break;
            }
        }
    }

    private static String prepareRequest(HttpMethod httpMethod, AsyncHttpClient client, String urlPath, Map<String, String> params, ApiServerManager.ServerType serverType, AsyncHttpResponseHandler responseHandler) {
        String thisUrlPath = null;

        if (serverType == null) {
            LoggingAndAnalytics.log(Log.ERROR, "Api", "Missing serverType value. Developer: fix your typo in Api.java!");
        } else {
            String host = ApiServerManager.getHost(serverType);
            String cert = ApiServerManager.getCertificateHash(serverType);
            thisUrlPath = String.format("https://%s%s", host, urlPath);
            boolean absoluteUrl = false;

            // absolute URLs are requested as they are, with the platform's default certificate validation
            if (urlPath.startsWith("https://") || urlPath.startsWith("http://")) {
                String[] items = urlPath.split("/");
                host = items[2];
                absoluteUrl = true;
                thisUrlPath = urlPath;
            }

            LoggingAndAnalytics.log("Api." + httpMethod, thisUrlPath);

            if (ACAsyncHttpResponseHandlerInterface.class.isInstance(responseHandler)) {
                // The handler id is the path plus, when params exist, an MD5 hex of their values'
                // toString, e.g. /users/7/events?<hash>; keys are left out, and value order
                // follows the HashMap's iteration.
                String id = urlPath + (params != null ? "?" + md5(params.values().toString()) : "");
                ((ACAsyncHttpResponseHandlerInterface) responseHandler).setId(id);
                ((ACAsyncHttpResponseHandlerInterface) responseHandler).setNumServers(ApiServerManager.getNumServers(serverType));
                ((ACAsyncHttpResponseHandlerInterface) responseHandler).setServerType(serverType);
            }

            if (!absoluteUrl) {
                // A host written as h:8443 pins port 8443; without a colon the default 443 is
                // used.
                int colonLocation = host.indexOf(":");
                int port = 443;
                if (colonLocation > -1) {
                    port = Integer.parseInt(host.substring(colonLocation + 1));
                }

                try {
                    // Replaces the https scheme on this client with a socket factory built from
                    // the server's certificate hash; a failure is only printed and leaves the
                    // client's default scheme in place.
                    client.getHttpClient().getConnectionManager().getSchemeRegistry().register(new Scheme("https", new AngelcareSSLSocketFactory(cert), port));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The bearer token goes to the API and push servers only, never to an absolute URL's host.
                client.addHeader("Authorization", String.format("Bearer %s", AppPreferences.getConfig(AppPreferences.CONFIG_API_TOKEN)));
            }
        }
        return thisUrlPath;
    }

    /**
     * Helper method used by Api.prepareRequest to calculate an md5 hash of the request params.
     *
     * @param s string value to hash
     * @return md5 hash of value provided as hex string, or null if MD5 is not available
     */
    private static String md5(String s) {
        String md5hash = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so for non-ASCII values the hash depends
            // on that charset.
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();
            md5hash = AngelcareSSLSocketFactory.AngelcareTrustManager.bytesToHexString(messageDigest);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5hash;
    }

    /**
     * Only these four verbs are supported; DELETE is sent only when no params are given.
     */
    private enum HttpMethod {
        GET, POST, PUT, DELETE
    }

}
