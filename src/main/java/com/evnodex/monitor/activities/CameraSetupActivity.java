/*
 * Modal screen that only shows the camera setup layout when created.
 */
package com.evnodex.monitor.activities;

import android.os.Bundle;

import com.evnodex.monitor.R;

public class CameraSetupActivity extends ACModalActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ui_camera_setup);
	}
}
