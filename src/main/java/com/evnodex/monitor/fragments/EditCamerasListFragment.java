/*
 * Edit-mode version of the cameras list. Tapping a row opens the editor for that camera or group,
 * and the delete button removes everything selected in the list adapter after a yes/no prompt.
 * Editors open as a fragment in the landscape pane or as a separate activity in portrait, chosen
 * by useLandscapeLayout. Deleting removes selected groups from AppPreferences right away. If any
 * cameras were selected, it then asks the server to remove them, disconnects the live view if it
 * showed one of them, reloads the user's camera list and redraws.
 */
package com.evnodex.monitor.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.evnodex.monitor.AppPreferences;
import com.evnodex.monitor.R;
import com.evnodex.monitor.activities.EditCameraActivity;
import com.evnodex.monitor.activities.EditGroupActivity;
import com.evnodex.monitor.api.ACJsonHttpResponseHandler;
import com.evnodex.monitor.api.Api;
import com.evnodex.monitor.api.covia.jni.CameraConnect;
import com.evnodex.monitor.model.Camera;
import com.evnodex.monitor.model.CameraContainer;
import com.evnodex.monitor.model.CamerasGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class EditCamerasListFragment extends CamerasListFragment {

	@Override
	protected boolean prepHeaderRightButton(ImageView button) {
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_edit_cameras_list, container, false);

        super.onCreateView(v);
		onCreate(savedInstanceState, v);

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState, View v) {
        super.onCreate(savedInstanceState, v);
		v.findViewById(R.id.ui_edit_cameras_footer_btn_delete).setOnClickListener(this);
	}

	@Override
	public void onClick(final View clickedView) {
		// Compares by view id rather than by reference, so the footer delete button needs no
		// field; every other click goes to CamerasListFragment.
		if (clickedView.getId()==R.id.ui_edit_cameras_footer_btn_delete) {
			confirmDelete();
		} else 
			super.onClick(clickedView);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows whose container type is neither CAMERA nor GROUP are ignored.
		CameraContainer cc = containers.get(position);
		if (cc.getType() == CameraContainer.Type.CAMERA) {
			showEditCamera(cc.getCamera());
		} else if (cc.getType() == CameraContainer.Type.GROUP) {
			CamerasGroup group = cc.getGroup();
			showEditGroup(group);
		} 
	}

	private void showEditGroup(CamerasGroup group) {
		if (useLandscapeLayout()) {
            EditGroupFragment f = EditGroupFragment.newInstance(group);
            showFragment(f);
		} else {
			startActivityWithExtra(EditGroupActivity.class, "group", group);
		}
	}
	
	private void showEditCamera(Camera camera) {
		// Only cameras this user owns can be edited; taps on cameras with any other ownership do
		// nothing.
		if (camera.getOwnership()==Camera.Ownership.owner) {
			if (useLandscapeLayout()) {
                EditCameraFragment f = EditCameraFragment.newInstance(camera);
                showFragment(f);
			} else {
				startActivityWithExtra(EditCameraActivity.class, "camera", camera);
			}
		}
	}

	private void confirmDelete() {

		View.OnClickListener onButtonClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialogLoading();
				final List<String> cameraIds = new ArrayList<String>();
				List<CameraContainer> selectedCameras = camerasListAdapter.getSelectedGroupsAndCameras();

				// Groups are removed locally at once and are not part of the server call; only
				// camera ids go to removeCameras. For example, selecting one group and two cameras
				// gives two ids, while selecting only groups leaves the list empty.
				for (CameraContainer container: selectedCameras) {
					if (container.getType() == CameraContainer.Type.GROUP) {
						AppPreferences.removeCamerasGroup(container.getGroup().getName());
					} else if (container.getType() == CameraContainer.Type.CAMERA) {
						cameraIds.add(container.getCamera().getId());
					}
				}

				// With no cameras to remove, nothing is sent to the server, so the list is redrawn
				// from local data straight away.
				if (cameraIds.size() == 0) {
					showLatestData();
					dismissAllDialogs();
				} else {
					Api.removeCameras(cameraIds, new ACJsonHttpResponseHandler() {
						@Override
						public void onCompleteSuccess() {
							Camera connectedCamera = CameraViewFragment.sharedCamera();
							// Disconnect the live view if its camera was just removed
							if (connectedCamera != null && cameraIds.contains(connectedCamera.getId()))
								connectedCamera.getManager().receivedInfo(CameraConnect.CVBM_LIVE_EVENT.DISCONNECTED.ordinal(), 182763);

							// After the removal succeeds, the full camera list is fetched again
							// and stored with AppPreferences.setCameras, so the list shows the
							// server's state rather than a local edit.
							Api.getCamerasForUser(new ACJsonHttpResponseHandler() {
								@Override
								public void onCompleteSuccess() {
									JSONArray response = getResponseArray();

									try {
										AppPreferences.setCameras(response);

										if (isVisible()) {
											showLatestData();
											dismissAllDialogs();
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onRecoverableFailure(Throwable error) {
									// Recoverable failures resend the same request with the same
									// handler, both here and for removeCameras below.
									Api.getCamerasForUser(this);
								}

								@Override
								public void onUnrecoverableFailure(Throwable error) {
									error.printStackTrace();

									if (isVisible()) {
										dismissAllDialogs();
									}
								}
							});
						}

						@Override
						public void onRecoverableFailure(Throwable error) {
							Api.removeCameras(cameraIds, this);
						}

						@Override
						public void onUnrecoverableFailure(Throwable error) {
							error.printStackTrace();

							if (isVisible()) {
								dismissAllDialogs();
							}
						}
					});
				}
			}
		};

		// The deletion runs only from the "Yes" button; "No" is given no listener.
		showDialogPrompt("", getString(R.string.are_you_sure_you_want_to_remove_the_selected_camera_s__and_group_s__from_your_account_), getString(R.string.yes), onButtonClick, getString(R.string.no), null);
	}

}
