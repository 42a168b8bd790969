/*
 * Shows a blinking camera animation while the camera finishes configuring. Selecting the page
 * starts a one-hour timer that swaps the camera image once per second. Both the stopped-flashing
 * button and the end of the timer advance the wizard through CameraSetupFragment.self. Deselecting
 * cancels the timer.
 */
package com.evnodex.monitor.fragments;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evnodex.monitor.R;

/**
 * Camera setup wizard page to display an animation while waiting for the camera to configure
 * */

public class CameraSetupPage7Fragment extends ACPageFragment implements View.OnClickListener {

	private CountDownTimer mCountDownTimer;
	private ImageView mCameraImageView;
	/**
	 * Tick counter whose parity picks the frame; reset to 0 on every selection so the animation
	 * always starts on the same image.
	 */
	private int mTimeElapsed = 0;
	
	/**
	 * Returns a ACPageFragment instance
	 * */
	public static ACPageFragment newInstance() {
		return new CameraSetupPage7Fragment();		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		View v;		
		v = inflater.inflate(R.layout.fragment_camera_setup_7, container, false);
		super.onCreateView(v);
		onCreate(savedInstanceState, v);
		return v;		
	}	
	
	private void onCreate(Bundle savedInstanceState, View v) {
		super.onCreate(savedInstanceState);		
		mCameraImageView = (ImageView) v.findViewById(R.id.ui_camera_imageview);
		v.findViewById(R.id.ui_setup_stopped_flashing_button).setOnClickListener(this);		
	}

	@Override
	public String getTitle() {
		return getString(R.string.completing_camera_setup);		
	}

	@Override
	public void onClick(View clickedView) {
		if (clickedView.getId() == R.id.ui_setup_stopped_flashing_button) {
			CameraSetupFragment.self.continueClicked();
		}
	}

	@Override
	public void onSelected() {
		super.onSelected();
		mTimeElapsed = 0;
		
		// One hour at one-second ticks, so in practice the animation runs until the button is
		// pressed or the page is deselected.
		mCountDownTimer = new CountDownTimer(60*60*1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Even counts show the dark image and odd counts the glowing one: ticks 0, 1, 2
				// give off, on, off.
				if (mTimeElapsed++ % 2 == 0) {
					mCameraImageView.setImageResource(R.drawable.camera_not_glowing);
				} else {
					mCameraImageView.setImageResource(R.drawable.camera_glowing);
				}				
			}
			
			@Override
			public void onFinish() {
				// Advances only if the fragment is still attached to an activity when the hour
				// ends.
				if (isAdded()) {
					CameraSetupFragment.self.continueClicked();
				}
			}
		}.start();
	}
	
	@Override
	public void onDeselected() {
		super.onDeselected();
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
			mCountDownTimer = null;
		}
	}
}
