/*
 * JSON version of the string handler. It stores either a JSONObject or a JSONArray as the response
 * and uses the same per-id retry counting and server switching held in ApiServerManager. JSON
 * error bodies are turned into a text message for the string onFailure form, which logs it and
 * then makes the retry decision.
 */
package com.evnodex.monitor.api;

import android.util.Log;

import com.evnodex.monitor.util.LoggingAndAnalytics;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ACJsonHttpResponseHandler extends JsonHttpResponseHandler implements ACAsyncHttpResponseHandlerInterface {

    /**
     * Holds whichever JSON type arrived; the getters cast it, so calling the one that does not
     * match the body's shape throws ClassCastException.
     */
    private Object response;
    private String id;
    private int numServers;
    private ApiServerManager.ServerType serverType;

    public abstract void onCompleteSuccess();
    public abstract void onRecoverableFailure(Throwable error);
    public abstract void onUnrecoverableFailure(Throwable error);

    public void setId(String id) {
        this.id = id;
    }

    public void setNumServers(int numServers){
        this.numServers = numServers;
    }

    public void setServerType(ApiServerManager.ServerType serverType) {
        this.serverType = serverType;
    }

    protected JSONObject getResponseObject() {
        return (JSONObject) response;
    }

    protected JSONArray getResponseArray() {
        return (JSONArray) response;
    }

    public void onDisabled() {
        LoggingAndAnalytics.log("Api", "API calls disabled");
    }

    @Override
    public final void onSuccess(JSONArray response) {
        ApiServerManager.setRetryCounter(id, 0);
        LoggingAndAnalytics.log(Log.VERBOSE, "Api" + id, "Received from server: "+response);
        this.response = response;
        onCompleteSuccess();
    }

    @Override
    public final void onSuccess(JSONObject response) {
        ApiServerManager.setRetryCounter(id, 0);
        LoggingAndAnalytics.log(Log.VERBOSE, "Api" + id, "Received from server: " + response);
        this.response = response;
        onCompleteSuccess();
    }

    @Override
    public final void onFailure(Throwable error) {
        int numTries = ApiServerManager.getRetryCounter(id);
        numTries++;

        // With numServers 2, the first failure stores 1 and is recoverable after the server
        // switch; the second reaches 2, which is unrecoverable, resets the count and reloads the
        // server list.
        if (numTries < numServers) {
            ApiServerManager.setRetryCounter(id, numTries);
            ApiServerManager.cycleCurrentServerToNextAvailableServer(serverType);
            onRecoverableFailure(error);
        } else {
            ApiServerManager.setRetryCounter(id, 0);
            ApiServerManager.loadServersFromWeb(null);
            onUnrecoverableFailure(error);
        }
    }

    @Override
    public final void onFailure(Throwable error, String content) {
        // Used only to choose the log level; the stored count is left for onFailure(error) to
        // raise.
        int numTries = ApiServerManager.getRetryCounter(id);
        numTries++;

        if (numTries < numServers) {
            LoggingAndAnalytics.log(Log.WARN, "Api" + id, error.getLocalizedMessage() + ": " + content);
        } else {
            LoggingAndAnalytics.log(Log.ERROR, "Api" + id, error.getLocalizedMessage()+": "+content);
        }

        onFailure(error);
    }

    @Override
    public void onFailure(Throwable error, JSONObject errorResponse) {
        try {
            if (errorResponse != null && errorResponse.has("error")) {
                if (errorResponse.has("error_description")) {
                    onFailure(error, errorResponse.getString("error") + ": " + errorResponse.getString("error_description"));
                } else {
                    onFailure(error, errorResponse.getString("error"));
                }
            } else {
                onFailure(error, "unknown_error");
            }
        } catch (JSONException e) {
            onFailure(error, "unknown_error");
        }
    }

    @Override
    public final void onFailure(Throwable error, JSONArray errorResponse) {
        onFailure(error, "unknown_error");
    }
}
