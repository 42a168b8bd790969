/*
 * Static helpers for checking input, building app version text, showing toasts, logging out,
 * reading sound length and loading native libraries shipped as assets. Several helpers use
 * ACApplication.self as their context, so the application object must be set up first.
 * performLogout resets the preferences, re-registers for push, logs out of Facebook and then jumps
 * to the sign-up screen. loadLibraryFromAssets copies an asset into private storage and loads it.
 */
package com.evnodex.monitor.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.evnodex.monitor.ACApplication;
import com.evnodex.monitor.AppPreferences;
import com.evnodex.monitor.activities.SignUpActivity;
import com.evnodex.monitor.api.Api;
import com.evnodex.monitor.fragments.ACFragment;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils {

	private static final String TAG = "AppUtils";
	
	public static String verifyTextFieldData(Context context, EditText text) {
		return verifyTextFieldData(context, text, true, false, -1);
	}
    /**
     * Returns null for a null field, for empty text, or, when trimming, for text that is only
     * whitespace. For example, "  ab " gives "ab" and "   " gives null.
     */
    public static String verifyTextFieldData(Context context, EditText text, boolean trim, boolean showToast, int toastMessageId) {
    	String string = null;
    	if(text != null) {
	    	string = text.getText().toString();
	    	if(string == null || string.length() <=0){
	    		string = null;
	    	} else if(trim) {
	    		string = string.trim();
	    		if(string == null || string.length() <=0){
		    		string = null;
		    	}
	    	}
    	}
    	return string;
    }
    
    public static boolean isEmailValid(String email) {
        boolean isValid = false;

        try {

            String expression = "^[a-zA-Z0-9.-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}$";

            Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(email);
            if (matcher.matches()) {
                isValid = true;
            }
        } catch(Exception e) {
            // A null address makes matcher throw, which lands here and gives false.
            LoggingAndAnalytics.log(Log.WARN, TAG, "isEmailValid exception: "+e.toString());
            e.printStackTrace();
        }

        return isValid;
    }
    
    public static String getApplicationVersion() {
        return getApplicationVersion(ACApplication.self);
    }

    public static String getApplicationVersion(Context context) {
        String appVersion;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // For example, versionName "2.1" with versionCode 35 gives "2.1-35"; any failure gives
            // "N/A".
            appVersion = pi.versionName + "-" + pi.versionCode;
        } catch (Exception e) {
            appVersion = "N/A";
            e.printStackTrace();
        }

        return appVersion;
    }

    public static void showToast(final Activity activity, final String message) {
        if (activity != null) {
        	// Posting to the UI thread lets callers on any thread show a toast; a null activity
        	// shows nothing.
        	activity.runOnUiThread(new Runnable() {
        		  public void run() {
        			  Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        		  }
        	});
        }
    }

    public static void performLogout(Context context) {
        performLogout(context, false);
    }

    @SuppressLint("InlinedApi")
	public static void performLogout(Context context, boolean displayPasswordChangeMessage) {
        // reset the client id and update the GCM registration
    	AppPreferences.setClientId(0);
        Api.registerDeviceForGCM(context);
        // log out fb
        FacebookSdk.sdkInitialize(context.getApplicationContext());
        // The SDK is initialized first because LoginManager needs it before logOut.
        LoginManager.getInstance().logOut();
        // go back to login screen
        if(ACApplication.mLatestActivity instanceof ACFragment.ACActivityDialogListener) {
            // This runs only when the latest activity implements the dialog listener; otherwise
            // the state is reset but no screen opens.
            Intent nextScreen = new Intent(context, SignUpActivity.class);
            if(displayPasswordChangeMessage) {
                nextScreen.putExtra("logout_caused_by_password_changed", true);
            }
            // CLEAR_TASK together with NEW_TASK empties the back stack, so Back cannot return to
            // signed-in screens.
            nextScreen.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(nextScreen);
        }
    }

    public static long getSoundDuration(int resId) {
    	// MediaPlayer.create returns null when the resource cannot be opened, which then throws
    	// NullPointerException on the next line. Duration is in milliseconds. The player is only
    	// asked, so it is released at once.
    	MediaPlayer mp = MediaPlayer.create(ACApplication.self, resId);
    	long duration = mp.getDuration();
    	mp.release();
    	return duration;
    }
    
    public static void loadLibraryFromAssets(String assetName) {
    	loadLibraryFromAssets(assetName, assetName);
    }
    
	/**
	 * Copies assets/libs/<assetName> to <filesDir>/<targetName> in 8 KiB chunks, overwriting any
	 * earlier copy, then loads it by absolute path, as System.load requires. An IOException is
	 * printed and the library is not loaded. Errors thrown by System.load itself are not caught.
	 */
	public static void loadLibraryFromAssets(String assetName, String targetName) {
		AssetManager am = ACApplication.self.getAssets();
		InputStream in = null;
		FileOutputStream out = null;
    	try {
    		in = am.open("libs/"+assetName);
            BufferedInputStream bis = new BufferedInputStream(in);
            File privateStorageDir = ACApplication.self.getFilesDir();
            String libPath = privateStorageDir.getAbsolutePath()+"/"+targetName;
            File libFile = new File(libPath);
            if (!libFile.exists()) {
                libFile.createNewFile();
            }
            out = new FileOutputStream(libPath);
            byte buffer[] = new byte[8*1024];
            int read = 0;
            while((read = bis.read(buffer)) > 0) {
              out.write(buffer, 0, read);
            }
            bis.close();
            out.close();
            System.load(libPath);
    	} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Both files are closed also when the copy failed.
			try { if (in != null) in.close(); } catch (IOException e) { }
			try { if (out != null) out.close(); } catch (IOException e) { }
		}
	}
}
