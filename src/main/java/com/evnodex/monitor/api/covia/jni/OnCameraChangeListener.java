/*
 * Notified of camera change codes and of failed camera connections.
 */
package com.evnodex.monitor.api.covia.jni;

public interface OnCameraChangeListener {
    void onCameraChange(int changeTypeCode);
    void onCameraConnectionFailed();
}
