/*
 * Setup and outcome callbacks shared by the string and JSON response handlers, so either one can
 * be configured and used the same way.
 */
package com.evnodex.monitor.api;

public interface ACAsyncHttpResponseHandlerInterface {
    public void setId(String id);
    public void setNumServers(int numServers);
    public void setServerType(ApiServerManager.ServerType serverType);
    public void onDisabled();
    public void onCompleteSuccess();
    public void onRecoverableFailure(Throwable error);
    public void onUnrecoverableFailure(Throwable error);
}
