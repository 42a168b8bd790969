/*
 * Loads native codec libraries when the class initializes, then passes string arguments to native
 * code through run.
 */
package uk.co.brademex.videokit;

import com.evnodex.monitor.util.AppUtils;

public final class Videokit {

	static
	{
        System.loadLibrary("faac");
        AppUtils.loadLibraryFromAssets("libopencore-amrnb.so.0");
        AppUtils.loadLibraryFromAssets("libopencore-amrwb.so.0");
        System.loadLibrary("videokit");
	}

	public native void run(String[] args);
}
