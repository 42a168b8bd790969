/*
 * String-response base for API calls that sorts the HTTP library's callbacks into success,
 * recoverable failure and unrecoverable failure. The retry count for each request id is kept in
 * ApiServerManager, not in this object. Success resets the count, stores the body for getResponse
 * and calls onCompleteSuccess. A failure raises the count; while it is below numServers the
 * current server for serverType moves on and the failure is recoverable, otherwise the count
 * resets and the server list is reloaded. setId, setNumServers and setServerType must be called
 * before a response arrives.
 */
package com.evnodex.monitor.api;

import android.util.Log;

import com.evnodex.monitor.util.LoggingAndAnalytics;
import com.loopj.android.http.AsyncHttpResponseHandler;

public abstract class ACAsyncHttpResponseHandler extends AsyncHttpResponseHandler implements ACAsyncHttpResponseHandlerInterface {

    private String response;
    private String id;
    private ApiServerManager.ServerType serverType;
    private int numServers;

    public abstract void onCompleteSuccess();
    public abstract void onRecoverableFailure(Throwable error);
    public abstract void onUnrecoverableFailure(Throwable error);

    public void onDisabled() {
        LoggingAndAnalytics.log("Api", "API calls disabled");
    }

    protected String getResponse() {
        return response;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setNumServers(int numServers){
        this.numServers = numServers;
    }

    public void setServerType(ApiServerManager.ServerType serverType) {
        this.serverType = serverType;
    }

    @Override
    public final void onSuccess(String response) {
        ApiServerManager.setRetryCounter(id, 0);
        LoggingAndAnalytics.log(Log.VERBOSE, "Api" + id, "Received from server: "+response);
        this.response = response;
        onCompleteSuccess();
    }

    @Override
    public final void onFailure(Throwable error) {
        // With numServers 3, the stored count goes 0 to 1 and then 1 to 2, both recoverable; the
        // third failure reaches 3, which is unrecoverable and resets the count to 0. With
        // numServers 0 or 1 the first failure is already unrecoverable.
        int numTries = ApiServerManager.getRetryCounter(id);
        numTries++;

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
        // The count is computed here only to choose the log level and is not stored, so
        // onFailure(error) below starts from the same stored value and makes the decision.
        int numTries = ApiServerManager.getRetryCounter(id);
        numTries++;

        if (numTries < numServers) {
            LoggingAndAnalytics.log(Log.WARN, "Api" + id, error.getLocalizedMessage() + ": " + content);
        } else {
            LoggingAndAnalytics.log(Log.ERROR, "Api" + id, error.getLocalizedMessage()+": "+content);
        }

        onFailure(error);
    }
}
