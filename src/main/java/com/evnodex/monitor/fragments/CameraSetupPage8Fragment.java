/*
 * Tells the user that camera setup failed and lists troubleshooting tips. The tips are assembled
 * from string resources when the view is created. The retry button hands control back to the
 * wizard host through CameraSetupFragment.self.retryClicked.
 */
package com.evnodex.monitor.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnodex.monitor.R;

/**
 * Camera setup wizard page to notify the user of failed setup
 * */
public class CameraSetupPage8Fragment extends ACPageFragment implements View.OnClickListener {

	/**
	 * Returns a ACPageFragment instance
	 * */
	public static ACPageFragment newInstance() {
		return new CameraSetupPage8Fragment();		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		View v;		
		v = inflater.inflate(R.layout.fragment_camera_setup_8, container, false);
		super.onCreateView(v);
		onCreate(savedInstanceState, v);
		return v;		
	}

	private void onCreate(Bundle savedInstanceState, View v) {
		super.onCreate(savedInstanceState);		
		v.findViewById(R.id.ui_setup_retry_button).setOnClickListener(this);
		TextView tv = (TextView)v.findViewById(R.id.ui_retry_instructions);
		// Builds the list at runtime. The text starts with a newline, and every tip is prefixed by
		// two spaces and a U+2022 bullet. Newlines separate the tips, and the last one has none
		// after it.
		tv.setText("\n  \u2022 " + getString(R.string.align_the_qr_code_with_the_camera_lens) + "\n" +
				   "  \u2022 " + getString(R.string.keep_the_qr_code_10_inches_from_the_camera_while_scanning) + "\n" +
				   "  \u2022 " + getString(R.string.reduce_glare_by_scanning_the_qr_code_away_from_open_windows_with_lots_of_light) + "\n" +
				   "  \u2022 " + getString(R.string.verify_your_wireless_network_name_and_password_are_correct) + "\n" +
				   "  \u2022 " + getString(R.string.verify_your_wireless_network_is_2_4ghz));
	}

	@Override
	public String getTitle() {
		return getString(R.string.camera_setup_failed);
	}

	@Override
	public void onClick(View clickedView) {
		if (clickedView.getId() == R.id.ui_setup_retry_button) {
			// This page only forwards the press; what a retry does is decided by the wizard host.
			CameraSetupFragment.self.retryClicked();
		}
	}
}
