/*
 * Maps a camera resolution enum constant to its pixel width and height; any constant other than
 * the three handled leaves both at 0.
 */
package com.evnodex.monitor.model;

import com.evnodex.monitor.api.covia.jni.CameraConnect.CVBM_RESOLUTION;

public class Resolution {
	public int width;
	public int height;
	public CVBM_RESOLUTION cvbm;
	
	public Resolution(CVBM_RESOLUTION cvbm) {
		this.cvbm = cvbm;
		if(cvbm == CVBM_RESOLUTION._1280x720) {
			this.width = 1280;
			this.height = 720;
		} else if(cvbm == CVBM_RESOLUTION._640x360) {
			this.width = 640;
			this.height = 360;
		} else if(cvbm == CVBM_RESOLUTION._320x180) {
			this.width = 320;
			this.height = 180;
		}
	}
}
