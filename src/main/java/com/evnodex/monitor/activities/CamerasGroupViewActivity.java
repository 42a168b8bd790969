/*
 * Lets the user pick one camera from a group of cameras. On a pick it disconnects every other
 * camera manager, then returns the chosen camera under EXTRA_CAMERA with result code
 * RES_CODE_SELECT_FROM_GROUP.
 */
package com.evnodex.monitor.activities;

import android.content.Intent;
import android.os.Bundle;

import com.evnodex.monitor.R;
import com.evnodex.monitor.api.covia.CameraManagerFactory;
import com.evnodex.monitor.api.covia.CameraManagerImpl;
import com.evnodex.monitor.fragments.ACFragment;
import com.evnodex.monitor.fragments.CamerasGroupViewFragment;
import com.evnodex.monitor.model.Camera;

public class CamerasGroupViewActivity extends ACModalActivity implements CamerasGroupViewFragment.OnCameraSelectedFromGroupListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_cameras_group_view);
    }

    @Override
    public void startCameraFromGroup(Camera camera) {

        // Matches managers by camera id with equals, so each manager's getCameraId must be
        // non-null.
        for (CameraManagerImpl manager : CameraManagerFactory.getAll()) {
            if (manager.getCameraId().equals(camera.getId())) {
                manager.isStarting(false);
            } else {
                manager.disconnect();
            }
        }

        Intent data = new Intent();
        data.putExtra(ACFragment.EXTRA_CAMERA, camera);
        // The caller reads the camera back from the EXTRA_CAMERA key of this intent.
        finishWithResult(ACFragment.RES_CODE_SELECT_FROM_GROUP, data);
    }
}
