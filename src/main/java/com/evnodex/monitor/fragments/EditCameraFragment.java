/*
 * Renames one camera. The camera arrives as a serialized extra under the "camera" key, and its
 * name fills the text field. Either the keyboard's Done action or the save button runs
 * validateAndSave. That method rejects an empty name locally. Otherwise it sends the rename to the
 * server and, on success, updates the Camera object and its stored copy in AppPreferences before
 * closing the screen.
 */
package com.evnodex.monitor.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evnodex.monitor.AppPreferences;
import com.evnodex.monitor.R;
import com.evnodex.monitor.api.ACJsonHttpResponseHandler;
import com.evnodex.monitor.api.Api;
import com.evnodex.monitor.model.Camera;

public class EditCameraFragment extends ACModalFragment implements View.OnClickListener {

	private ImageButton mBtnSave;
	private EditText mEtextCameraName;
	private Camera mCamera;

	/**
	 * Puts the camera into the fragment's arguments under the "camera" key.
	 * EditCamerasListFragment uses this for the landscape pane, and in portrait it passes the same
	 * key as an activity extra.
	 */
	public static EditCameraFragment newInstance(Camera camera) {
		EditCameraFragment f = new EditCameraFragment();
		final Bundle extras = new Bundle();
		extras.putSerializable("camera", camera);
		f.setArguments(extras);
		return f;
	}

	@Override
	public int getPane() {
		return R.id.land_pane_left;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// The last two arguments ensure LayoutParams are inflated properly.
		final View v = inflater.inflate(R.layout.fragment_edit_camera, container, false);

		super.onCreateView(v);
		onCreate(savedInstanceState, v);

		return v;
	}

	private void onCreate(final Bundle savedInstanceState, final View v) {
        setupModalHeader(v, getString(R.string.edit_camera_name));

		this.mEtextCameraName = (EditText) v.findViewById(R.id.ui_edit_camera_top_group_name);
		this.mEtextCameraName.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				final boolean handled;
				// Only Done is handled here: it hides the keyboard and then saves. Any other
				// action returns false, so the field's default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					hideKeyboard(EditCameraFragment.this.mEtextCameraName);
					validateAndSave();
					handled = true;
				} else {
					handled = false;
				}
				return handled;
			}
		});

		this.mCamera = (Camera) getIntent().getSerializableExtra("camera");
		this.mEtextCameraName.setText(this.mCamera.getName());
		// Selecting the whole current name lets typing replace it in one step.
		this.mEtextCameraName.selectAll();

		this.mBtnSave = (ImageButton) v.findViewById(R.id.ui_edit_camera_footer_btn_save);
		this.mBtnSave.setOnClickListener(this);

	}

	@Override
	public void onPause() {
		super.onPause();
		// Hides the keyboard tied to the name field whenever the fragment pauses.
		hideKeyboard(this.mEtextCameraName);
	}

	@Override
	public void onClick(final View clickedView) {
		if (clickedView == this.mBtnSave) {
			validateAndSave();
		} else 
			super.onClick(clickedView);
	}

	/**
	 * TextUtils.isEmpty checks only for zero length, so a name of a single space passes and is
	 * sent to the server.
	 */
	private void validateAndSave() {
		this.mEtextCameraName.setError(null);
		View focusView = null;
		boolean isValidData = true;
		final String newName = this.mEtextCameraName.getText().toString();
		if (TextUtils.isEmpty(newName)) {
			isValidData = false;
			focusView = this.mEtextCameraName;
		}
		if (!isValidData) {
			focusView.requestFocus();
			showDialogError(R.string.camera_name_required, R.string.please_supply_a_valid_camera_name_and_try_again_);
		} else {
			showDialogLoading();

			// The new name is applied to mCamera and AppPreferences only after the server
			// confirms. Those two updates run even if the fragment is no longer visible, while the
			// dialog and navigation changes are skipped in that case.
			Api.renameCamera(mCamera.getId(), newName, new ACJsonHttpResponseHandler() {
				@Override
				public void onCompleteSuccess() {
					mCamera.setName(newName);
					AppPreferences.renameCamera(mCamera);
					if (isVisible()) {
						dismissAllDialogs();

						// Landscape pops the pane. Portrait finishes with RES_CODE_FINISH_SCREEN,
						// the code EditGroupFragment.onActivityResult treats as a signal to close
						// itself.
						if (ACFragment.useLandscapeLayout())
							popStack();
						else
							finishWithResult(RES_CODE_FINISH_SCREEN);
					}
				}

				@Override
				public void onRecoverableFailure(Throwable error) {
					// A recoverable failure resends the same rename with this same handler, so the
					// loading dialog stays up until a success or an unrecoverable failure arrives.
					Api.renameCamera(mCamera.getId(), newName, this);
				}

				@Override
				public void onUnrecoverableFailure(Throwable error) {
					error.printStackTrace();
					if (isVisible()) {
						dismissAllDialogs();
						showDialogError(R.string.error, R.string.could_not_rename_selected_camera__please_try_again_later_);
					}
				}
			});
		}
	}
}
