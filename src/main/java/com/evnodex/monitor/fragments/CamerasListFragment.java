/*
 * Shows the user's camera groups and cameras as one sectioned, selectable list, and is the launch
 * point for adding cameras, adding groups, editing the list and opening a camera or group. On each
 * resume, reloadCameras fetches the camera list from the server and stores it in AppPreferences,
 * then showLatestData rebuilds the containers rows from AppPreferences, enables or disables the
 * add-group button and binds a fresh adapter. The containers list is shared state: onItemClick
 * reads it by position, so it must be the same list the adapter was built from. Each navigation
 * action opens a fragment in landscape layouts and an activity otherwise.
 */
package com.evnodex.monitor.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evnodex.monitor.AppPreferences;
import com.evnodex.monitor.R;
import com.evnodex.monitor.activities.CameraSetupActivity;
import com.evnodex.monitor.activities.CamerasGroupViewActivity;
import com.evnodex.monitor.activities.CamerasList;
import com.evnodex.monitor.activities.EditCamerasListActivity;
import com.evnodex.monitor.activities.EditGroupActivity;
import com.evnodex.monitor.activities.adapter.CamerasListAdapter;
import com.evnodex.monitor.api.ACJsonHttpResponseHandler;
import com.evnodex.monitor.api.Api;
import com.evnodex.monitor.api.covia.CameraManagerFactory;
import com.evnodex.monitor.api.covia.CameraManagerImpl;
import com.evnodex.monitor.model.Camera;
import com.evnodex.monitor.model.CameraContainer;
import com.evnodex.monitor.model.CamerasGroup;
import com.evnodex.monitor.util.LoggingAndAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CamerasListFragment extends ACModalFragment implements CamerasList, AdapterView.OnItemClickListener {

    @Override
    public int getPane() {
        return R.id.land_pane_left;
    }

    private TextView mTxtMessage;
    private ImageButton mBtnAddCamera;
    private ImageButton mBtnAddGroup;
    private ImageView mBtnOptions;
    /**
     * Rows in display order: groups, then cameras, with a message row standing in for an empty
     * section. It is refilled in place by mapDataIntoContainer on every refresh.
     */
    protected List<CameraContainer> containers;
    private ListView mListViewData;
    private LinearLayout mScreenFooter;
    protected CamerasListAdapter camerasListAdapter;
    private List<Camera> mCameras;
    private List<CamerasGroup> mGroups;
    /**
     * Compared against group names and camera ids; the matching row is flagged selected. Null
     * flags no row.
     */
    private String selectedCameraOrGroup = null;

    public CamerasListFragment() {
        super();
    }

    @Override
    protected boolean prepHeaderRightButton(ImageView button) {
        // The options icon goes on the header's right button, which onCreate looks up as
        // mBtnOptions and onClick routes to the edit screen.
        button.setImageResource(R.drawable.options_nav_right);
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_cameras_list, container, false);
        super.onCreateView(v);
        // A helper of this class, not the lifecycle onCreate. It runs after super.onCreateView(v)
        // has processed the inflated view.
        onCreate(savedInstanceState, v);
        return v;
    }


    public void onCreate(Bundle savedInstanceState, View v) {

        setupModalHeader(v, getString(R.string.select_a_camera));

        mBtnOptions = (ImageView) v.findViewById(R.id.ui_header_right_btn);

        if (mBtnOptions != null) {
            mBtnOptions.setOnClickListener(this);
        }

        mScreenFooter = (LinearLayout) v.findViewById(R.id.ui_cameras_list_footer);
        if (mScreenFooter != null) {
            mScreenFooter.setVisibility(View.VISIBLE);
        }

        mBtnAddCamera = (ImageButton) v.findViewById(R.id.ui_my_camera_footer_btn_camera);
        if (mBtnAddCamera != null) mBtnAddCamera.setOnClickListener(this);

        mBtnAddGroup = (ImageButton) v.findViewById(R.id.ui_my_camera_footer_btn_group);
        if (mBtnAddGroup != null) mBtnAddGroup.setOnClickListener(this);

        mTxtMessage = (TextView) v.findViewById(R.id.ui_my_camera_contents_txt_info);

        mListViewData = (ListView) v.findViewById(R.id.ui_my_camera_contents_list_items);
        // Row clicks are resolved through containers by position in onItemClick.
        mListViewData.setOnItemClickListener(this);

        // A camera id or group name passed in as "selected" is highlighted when the rows are
        // built.
        if (hasExtra("selected")) {
            selectedCameraOrGroup = getIntent().getStringExtra("selected");
        }

        // Fills the list from the cached AppPreferences data straight away; onResume then
        // refreshes it from the server.
        showLatestData();
    }

    @Override
    public void onResume() {
        // Captured before super.onResume() runs. It is false after onActivityResult has marked the
        // screen obscured on return from camera setup. On a first load in portrait with no cached
        // cameras, camera setup opens straight away; on a return, a loading dialog covers the
        // reload.
        boolean firstLoad = !wasObscured();

        super.onResume();

        if (firstLoad) {
            if (AppPreferences.getCameras().size() == 0 && !useLandscapeLayout()) {
                showCameraSetup();
            }
        } else {
            showDialogLoading();
        }
        // dismissDialogs is true only on the return path, where the loading dialog was shown, so
        // the fetch closes it when it ends.
        reloadCameras(!firstLoad);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Came back from add a camera screen
        if (requestCode == REQ_CODE_ADD_CAMERA) {
            // Marking the fragment obscured makes the next onResume reload the list behind a
            // loading dialog.
            setObscured(true);
        }

        // Came back from the group view with a camera to show
        if (requestCode == REQ_CODE_GROUP_SELECTED) {
            // The group view returns a "camera" extra when the user picked a camera there.
            if (resultCode == RES_CODE_SELECT_FROM_GROUP) {
                // A camera picked inside the group view opens directly, without going back through
                // the list.
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null && bundle.containsKey("camera")) {
                        Camera camera = (Camera) bundle.getSerializable("camera");
                        showMyCameraScreen(camera);
                    }
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void reloadCameras(final boolean dismissDialogs) {
            // Fetch the cameras from AngelCare
            Api.getCamerasForUser(new ACJsonHttpResponseHandler() {
                @Override
                public void onCompleteSuccess() {
                    // Both the success and the JSON-parse-failure paths dismiss dialogs when
                    // asked, so the loading dialog never outlives the request. The UI is touched
                    // only while the fragment is visible.
                    JSONArray response = getResponseArray();
                    try {
                        // Got camera list
                        AppPreferences.setCameras(response);
                        // Update UI
                        if (isVisible()) {
                            showLatestData();
                            if (dismissDialogs) {
                                dismissAllDialogs();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (isVisible() && dismissDialogs) {
                            dismissAllDialogs();
                        }
                    }
                }

                @Override
                public void onRecoverableFailure(Throwable error) {
                    // Retries with the same handler; the code sets no retry limit, and any loading
                    // dialog stays up until a later attempt succeeds or fails for good.
                    Api.getCamerasForUser(this);
                }

                @Override
                public void onUnrecoverableFailure(Throwable error) {
                    error.printStackTrace();
                    if (isVisible() && dismissDialogs) {
                        dismissAllDialogs();
                    }
                }
            });
    }


    /**
     * Passing null clears every highlight before the rebuild; showCamerasGroupScreen does this.
     */
    public void showLatestData(String selectedCameraOrGroup) {
        this.selectedCameraOrGroup = selectedCameraOrGroup;
        showLatestData();
    }

    protected void showLatestData() {
        // Only update the views while the fragment is attached
        if (isAdded()) {
            // Rows must be built before the adapter is bound in showMyTabData, since the adapter
            // takes containers as it is now.
            mapDataIntoContainer();
            updateViewBasedOnData();
            showMyTabData();
        }
    }

    private void mapDataIntoContainer() {

        if (this.containers == null) {
            this.containers = new ArrayList<CameraContainer>();
        } else {
            this.containers.clear();
        }

        // Get the list from shared preferences
        mCameras = AppPreferences.getCameras(); // Map the data into the view
        // Sorted in place. The header logic below compares each shared camera only with the owner
        // of the previous shared camera, so owner headers repeat if one owner's cameras are not
        // next to each other in this order.
        Collections.sort(mCameras);

        mGroups = AppPreferences.getCamerasGroups();
        Collections.sort(mGroups);

        // show the groups ...
        if (mGroups == null || mGroups.isEmpty()) {
            // show empty message
            CameraContainer emptyMessage = new CameraContainer(getString(R.string.groups), getString(R.string.no_groups), CameraContainer.Type.MSG);
            containers.add(emptyMessage);
        } else {
            // show each group in a row
            boolean first = true;
            for (CamerasGroup group : mGroups) {

                // Only the first group row carries the "Groups" header. For example, with groups
                // A, B and C the headers are "Groups", none, none.
                CameraContainer cameraContainer = new CameraContainer(group, first ? getString(R.string.groups) : null);

                // Groups are matched by name, cameras further down by id.
                if (group.getName().equals(selectedCameraOrGroup)) {
                    cameraContainer.setSelected(true);
                }

                this.containers.add(cameraContainer);
                first = false;
            }
        }

        // show the cameras ...
        if (mCameras == null || mCameras.isEmpty()) {

            // show empty message
            CameraContainer emptyMessage = new CameraContainer(getString(R.string.my_cameras), getString(R.string.no_cameras), CameraContainer.Type.MSG);
            this.containers.add(emptyMessage);

        } else {

            // header for my cameras, then a header with the owner's e-mail for shared cameras
            String section = null;
            String owner = null;
            boolean first = true;

            for (Camera camera : mCameras) {

                // Own cameras get the "My cameras" header only when the camera is the first row of
                // this section. A shared camera gets its owner's e-mail as header unless the
                // shared camera before it has the same owner.
                if (camera.isMine()) {
                    // first is true only for the very first camera row, so "My cameras" appears
                    // only when that camera is one of the user's own. Example: own A, own B,
                    // shared by x, shared by x, shared by y gives the headers "My cameras", none,
                    // x, none, y.
                    section = (first ? getString(R.string.my_cameras) : null);
                } else if (camera.getOwner().getEmailAddress().equals(owner)) {
                    section = null;
                } else {
                    section = camera.getOwner().getEmailAddress();
                    owner = section;
                }

                CameraContainer cameraContainer = new CameraContainer(camera, section);

                if (camera.getId().equals(selectedCameraOrGroup)) {
                    cameraContainer.setSelected(true);
                }

                this.containers.add(cameraContainer);
                first = false;
            }

        }
    }

    private void setOrUpdateMyAdapter() {

        // mapDataIntoContainer always adds at least one row per section, so after it runs this
        // list holds at least two rows.
        if (containers == null || containers.isEmpty()) {

            if (mTxtMessage != null) mTxtMessage.setVisibility(View.VISIBLE);
            mListViewData.setVisibility(View.GONE);

        } else {

            mListViewData.setVisibility(View.VISIBLE);
            if (mTxtMessage != null) mTxtMessage.setVisibility(View.GONE);

            // A new adapter is built on each refresh. EditCamerasListFragment extends this class
            // and reuses the same rows, but with edit mode on.
            camerasListAdapter = new CamerasListAdapter(this, containers);
            mListViewData.setAdapter(camerasListAdapter);

            if (this instanceof EditCamerasListFragment) {
                camerasListAdapter.setEditMode(true);
            }

        }

    }

    private void updateViewBasedOnData() {
        // Check if we should enable or disable the add group button
        if (mBtnAddGroup != null) {
            ArrayList<Camera> myCameras = AppPreferences.getCameras();
            // Adding a group needs at least two cameras; with one or zero the button is disabled.
            if (myCameras.size() >= 2) {
                mBtnAddGroup.setEnabled(true);
            } else {
                mBtnAddGroup.setEnabled(false);
            }
        }
    }

    public void onClick(View clickedView) {
        if (clickedView == mBtnAddCamera) {
            showCameraSetup();
        } else if (clickedView == mBtnAddGroup) {
            showAddGroup();
        } else if (clickedView == mBtnOptions) {
            // The edit screen opens only when there are rows to edit.
            if (containers != null && !containers.isEmpty()) {
                showEditCamerasList();
            }
        } else {
            super.onClick(clickedView);
        }
    }

    private void showEditCamerasList() {
        if (useLandscapeLayout()) {
            showFragment(new EditCamerasListFragment());
        } else {
            startActivity(EditCamerasListActivity.class);
        }
    }

    private void showAddGroup() {
        if (useLandscapeLayout()) {
            EditGroupFragment fragment = new EditGroupFragment();
            showFragment(fragment);
        } else {
            startActivity(EditGroupActivity.class);
        }
    }

    private void showCameraSetup() {
        // The analytics event is logged before either path is taken.
        LoggingAndAnalytics.logEvent(TAG, "Adding new camera", LoggingAndAnalytics.ANALYTICS_CATEGORY.cameras, LoggingAndAnalytics.ANALYTICS_ACTION.add_camera, "step0");
        if (useLandscapeLayout()) {
            showFragmentAsDialog(new CameraSetupFragment());
        } else {
            // onActivityResult marks this screen obscured on return.
            startActivityForResult(CameraSetupActivity.class, REQ_CODE_ADD_CAMERA);
        }
    }

    private void showMyTabData() {
        if (mTxtMessage != null) {
            mTxtMessage.setText(getString(R.string.no_cameras));
        }
        setOrUpdateMyAdapter();
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        // Message rows are neither CAMERA nor GROUP, so clicking one does nothing.
        CameraContainer container = containers.get(position);

        if (container.getType() == CameraContainer.Type.CAMERA) {
            showMyCameraScreen(container.getCamera());
        } else if (container.getType() == CameraContainer.Type.GROUP) {
            CamerasGroup group = container.getGroup();
            showCamerasGroupScreen(group);
        }
    }

    public void showMyCameraScreen(Camera camera) {
        // Start the "view camera" screen
        // Disconnect all other managers except this one

        for (CameraManagerImpl manager : CameraManagerFactory.getAll()) {
            // Only managers for other cameras are disconnected, so a connection already open to
            // the chosen camera is kept.
            if (!manager.getCameraId().equals(camera.getId())) {
                // Disconnect other camera managers since we are switching cameras
                manager.disconnect();
            }
        }
        // Hand the camera to the activity, or return it as the result
        Bundle bundle = new Bundle();
        bundle.putSerializable("camera", camera);
        // A host activity that implements the camera-view listener starts the stream in place. Any
        // other host gets the camera back in the "camera" extra with result code 0 and is
        // finished.
        if (getACActivity() instanceof CameraViewFragment.CameraViewActivityListener) {
            ((CameraViewFragment.CameraViewActivityListener) getACActivity()).startCameraFromList(bundle);
        } else {
            Intent data = new Intent();
            data.putExtras(bundle);
            finishWithResult(0, data);
        }
    }

    private void showCamerasGroupScreen(CamerasGroup group) {
        // Start the "view group" screen

        if (useLandscapeLayout() && CameraViewFragment.sharedCamera() != null && CameraViewFragment.sharedCamera().getManager().isPlaying()) {
            ((CameraViewFragment.CameraViewActivityListener) getACActivity()).disconnect(false);
            ((CameraViewFragment.CameraViewActivityListener) getACActivity()).showSettingsEmptyView(R.id.ui_settings_no_camera_holder);
        }

        // Unlike showMyCameraScreen, every manager is disconnected, because a group view has no
        // single camera to keep.
        for (CameraManagerImpl manager : CameraManagerFactory.getAll()) {
            // Disconnect other camera managers since we are switching cameras
            manager.disconnect();
        }
        // Open the camera group view, passing in the camera group
        if (useLandscapeLayout()) {

            // The group is not highlighted, because the list is rebuilt with no selection.
            showLatestData(null); // don't pass selected group

            CamerasGroupViewFragment fragment = new CamerasGroupViewFragment();
            showFragmentWithExtra(fragment, "group", group);

        } else {
            // onActivityResult opens a camera picked inside the group view.
            startActivityForResultWithExtra(CamerasGroupViewActivity.class, REQ_CODE_GROUP_SELECTED, "group", group);
        }
    }

}
