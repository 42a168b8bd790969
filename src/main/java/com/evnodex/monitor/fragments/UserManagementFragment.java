/*
 * Lists the guests of the user's cameras and opens the invite or guest-detail screens. Each
 * onResume calls reloadCameras, which fetches cameras from Api and stores them with
 * AppPreferences.setCameras. showUserData then reads the guests back from AppPreferences to fill
 * the list. It enables the add button only when the user owns at least one camera. allGuests is
 * the list the adapter shows, so onItemClick indexes it by row position. In landscape the details
 * open as a UserDetailsFragment in this left pane, and otherwise as UserDetailsActivity, with the
 * guest passed as a "guest" extra.
 */
package com.evnodex.monitor.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.evnodex.monitor.AppPreferences;
import com.evnodex.monitor.R;
import com.evnodex.monitor.activities.InviteUserActivity;
import com.evnodex.monitor.activities.UserDetailsActivity;
import com.evnodex.monitor.activities.adapter.UserManagerAdapter;
import com.evnodex.monitor.api.ACJsonHttpResponseHandler;
import com.evnodex.monitor.api.Api;
import com.evnodex.monitor.model.Guest;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class UserManagementFragment extends ACFragment implements View.OnClickListener,
    AdapterView.OnItemClickListener {

    private ImageView mBtnAddUser;
    private UserManagerAdapter mUserAdapter;
    private ListView mUsersListView;
    private List<Guest> allGuests;

    /**
     * Gives the header's right button the add-user image; onCreate later picks up that same button
     * as mBtnAddUser.
     */
    @Override
    protected boolean prepHeaderRightButton(ImageView button) {
        button.setImageResource(R.drawable.btn_add_user);
        return true;
    }

    /**
     * Detail fragments opened from this list receive this pane id through
     * UserDetailsFragment.newInstance.
     */
    @Override
    public int getPane() {
        return R.id.land_pane_left;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_user_management, container, false);

        super.onCreateView(v);

        onCreate(savedInstanceState, v);

        return v;
    }

    private void onCreate(Bundle savedInstanceState, View v) {
        setupHeader(v, getString(R.string.guest_management));

        v.findViewById(R.id.ui_header_center_btn).setBackgroundResource(R.drawable.camera_nav_center) ;

        mBtnAddUser = (ImageView)v.findViewById(R.id.ui_header_right_btn);
        mBtnAddUser.setOnClickListener(this);

        mUsersListView = (ListView)v.findViewById(R.id.ui_user_managment_user_list_items);
        mUsersListView.setOnItemClickListener(this);

        // Prepared here once, and later shown or hidden by showUserData.
        prepareEmptyView(mUsersListView);
    }

    //-------------------------------------------------------------------------------------------------------------------------
    //region Cameras load

    @Override
    public void onResume() {
        super.onResume();
        // Refetches on every resume with a loading dialog, so returning from the invite or details
        // screens shows current guests.
        reloadCameras(true);
    }

    /**
     * The flag controls both showing the loading dialog and dismissing dialogs afterwards, so
     * false runs the fetch without touching any open dialog.
     */
    public void reloadCameras(final boolean dismissDialogs)
    {
        if (dismissDialogs) showDialogLoading();

        Api.getCamerasForUser(new ACJsonHttpResponseHandler()
        {
            @Override
            public void onCompleteSuccess()
            {
                JSONArray response;
                try {
                    response = this.getResponseArray();

                    // The cameras are stored before the visibility check, so the cached data is
                    // refreshed even when the fragment is hidden.
                    AppPreferences.setCameras(response);

                    // Returning here also skips the dialog dismissal at the end of this method.
                    if (!isVisible()) return;

                    showUserData();
                } catch (JSONException e) {
                    // On a JSON error nothing is stored or redrawn, but execution continues to the
                    // dialog dismissal below.
                    e.printStackTrace();
                }

                if (dismissDialogs) dismissAllDialogs();
            }

            @Override
            public void onRecoverableFailure(Throwable error) {
                // Retries without limit with this same handler, keeping the same dismissDialogs
                // choice.
                Api.getCamerasForUser(this);
            }

            @Override
            public void onUnrecoverableFailure(Throwable error) {
                error.printStackTrace();
                // The visibility check comes first, so a hidden fragment leaves its dialogs open.
                if (!isVisible()) return;
                if (dismissDialogs) dismissAllDialogs();
            }
        });
    }

    //endregion
    //-------------------------------------------------------------------------------------------------------------------------

    //-------------------------------------------------------------------------------------------------------------------------
    //region Onclick events

    public void showUserData()
    {
        //load the guests of the cameras
        allGuests = AppPreferences.getCamerasGuests();

        //if has guests
        if (allGuests != null && !allGuests.isEmpty()) {
            hideEmptyView();
        } else {
            emptyViewUtils.showNoGuestsView();
        }

        // Inviting requires at least one owned camera, so with zero cameras the add button is
        // disabled.
        if (AppPreferences.getOwnCameras().size() > 0) {
            mBtnAddUser.setEnabled(true);
        } else {
            mBtnAddUser.setEnabled(false);
        }

        // The adapter is rebuilt from allGuests even when that list is null or empty, matching the
        // empty view chosen above.
        mUserAdapter = new UserManagerAdapter(this, allGuests);
        mUsersListView.setAdapter(mUserAdapter);
    }

    @Override
    public void onClick(View clickedView) {
        if (clickedView == mBtnAddUser) {
            showInviteScreen();
        } else {
            super.onClick(clickedView);
        }
    }

    /**
     * Redraws from the stored data only, without a network request.
     */
    protected void reinitView() {
        showUserData();
    }

    //endregion
    //-------------------------------------------------------------------------------------------------------------------------

    //-------------------------------------------------------------------------------------------------------------------------
    //region Navigation

    private void showInviteScreen()
    {
        // In landscape the invite form opens as a fragment in the pane layout; in portrait it
        // opens as its own activity.
        if (useLandscapeLayout()) {
            showFragment(new InviteUserFragment());
        }
        else {
            startActivity(InviteUserActivity.class);
        }
    }

    //endregion
    //-------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id)
    {
        // The row position indexes allGuests directly, so it relies on the adapter showing
        // allGuests in the same order.
        Guest currentGuest = allGuests.get(position);

        if (useLandscapeLayout()) {
            UserDetailsFragment f = UserDetailsFragment.newInstance(getPane());
            showFragmentWithExtra(f, "guest", currentGuest);
        } else {
            startActivityWithExtra(UserDetailsActivity.class, "guest", currentGuest);
        }
    }
}
