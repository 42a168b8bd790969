/*
 * Binary-response base that passes the downloaded bytes to onCompleteSuccess and sends every
 * failure form, after an error log, to onUnrecoverableFailure. It keeps no retry count and does
 * not switch servers. The constructor passes the allowed content types on to the library class.
 */
package com.evnodex.monitor.api;

import android.util.Log;

import com.evnodex.monitor.util.LoggingAndAnalytics;
import com.loopj.android.http.BinaryHttpResponseHandler;

public abstract class ACBinaryHttpResponseHandler extends BinaryHttpResponseHandler {

    public ACBinaryHttpResponseHandler(String[] allowedContentTypes) {
        super(allowedContentTypes);
    }

    public void onDisabled() {
    }

    @Override
    public final void onSuccess(byte[] binaryData) {
        onCompleteSuccess(binaryData);
    }

    @Override
    public final void onFailure(Throwable error) {
        LoggingAndAnalytics.log(Log.ERROR, "Api", error.getLocalizedMessage());
        onUnrecoverableFailure(error);
    }

    @Override
    public final void onFailure(Throwable error, byte[] binaryData) {
        // The byte and text failure forms both lead to onFailure(Throwable), so logging and
        // handling happen in one place.
        onFailure(error);
    }

    @Override
    public final void onFailure(Throwable error, String content) {
        onFailure(error);
    }

    /**
     * Called with the received data on success.
     */
    public abstract void onCompleteSuccess(byte[] binaryData);

    /**
     * Fired when the error is unrecoverable.
     */
    public abstract void onUnrecoverableFailure(Throwable error);
}
