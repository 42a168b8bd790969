/*
 * Keeps one camera manager per camera id and prepares the native video stack. getManagerForCamera
 * creates managers on demand and caches them in a shared static map. init copies a license asset
 * into the app's data directory, then loads the native libraries. It picks one of two H264 decoder
 * builds by whether the CPU reports NEON, then initializes CameraConnect.
 */
package com.evnodex.monitor.api.covia;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.evnodex.monitor.api.covia.jni.CameraConnect;
import com.evnodex.monitor.api.covia.jni.CoviaException;
import com.evnodex.monitor.model.Camera;
import com.evnodex.monitor.util.AppUtils;
import com.evnodex.monitor.util.LoggingAndAnalytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class CameraManagerFactory {

  private static final String TAG = "CameraManagerFactory";

  /**
   * Keyed by camera id; getManagerForCamera creates and reads entries while synchronized on this
   * map.
   */
  private static Map<String, CameraManagerImpl> cameraManagers = new HashMap<>();

  public static CameraManagerImpl getManagerForCamera(Camera camera) {
    synchronized (cameraManagers) {
      String cameraId = camera.getId();
      // Creates a manager when the id is absent or mapped to null, so repeated calls with the same
      // id return the same instance.
      if (!cameraManagers.containsKey(cameraId) || cameraManagers.get(cameraId) == null) {
        cameraManagers.put(cameraId, new CameraManagerImpl(camera));
      }
      return cameraManagers.get(cameraId);
    }
  }

  /**
   * Returns the map's values view, which reflects managers added later.
   */
  public static Collection<CameraManagerImpl> getAll() {
    return cameraManagers.values();
  }

  @SuppressLint("SdCardPath")
  private static void copyLicense(Application application) {
    // FIXME: always seems to try copying the license
    final String assetName = "voVidDec.dat";
    // The target directory is refined step by step: first a fixed path, then the parent of the
    // files dir, then the package's dataDir. If the package lookup throws, the files-dir parent is
    // kept.
    String appDir = "/data/data/" + application.getPackageName();
    try {
      appDir = application.getFilesDir().getParentFile().getPath();
      PackageInfo p = application.getPackageManager().getPackageInfo(application.getPackageName(),
          0);
      appDir = p.applicationInfo.dataDir;
    } catch (PackageManager.NameNotFoundException ignored) {
    }
    final String voVidDecLicenseFullPath = appDir + "/" + assetName;
    InputStream is = null;
    FileOutputStream os = null;
    try {
      is = application.getAssets().open(assetName);
      os = new FileOutputStream(new File(voVidDecLicenseFullPath));

      // read returns -1 at end of stream; each chunk writes only the count bytes actually read.
      final byte[] buf = new byte[4096];
      // copy the asset into the app data directory in chunks
      while (true) {
        final int count = is.read(buf);
        if (count == -1) {
          break;
        }
        os.write(buf, 0, count);
      }
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      // Each stream is closed in its own try, so a failure closing one still lets the other close;
      // the output is flushed before closing.
      if (is != null) {
        try {
          is.close();
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }
      if (os != null) {
        try {
          os.flush();
          os.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  public static void init(Application application) {
    copyLicense(application);

    System.loadLibrary("ffmpeg");        // this is for ffmpeg Libs
    System.loadLibrary("openfec");       // this is for open-fec Lib
    System.loadLibrary("IOTCAPIs");
    System.loadLibrary("RDTAPIs");

    // Both variants are loaded under the same target name libvoH264Dec.so, so the loads that
    // follow see one name either way.
    if (supportsNeon()) {
      LoggingAndAnalytics.log(TAG, "Using NEON version of libvoH264Dec (V7)");
      AppUtils.loadLibraryFromAssets("libvoH264DecV7.so", "libvoH264Dec.so");
    } else {
      LoggingAndAnalytics.log(TAG, "Using non-NEON version of libvoH264Dec (V6)");
      AppUtils.loadLibraryFromAssets("libvoH264DecV6.so", "libvoH264Dec.so");
    }
    System.loadLibrary("openh264");      // this is for openh264 video Dec
    System.loadLibrary("voVidDec");      // this is for video Dec
    System.loadLibrary("cvbm");
    System.loadLibrary("cvbmJNI");

    // A failed initialize is only logged; enableDebugLogging is then skipped and init returns
    // normally.
    try {
      CameraConnect.initialize();
      CameraConnect.enableDebugLogging();
    } catch (CoviaException e) {
      LoggingAndAnalytics.log(Log.ERROR, TAG, "CVBM_Initialize failed.");
    }

  }

  // checks the "Features" lines of /proc/cpuinfo for NEON support
  private static boolean supportsNeon() {
    boolean neon = false;
    StringBuffer features = new StringBuffer();
    File cpuInfo = new File("/proc/cpuinfo");
    if (cpuInfo.exists()) {
      try {
        BufferedReader reader = new BufferedReader(new FileReader(cpuInfo));
        String line;
        while ((line = reader.readLine()) != null) {
          // Keeps lines longer than 8 characters that start with "Features", e.g. "Features : half
          // thumb neon". If /proc/cpuinfo is missing or unreadable, nothing is kept and the result
          // is false, which selects V6.
          if (line.length() > 8 && line.substring(0, 8).equals("Features")) {
            features.append(line + "\n");
          }
        }
        reader.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    if (features.toString().contains("neon")) {
      neon = true;
    }
    return neon;
  }
}
