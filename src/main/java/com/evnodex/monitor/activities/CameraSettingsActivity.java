/*
 * Forwards each settings callback it overrides to a cached CameraSettingsFragment, and does
 * nothing when no fragment is available. The cache is filled either by the fragment through
 * setSettingsFragment or lazily by a getFragment lookup on first use.
 */
package com.evnodex.monitor.activities;

import android.widget.RelativeLayout;

import com.evnodex.monitor.fragments.CameraSettingsFragment;
import com.evnodex.monitor.util.LoggingAndAnalytics;

public abstract class CameraSettingsActivity extends ACMenuActivity implements CameraSettingsFragment.CameraSettingsActivityListener {

	// Cache fragments to avoid constant lookups
	private CameraSettingsFragment mSettingsFragment	=	null;

	/**
	 * Repeats the getFragment lookup on every call while the cache is null and keeps the first
	 * non-null result; if no fragment is found, null is returned.
	 */
	public CameraSettingsFragment getSettingsFragment() {
		if(mSettingsFragment == null) {
			mSettingsFragment = (CameraSettingsFragment)super.getFragment(CameraSettingsFragment.class);
		}
		return mSettingsFragment;
	}

	@Override
	public void setSettingsFragment(CameraSettingsFragment fragment) {
		// A fragment set here replaces the cached one and stops further lookups; passing null
		// makes the next getSettingsFragment look up again.
		mSettingsFragment	=	fragment;
	}

	@Override
	public void showAllSettings() {
		if(getSettingsFragment() != null) getSettingsFragment().showAllSettings();
	}

	@Override
	public void setNightVisionSetting(final int resultCode) {
		if(getSettingsFragment() != null) getSettingsFragment().setNightVisionSetting(resultCode);
	}

	@Override
	public void setSensorSensitivitySetting(final int resultCode) {
		if(getSettingsFragment() != null) getSettingsFragment().setSensorSensitivitySetting(resultCode);
	}


	@Override
	public void resetNewFirmwareDeclinedState() {
		// Clears the fragment's declinedFirmwareUpdate flag directly rather than through a method.
		if(getSettingsFragment() != null) getSettingsFragment().declinedFirmwareUpdate = false;
	}

	@Override
	public void showSettingsEmptyView(int viewToShow) {
		if( getSettingsFragment() != null ) {
			getSettingsFragment().showSettingsEmptyView(viewToShow);
		}
	}

	@Override
	public void setSeekBarMotionSensor(RelativeLayout rlLayout) {
		if( getSettingsFragment() != null ) {
			// Logs the layout and the fragment before forwarding, so each call shows in the log.
			LoggingAndAnalytics.log(TAG, "DBG setSeekBarMotionSensor(" + rlLayout + ") for fragment = " + getSettingsFragment());
			getSettingsFragment().setSeekBarMotionSensor(rlLayout);
		}
	}

	@Override
	public void registerNewFirmwareCheckNotification() {
		if( getSettingsFragment() != null ) {
			getSettingsFragment().registerNewFirmwareCheckNotification();
		}
	}

	@Override
	public void updateSettingsView() {
		if( getSettingsFragment() != null ) {
			getSettingsFragment().updateSettingsView();
		}
	}

	@Override
	public void updateSettingsViewForLullaby() {
		if( getSettingsFragment() != null ) {
			getSettingsFragment().updateSettingsViewForLullaby();
		}
	}

	@Override
	public void updateSettingsViewForMotionSensor() {
		if( getSettingsFragment() != null ) {
			getSettingsFragment().updateSettingsViewForMotionSensor();
		}
	}

	@Override
	public void updateVolumeSlider(int volume) {
		if( getSettingsFragment() != null ) {
			getSettingsFragment().updateVolumeSlider(volume);
		}
	}

	@Override
	public void motionTick(final CameraSettingsFragment.MOTION_TICK_TIMER_STATUS eStatus) {
		// The timer status passes straight through; with no fragment the tick is dropped.
		if( getSettingsFragment() != null ) {
			getSettingsFragment().motionTick(eStatus);
		}
	}
}
