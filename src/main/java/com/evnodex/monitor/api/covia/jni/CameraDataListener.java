/*
 * Receives native callbacks from CameraConnect streams and monitoring: media buffers with size and
 * timestamp, plus sensor, info and lullaby events.
 */
package com.evnodex.monitor.api.covia.jni;

import java.nio.ByteBuffer;

public interface CameraDataListener {

    void receivedData(int direction, ByteBuffer byteBuffer, long timestamp, int width, int height);

    void receivedSensorInfo(int event, int value);

    void receivedInfo(int event, int value);

    void receivedLullabyInfo(int lullabyEvent);

    String getCameraId();
}
