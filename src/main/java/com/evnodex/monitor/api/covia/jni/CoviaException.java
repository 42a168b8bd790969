/*
 * Checked exception for failing native calls; a numeric message becomes a CVBM_ERR by ordinal, so
 * "7" gives CVBM_NOT_FOUND, and a null or non-numeric message gives UNKNOWN.
 */
package com.evnodex.monitor.api.covia.jni;

import com.evnodex.monitor.api.covia.jni.CameraConnect.CVBM_ERR;

public class CoviaException extends Exception {

    private static final long serialVersionUID = -4900327118005206156L;
    CVBM_ERR error;

    public CoviaException() {
        super();
    }

    public CoviaException(String errorCode) {
        super(errorCode);
        try {
            error = CameraConnect.CVBM_ERR.values()[Integer.parseInt(errorCode)];
        } catch (NumberFormatException e) {
            error = CameraConnect.CVBM_ERR.UNKNOWN;
        }
    }
    public CVBM_ERR getCvbmError() {
        return error;
    }

}
