/*
 * Checks that a numeric message is read as an error ordinal ("3" gives CVBM_NOT_READY) and that a
 * non-numeric message gives UNKNOWN.
 */
package com.evnodex.monitor.api.covia.jni;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CoviaExceptionTest {

    @Test
    public void messageIsReadAsAnErrorOrdinal() {
        assertEquals(CameraConnect.CVBM_ERR.CVBM_NOT_READY, new CoviaException("3").getCvbmError());
        assertEquals(CameraConnect.CVBM_ERR.UNKNOWN, new CoviaException("timeout").getCvbmError());
    }
}
