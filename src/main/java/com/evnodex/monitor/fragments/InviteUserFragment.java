/*
 * Invites a guest by email to cameras the user owns. The list comes from the stored own cameras,
 * and every camera starts out selected. The GuestAdapter receives both the selection and the full
 * list. The invite button validates the email and sends the selected cameras' ids to the server.
 * On success it writes the camera list back to preferences and closes the screen, popping its pane
 * in landscape or finishing the activity in portrait.
 */
package com.evnodex.monitor.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.evnodex.monitor.AppPreferences;
import com.evnodex.monitor.R;
import com.evnodex.monitor.activities.adapter.GuestAdapter;
import com.evnodex.monitor.api.ACJsonHttpResponseHandler;
import com.evnodex.monitor.api.Api;
import com.evnodex.monitor.model.Camera;
import com.evnodex.monitor.util.AppUtils;
import com.evnodex.monitor.util.LoggingAndAnalytics;

import java.util.ArrayList;
import java.util.List;

public class InviteUserFragment extends ACModalFragment implements View.OnClickListener, AdapterView.OnItemClickListener{
    private EditText mETxtEmail;
    protected ListView mListView;

    private TextView mTxtStatus;
    private ImageButton mBtnInvite;

    private GuestAdapter mCameraAdapter;

    /**
     * mSelectedCameras is a separate list that starts with the same Camera objects as this one;
     * addCurrentGuest reads only the selection when it builds the id list.
     */
    private ArrayList<Camera> mAllCameras;
    private ArrayList<Camera> mSelectedCameras;

    @Override
    public int getPane() {
        // Names the left landscape pane as this fragment's pane; the success handler pops that
        // pane in landscape.
        return R.id.land_pane_left;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_invite_user, container, false);
        super.onCreateView(v);
        onCreate(savedInstanceState, v);
        return v;
    }

    private void onCreate(Bundle savedInstanceState, View v) {
        setupModalHeader(v, getString(R.string.add_user));

        mETxtEmail = (EditText) v.findViewById(R.id.ui_user_invite_user_email);
        mETxtEmail.setTypeface(ACFragment.mCustomFont);

        mTxtStatus = (TextView) v.findViewById(R.id.ui_user_invite_header_cameras_title);
        mTxtStatus.setTypeface(ACFragment.mCustomFont);

        mBtnInvite = (ImageButton) v.findViewById(R.id.ui_user_invite_btn_invite);
        mBtnInvite.setOnClickListener(this);

        mListView = (ListView) v.findViewById(R.id.ui_user_invite_cameras_list_items);
        mListView.setOnItemClickListener(this);

        // Prepared before showUpdatedUI, which then shows the no-camera view or hides the empty
        // view.
        prepareEmptyView(mListView);

        mAllCameras = AppPreferences.getOwnCameras();
        // Copying the list makes every owned camera selected at first, without sharing the list
        // object with mAllCameras.
        mSelectedCameras = new ArrayList<>(mAllCameras);

        showUpdatedUI();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A finish-screen result from a started screen closes this one with the same code.
        if (resultCode == RES_CODE_FINISH_SCREEN) {
            finishWithResult(RES_CODE_FINISH_SCREEN);
        }
    }

    private void showUpdatedUI() {
        // Null and empty both show the no-camera view; the adapter is built in either case.
        if (mAllCameras == null || mAllCameras.isEmpty()) {
            showNoCameraView();
        } else {
            hideEmptyView();
        }
        // Each call builds a fresh adapter and replaces any previous one on the list.
        mCameraAdapter = new GuestAdapter(this, null, mSelectedCameras, mAllCameras, null);
        mListView.setAdapter(mCameraAdapter);
    }

    @Override
    public void onClick(View clickedView) {
        if (clickedView == mBtnInvite) {
            addCurrentGuest();
        } else {
            // Clicks on any other view are left to the base class.
            super.onClick(clickedView);
        }
    }

    private void addCurrentGuest() {
        mETxtEmail.setError(null);
        // A null result ends the method here without a dialog; only a non-null value goes on to
        // the format check.
        final String emailAddress = AppUtils.verifyTextFieldData(getActivity(),mETxtEmail);
        if (emailAddress != null) {
            if (AppUtils.isEmailValid(emailAddress)) {
                showDialogLoading();
                // Ids are gathered at send time in selection order; an empty selection sends an
                // empty list.
                final List<String> camerasIds = new ArrayList<>();
                for (Camera camera : mSelectedCameras) {
                    camerasIds.add(camera.getId());
                }
                Api.addGuest(emailAddress, camerasIds, new ACJsonHttpResponseHandler() {
                    @Override
                    public void onCompleteSuccess() {
                        // The log line and the analytics value both use the number of cameras
                        // sent, for example 3 for three selected cameras.
                        LoggingAndAnalytics.logEvent(InviteUserFragment.this.TAG, "Invited new user " + emailAddress +
                                " onto " + camerasIds.size() + " camera(s)",
                                LoggingAndAnalytics.ANALYTICS_CATEGORY.users, LoggingAndAnalytics.ANALYTICS_ACTION.invite, "", camerasIds.size());
                        // Preferences are written before the visibility check, so the stored list
                        // is updated even if the screen has already gone.
                        AppPreferences.setCameras(mAllCameras);
                        if (!isVisible()) {
                            return;
                        }
                        dismissAllDialogs();
                        if (ACFragment.useLandscapeLayout()) {
                            popStack(getPane());
                        } else {
                            getActivity().finish();
                        }
                    }

                    @Override
                    public void onRecoverableFailure(Throwable error) {
                        // Resends the same email and camera ids with this handler, with no retry
                        // limit kept here.
                        Api.addGuest(emailAddress, camerasIds, this);
                    }

                    @Override
                    public void onUnrecoverableFailure(Throwable error) {
                        error.printStackTrace();
                        // When the screen is gone, the loading dialog is left as it is and no
                        // error is shown.
                        if (!isVisible()) {
                            return;
                        }
                        dismissAllDialogs();
                        showDialogError(R.string.error, R.string.could_not_invite_guest_user_for_selected_cameras__please_check_the_email_and_try_again_);
                    }}
                );
            } else {
                // A non-null value that fails the format check gets this dialog; the loading
                // dialog was never shown.
                showDialogError(R.string.email_required, R.string.please_supply_a_valid_email_and_try_again_);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {

    }
}
