/*
 * Creates a new camera group or edits an existing one. With a "group" extra the fragment edits
 * that group; otherwise it starts from a group with an empty name, and that empty name later tells
 * validateAndSave whether to add or update. The camera list comes from AppPreferences and is shown
 * through an EditGroupAdapter that receives mGroup itself, and validateAndSave reads camera
 * membership straight from mGroup. Saving needs a non-empty name and at least two cameras, then
 * writes the group to AppPreferences, logs an analytics event and closes the screen.
 */
package com.evnodex.monitor.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.evnodex.monitor.AppPreferences;
import com.evnodex.monitor.R;
import com.evnodex.monitor.activities.adapter.EditGroupAdapter;
import com.evnodex.monitor.model.Camera;
import com.evnodex.monitor.model.CamerasGroup;
import com.evnodex.monitor.util.LoggingAndAnalytics;

import java.util.List;

public class EditGroupFragment extends ACModalFragment implements View.OnClickListener {

	private ListView mListView;
	private TextView mTxtBackgoundInfo;
	private EditText mEtextGroupName;
	private ImageButton mBtnSave;
	private CamerasGroup mGroup;
	private EditGroupAdapter mCameraAdapter;
	private List<Camera> mAllCameras;

	/**
	 * Builds the fragment that edits the group stored under the "group" key of its arguments.
	 */
	public static EditGroupFragment newInstance(CamerasGroup group) {
		EditGroupFragment f = new EditGroupFragment();
		final Bundle extras = new Bundle();
		extras.putSerializable("group", group);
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
		final View v = inflater.inflate(R.layout.fragment_edit_group, container, false);

		super.onCreateView(v);
		onCreate(savedInstanceState, v);

		return v;
	}

	private void onCreate(final Bundle savedInstanceState, final View v) {
		this.mEtextGroupName = (EditText) v.findViewById(R.id.ui_edit_group_top_group_name);
		this.mEtextGroupName.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				final boolean handled;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					hideKeyboard(EditGroupFragment.this.mEtextGroupName);
					validateAndSave();
					handled = true;
				} else {
					handled = false;
				}
				return handled;
			}
		});

		// The header title follows the mode: "edit group" for an existing group, "create group"
		// for a new one whose name is empty.
		if (hasExtra("group")) {
			this.mGroup = (CamerasGroup) getIntent().getSerializableExtra("group");
            setupModalHeader(v, getString(R.string.edit_group));
		} else{
			this.mGroup = new CamerasGroup("");
            setupModalHeader(v, getString(R.string.create_group));
		}
		
		this.mEtextGroupName.setText(mGroup.getName());
		// Puts the cursor at the start without selecting the name.
		this.mEtextGroupName.setSelection(0, 0);

		this.mListView = (ListView) v.findViewById(R.id.ui_edit_group_contents_list_items);
		this.mListView.requestFocus();

		this.mTxtBackgoundInfo = (TextView) v.findViewById(R.id.ui_edit_group_contents_txt_info);

		this.mBtnSave = (ImageButton) v.findViewById(R.id.ui_edit_group_footer_btn_save);
		this.mBtnSave.setOnClickListener(this);


		this.mListView.requestFocus();

		// The camera list is read once here; nothing in this class reloads it while the screen is
		// open.
		this.mAllCameras = AppPreferences.getCameras();

		showUpdatedUI();
	}

	@Override
	public void onPause() {
		super.onPause();
		hideKeyboard(this.mEtextGroupName);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A child screen that finishes with RES_CODE_FINISH_SCREEN closes this one too, so both
		// screens end together.
		if (resultCode == RES_CODE_FINISH_SCREEN) {
			finishThisScreen();
		}
	}

	private void showUpdatedUI() {
		
		// A null or empty camera list hides the list and shows the info text instead; the adapter
		// is still created in both cases.
		if (this.mAllCameras != null && !this.mAllCameras.isEmpty()) {
			this.mListView.setVisibility(View.VISIBLE);
			this.mTxtBackgoundInfo.setVisibility(View.GONE);
		} else {
			// Show the no cameras found message
			this.mListView.setVisibility(View.GONE);
			this.mTxtBackgoundInfo.setVisibility(View.VISIBLE);
		}

		this.mCameraAdapter = new EditGroupAdapter(this, this.mGroup, this.mAllCameras, null);
		this.mListView.setAdapter(this.mCameraAdapter);
	}

	@Override
	public void onClick(final View clickedView) {
		if (clickedView == this.mBtnSave) {
			validateAndSave();
		} else 
			super.onClick(clickedView);
	}

	/**
	 * Landscape pops this pane. Portrait finishes the activity with RES_CODE_FINISH_SCREEN.
	 */
	public  void finishThisScreen() {
		if (useLandscapeLayout()) {
			popStack();
		} else {
			finishWithResult(RES_CODE_FINISH_SCREEN);
		}
	}

	private void validateAndSave(){
		this.mEtextGroupName.setError(null);

		final String newName = this.mEtextGroupName.getText().toString();

		if (TextUtils.isEmpty(newName)) {
			
			// The empty-name check comes first, so a group with both an empty name and too few
			// cameras reports only the name.
			this.mEtextGroupName.requestFocus();
			showDialogError(R.string.group_name_required, R.string.please_supply_a_valid_group_name_and_try_again_);
			
		} else if (this.mGroup.getCameras().size() < 2) { //Groups should have at least two cameras
			showDialogError(R.string.not_enough_cameras, R.string.please_select_between_2_and_4_cameras_to_create_a_group_and_try_again_);
			
		} else {
			// oldName is read before setName, so it still holds the previous name. An empty
			// oldName means the group was built here in create mode, which selects
			// addCamerasGroup. Any other name is passed with the group to updateCamerasGroup.
			final String oldName = this.mGroup.getName();
			this.mGroup.setName(newName);
			
			if (oldName.length() == 0) {
				LoggingAndAnalytics.logEvent(TAG, "Created new group " + newName, LoggingAndAnalytics.ANALYTICS_CATEGORY.cameras, LoggingAndAnalytics.ANALYTICS_ACTION.add_group, "", this.mGroup.getCameras().size());
				AppPreferences.addCamerasGroup(this.mGroup);
			} else {
				LoggingAndAnalytics.logEvent(TAG, "Changed group " + newName, LoggingAndAnalytics.ANALYTICS_CATEGORY.cameras, LoggingAndAnalytics.ANALYTICS_ACTION.edit_group, "", this.mGroup.getCameras().size());
				AppPreferences.updateCamerasGroup(oldName, this.mGroup);
			}

			// A valid save closes the screen at once, with no loading dialog.
			finishThisScreen();
		}
	}
}
