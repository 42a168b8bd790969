/*
 * Callback for asynchronous API work: a result object, or the failure cause.
 */
package com.evnodex.monitor.api;

public interface ApiListener {
    void onSuccess(Object o);

    void onFailure(Throwable throwable);
}
