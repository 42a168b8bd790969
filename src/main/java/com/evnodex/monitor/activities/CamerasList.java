package com.evnodex.monitor.activities;

/**
 * Implemented by screens that show a camera list they can reload.
 */
public interface CamerasList {

    /**
     * dismissDialogs is passed unchanged to the list fragment.
     */
    public void reloadCameras(boolean dismissDialogs);

}
