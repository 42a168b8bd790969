/*
 * Runs the live camera screen: it passes camera list, group, playback and settings events on to
 * the camera fragment in the center pane and to the settings fragment. In the landscape layout it
 * adds both fragments itself at creation, and most forwarders skip the call when the fragment is
 * absent. A camera picked from a list goes to the camera fragment, or, while the center pane shows
 * the group grid, to startCameraFromGroup. That method writes the chosen camera and resume flags
 * into CameraViewFragment's static state, disconnects the other managers and pops the center pane.
 * onPause reads the same static state to decide whether to pause the stream or clear the resume
 * flags.
 */
package com.evnodex.monitor.activities;

import android.os.Bundle;

import com.evnodex.monitor.R;
import com.evnodex.monitor.api.covia.CameraManagerFactory;
import com.evnodex.monitor.api.covia.CameraManagerImpl;
import com.evnodex.monitor.fragments.ACFragment;
import com.evnodex.monitor.fragments.CameraSettingsFragment;
import com.evnodex.monitor.fragments.CameraViewFragment;
import com.evnodex.monitor.fragments.CamerasGroupViewFragment;
import com.evnodex.monitor.fragments.CamerasListFragment;
import com.evnodex.monitor.model.Camera;

public class CameraViewActivity extends CameraSettingsActivity implements
        CamerasList,
        CameraViewFragment.CameraViewActivityListener,
        CamerasGroupViewFragment.OnCameraSelectedFromGroupListener {

    // Fragments	-----------------------------------------------------------------------------------------------------------------------------------

    @Override
    public CameraViewFragment getCameraFragment() {
        // Looks up the center landscape pane as a CameraViewFragment; the guarded callers below
        // treat a null result as no camera fragment being shown.
        return (CameraViewFragment) super.getFragment(R.id.land_pane_center, CameraViewFragment.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Uses the parent's two-argument onCreate with the camera view layout instead of calling
        // setContentView here.
        super.onCreate(savedInstanceState, R.layout.ui_camera_view);

        // Only the landscape layout gets the camera and settings fragments added here, and
        // updateMenu runs after both are shown.
        if (useLandscapeLayout()) {
            showFragment(new CameraViewFragment());
            showFragment(new CameraSettingsFragment());
            updateMenu();
        }
    }

    @Override
    public void onPause() {

        super.onPause();

        // With a shared camera set, the camera fragment pauses it; without one, the static resume
        // flags are reset to false and 0 for the next resume.
        if (CameraViewFragment.sharedCamera() != null) {
            if (getCameraFragment() != null) {
                getCameraFragment().onPauseCamera();
            }
        } else {
            CameraViewFragment.restartVideoOnResume = false;
            CameraViewFragment.audioVolumeOnResume = 0;
        }
    }

    @Override
    protected void reinitView() {

    }

    @Override
    public void reloadCameras(boolean dismissDialogs) {
        // The list is only looked up in the left landscape pane, so in other layouts a reload
        // request is dropped.
        if (useLandscapeLayout()) {
            CamerasListFragment camerasListFragment = (CamerasListFragment) getFragment(R.id.land_pane_left, CamerasListFragment.class);
            if (camerasListFragment != null) {
                camerasListFragment.reloadCameras(dismissDialogs);
            }
        }
    }

    @Override
    public void showCamerasList(boolean expand) {
        // Has no null check, unlike most forwarders here, so the camera fragment must already be
        // in the center pane.
        getCameraFragment().showCamerasList(expand);
    }

    @Override
    public void startCameraFromList(Bundle data) {

        // A bundle that is null or lacks the camera extra is ignored.
        if (data != null && data.containsKey(ACFragment.EXTRA_CAMERA)) {

            Camera camera = (Camera) data.getSerializable(ACFragment.EXTRA_CAMERA);

            // While the center pane shows the group grid, the pick goes through the group path,
            // which also pops that pane, instead of straight to the camera fragment.
            if (getFragment(R.id.land_pane_center) instanceof CamerasGroupViewFragment) {
                startCameraFromGroup(camera);
            } else {
                getCameraFragment().startCameraFromList(camera);
            }
        }
    }

    @Override
    public void startCameraFromGroup(Camera camera) {

        // Must come first, because the next line reads the manager of the shared camera.
        CameraViewFragment.setSharedCamera(camera);

        // Video restarts on resume only if the chosen camera's manager is already playing; audio
        // volume on resume is set to 100.
        CameraViewFragment.restartVideoOnResume = CameraViewFragment.sharedCamera().getManager().isPlayingVideo();
        CameraViewFragment.audioVolumeOnResume = 100;

        // The manager whose camera id equals the chosen camera's gets isStarting(false); every
        // other manager is disconnected.
        for (CameraManagerImpl manager : CameraManagerFactory.getAll()) {
            if (manager.getCameraId().equals(camera.getId())) {
                manager.isStarting(false);
            } else {
                manager.disconnect();
            }
        }

        // Pops the center pane's back stack so the group grid is removed.
        ACFragment.popStack(this, R.id.land_pane_center);
    }

    @Override
    public void selectCamera(Camera camera) {
        // Asks the left-pane list to show the latest data for this camera id, if the list is
        // present.
        CamerasListFragment camerasListFragment = (CamerasListFragment) getFragment(R.id.land_pane_left, CamerasListFragment.class);
        if (camerasListFragment != null) {
            camerasListFragment.showLatestData(camera.getId());
        }
    }

    @Override
    public void showUpdatedScreenForVideo() {
        if (getCameraFragment() != null) {
            getCameraFragment().showUpdatedScreenForVideo();
        }
    }

    @Override
    public void pauseCamera() {
        if (getCameraFragment() != null) {
            getCameraFragment().pauseCamera();
        }
    }

    @Override
    public void stopCamera() {
        if (getCameraFragment() != null) {
            getCameraFragment().stopCamera();
        }
    }

    @Override
    public void disconnect(boolean reloadCameras) {
        // Resets the settings fragment's scroll position after the camera fragment disconnects.
        if (getCameraFragment() != null) {
            getCameraFragment().disconnect(reloadCameras);
        }
        if (getSettingsFragment() != null) {
            getSettingsFragment().resetScrollPosition();
        }
    }

    @Override
    public void updateSettingsView() {
        if (getSettingsFragment() != null) {
            getSettingsFragment().updateSettingsView();
        }
    }

    @Override
    public void setSettingsUiContents() {
        if (getCameraFragment() != null) {
            getCameraFragment().setSettingsUiContents();
        }
    }

    @Override
    public void restoreScrollPosition() {
        if (getSettingsFragment() != null) {
            getSettingsFragment().restoreScrollPosition();
        }
    }

    @Override
    public void fixViewForSlidingMenu() {
        if (getCameraFragment() != null) {
            getCameraFragment().fixViewForSlidingMenu();
        }
    }

}
