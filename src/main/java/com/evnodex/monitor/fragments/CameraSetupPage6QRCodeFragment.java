/*
 * Shows the setup wizard's QR code page. onCreateView inflates the layout and then runs the
 * private onCreate. That method reads the stored network configuration and client id, builds
 * newline-separated key=value text, renders it as a bitmap and enlarges the image in landscape.
 * Selecting the page keeps the screen on and starts a 60 second countdown in mTimeLeft. When the
 * countdown ends, the phone vibrates and the wizard advances through CameraSetupFragment.self.
 * Deselecting cancels the timer and lets the screen sleep again. onSelected relies on mTimeLeft,
 * so the view must be created before the page is selected.
 */
package com.evnodex.monitor.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evnodex.monitor.AppPreferences;
import com.evnodex.monitor.R;
import com.evnodex.monitor.model.UserNetworkConfiguration;
import com.evnodex.monitor.util.LoggingAndAnalytics;
import com.evnodex.monitor.util.QRCodeGenerator;

/**
 * Camera setup wizard page to display an optional QR code for speedy camera setup
 * */
public class CameraSetupPage6QRCodeFragment extends ACPageFragment {
	
	/**
	 * Seconds shown on the countdown label; set to 60 on every selection and decremented by each
	 * tick.
	 */
	private int mCountDownFrom = 0;
	/**
	 * Kept so onDeselected can cancel it; null after cancellation.
	 */
	private CountDownTimer mCountDownTimer;
	private TextView mTimeLeft;

	/**
	 * Returns a ACPageFragment instance
	 * */
	public static ACPageFragment newInstance() {
		return new CameraSetupPage6QRCodeFragment();		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		View v;
		v = inflater.inflate(R.layout.fragment_camera_setup_6_qr_code, container, false);
		super.onCreateView(v);
		// Private setup step that runs with the freshly inflated view so it can look up child
		// views; it calls the base onCreate itself.
		onCreate(savedInstanceState, v);
		return v;		
	}

	@Override
	public String getTitle() {
		return getString(R.string.step_5_of_5);		
	}

	private void onCreate(Bundle savedInstanceState, View v) {
		super.onCreate(savedInstanceState);		
		
		mTimeLeft = (TextView)v.findViewById(R.id.ui_time_left);
		
		// Encode the user's network settings for a QR code
		UserNetworkConfiguration config = AppPreferences.getUserNetworkConfiguration();
		// Every entry is one KEY=value line ending in a newline; the SSID goes in the WI line and
		// the client id in the PI line.
		String qr_contents = "";
		qr_contents += "IF=1\n";
		qr_contents += "IT=1\n";
		qr_contents += "WI=" + config.getSSID() + "\n"; 
		// When the password is empty the WP line is left out entirely rather than written with no
		// value.
		if (!config.getPassword().equals("")) qr_contents += "WP=" + config.getPassword() + "\n";
		qr_contents += "DT=1\n";
		qr_contents += "TZ=0\n";
		qr_contents += "PI=" + AppPreferences.getClientId() + "\n";		
		LoggingAndAnalytics.log(TAG, "Encoding QR code for network: " + config.getSSID());
   	    Bitmap qr_code = QRCodeGenerator.createQRCode(qr_contents);
   	    // A null bitmap leaves the image view as the layout defines it and skips the landscape
   	    // sizing.
   	    if (qr_code != null) {
   	    	ImageView img_view = (ImageView)v.findViewById(R.id.ui_qr_ganerated_image_defult);
   	        img_view.setImageBitmap(qr_code);
   	     // Scale the qr code for landscape mode
    	    if (useLandscapeLayout()) {
    	    	// Target physical size; multiplying by each axis's dpi gives pixels, e.g. 1.75 ×
    	    	// 320 dpi rounds to 560 px.
    	    	float inches = 1.75f;
    	    	DisplayMetrics metrics = new DisplayMetrics();
    	    	getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	    	float xDpi = metrics.xdpi;
    	    	float yDpi = metrics.ydpi;
    	    	int inchesInPxX = Math.round(inches * xDpi);
    	    	int inchesInPxY  = Math.round(inches * yDpi);
    	    	// The cast requires the image view's parent to be a RelativeLayout.
    	    	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)img_view.getLayoutParams();
    	    	params.height = inchesInPxY;
    	    	params.width = inchesInPxX;
    	    	img_view.setLayoutParams(params);
    	    }   	        
   	    }   	   
	}
	
	@Override
	public void onSelected() {
		super.onSelected();
		keepScreenOn();
		
		mCountDownFrom = 60;
		
		String countdown = "" + mCountDownFrom;
		mTimeLeft.setText(countdown);
		
		// 60 × 1000 = 60 000 ms total with a tick every 1000 ms.
		mCountDownTimer = new CountDownTimer(mCountDownFrom * 1000, 1000) {			
			@Override
			public void onTick(long millisUntilFinished) {
				// Post-decrement shows the value before subtracting, so the first tick displays 60
				// again and leaves 59 for the next.
				String timeLeft = "" + mCountDownFrom--;
				mTimeLeft.setText(timeLeft);
			}
			
			@Override
			public void onFinish() {
				vibrate();
				// Advances the wizard without any user action once the time runs out.
				CameraSetupFragment.self.continueClicked();				
			}			
		}.start();
	}
	
	@Override
	public void onDeselected() {
		super.onDeselected();
		// The null check covers deselection when no timer is running.
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
			mCountDownTimer = null;
		}
		allowScreenSleep();
	}	
}
