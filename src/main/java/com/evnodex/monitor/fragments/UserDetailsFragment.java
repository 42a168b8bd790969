/*
 * Shows one guest's email with a list of the owner's cameras, and lets the owner delete that
 * guest. onCreate reads the guest from the "guest" intent extra and the camera list from
 * AppPreferences.getOwnCameras(). showUpdatedUI then picks the empty or no-camera view and builds
 * a GuestAdapter over both. The delete button opens a yes/no prompt whose yes handler calls
 * Api.removeGuest and retries on recoverable failures. On success it updates the stored guests
 * and, if the fragment is still visible, closes the pane or the activity.
 */
package com.evnodex.monitor.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.evnodex.monitor.AppPreferences;
import com.evnodex.monitor.R;
import com.evnodex.monitor.activities.adapter.GuestAdapter;
import com.evnodex.monitor.api.ACJsonHttpResponseHandler;
import com.evnodex.monitor.api.Api;
import com.evnodex.monitor.model.Camera;
import com.evnodex.monitor.model.Guest;
import com.evnodex.monitor.util.LoggingAndAnalytics;

import java.util.List;

/**
 * Modal fragment whose pane comes from newInstance, so that after a deletion popStack(getPane())
 * targets the pane the details were opened in.
 */
public class UserDetailsFragment extends ACModalFragment
        implements View.OnClickListener, AdapterView.OnItemClickListener
{
    private TextView mTxtEmail;
    private ImageButton mBtnDelete = null;

    private ListView mListView;
    private GuestAdapter mCameraAdapter;
    public Guest mGuest;
    /**
     * Stays 0 when the fragment is built through the no-argument constructor, because only
     * newInstance sets it.
     */
    public int mPane = 0;
    private List<Camera> mAllCameras;

    /**
     * The framework needs a public no-argument constructor to re-create a fragment; callers should
     * use newInstance so that mPane is set.
     */
    @Deprecated
    public UserDetailsFragment() {
    }

    public static UserDetailsFragment newInstance(int pane) {
        UserDetailsFragment f = new UserDetailsFragment();
        f.mPane = pane;
        return f;
    }

    @Override
    public int getPane() {
        return mPane;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_user_details, container, false);

        super.onCreateView(v);

        onCreate(savedInstanceState, v);

        return v;
    }

    private void onCreate(Bundle savedInstanceState, View v) {
        // The caller must supply a Guest under "guest", because mGuest is dereferenced a few lines
        // below to fill in the email.
        mGuest = (Guest) getIntent().getSerializableExtra("guest");

        setupModalHeader(v, getString(R.string.info));

        TextView camerasTitle = (TextView) v.findViewById(R.id.ui_user_detail_header_cameras_title);
        camerasTitle.setTypeface(mCustomFont);

        mTxtEmail = (TextView) v.findViewById(R.id.ui_user_detail_user_email);
        mTxtEmail.setTypeface(mCustomFont);

        mBtnDelete = (ImageButton) v.findViewById(R.id.ui_user_detail_btn_delete);
        mBtnDelete.setOnClickListener(this);

        mListView = (ListView) v.findViewById(R.id.ui_user_detail_cameras_list_items);
        mListView.setOnItemClickListener(this);

        mTxtEmail.setText(mGuest.getEmailAddress());

        // Prepared before showUpdatedUI, which then calls either hideEmptyView or showNoCameraView
        // on it.
        prepareEmptyView(mListView);

        mAllCameras = AppPreferences.getOwnCameras();

        showUpdatedUI();
    }

    /**
     * A null or empty camera list shows the no-camera view, and otherwise the empty view is
     * hidden. The adapter is rebuilt either way, so GuestAdapter may receive a null list.
     */
    private void showUpdatedUI() {
        if (mAllCameras != null && !mAllCameras.isEmpty()) {
            hideEmptyView();
        } else {
            showNoCameraView();
        }

        mCameraAdapter = new GuestAdapter(this, mGuest, null, mAllCameras, null);
        mListView.setAdapter(mCameraAdapter);
    }

    @Override
    public void onClick(View clickedView) {
        if (clickedView == mBtnDelete) {
            confirmUserDelete(mGuest);
        } else {
            super.onClick(clickedView);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
        // Only toggles the selected state of the tapped row view; no guest or camera data changes
        // here.
        clickedView.setSelected(!clickedView.isSelected());
    }

    /**
     * Nothing is sent to the server until the user taps yes; the "no" button is given a null
     * listener.
     */
    private void confirmUserDelete(final Guest guest) {
        final View.OnClickListener onButtonClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading dialog is dismissed only by the success or unrecoverable-failure
                // handler, and only while the fragment is visible.
                showDialogLoading();

                Api.removeGuest(guest.getId(), new ACJsonHttpResponseHandler() {
                    @Override
                    public void onCompleteSuccess() {
                        LoggingAndAnalytics.logEvent(
                                UserDetailsFragment.this.TAG,
                                "Deleted guest user " + guest.getEmailAddress() + " from all cameras.",
                                LoggingAndAnalytics.ANALYTICS_CATEGORY.users,
                                LoggingAndAnalytics.ANALYTICS_ACTION.delete,
                                ""
                        );

                        // The stored guest data is updated before the visibility check, so it
                        // changes even if the user has already left this screen.
                        AppPreferences.removeCamerasGuest(guest);

                        // if fragment still visible
                        if (UserDetailsFragment.this.isVisible()) {
                            dismissAllDialogs();
                            // In landscape the details sit in a pane, so only that pane's stack is
                            // popped; in portrait the whole hosting activity is finished instead.
                            if (ACFragment.useLandscapeLayout()) {
                                popStack(getPane());
                            } else {
                                getActivity().finish();
                            }
                        }
                    }

                    @Override
                    public void onRecoverableFailure(Throwable error) {
                        //retry
                        Api.removeGuest(guest.getId(), this);
                    }

                    @Override
                    public void onUnrecoverableFailure(Throwable error) {
                        error.printStackTrace();
                        // When the fragment is no longer visible, no error is shown and the
                        // dialogs are left as they are.
                        if (UserDetailsFragment.this.isVisible()) {
                            dismissAllDialogs();
                            showDialogError(R.string.error, R.string.could_not_remove_guest_user_from_all_cameras__please_try_again_later_);
                        }
                    }
                });
            }
        };

        showDialogPrompt(
                "",
                getString(R.string.delete) + "?",
                getString(R.string.yes), onButtonClick,
                getString(R.string.no), null
        );
    }
}
