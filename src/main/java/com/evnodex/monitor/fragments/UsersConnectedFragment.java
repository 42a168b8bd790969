/*
 * Lists the users watching the cameras, and shows the logged-in user alone when nobody is
 * connected. onResume first draws the list from stored data. It then fetches cameras via Api,
 * stores them with AppPreferences.setCameras, and redraws if the fragment is still visible.
 * Tapping a row for anyone other than the current user opens the guest details, either in the
 * right pane or as UserDetailsActivity.
 */
package com.evnodex.monitor.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evnodex.monitor.AppPreferences;
import com.evnodex.monitor.R;
import com.evnodex.monitor.activities.UserDetailsActivity;
import com.evnodex.monitor.activities.adapter.UsersConnectedAdapter;
import com.evnodex.monitor.api.ACJsonHttpResponseHandler;
import com.evnodex.monitor.api.Api;
import com.evnodex.monitor.model.ConnectedUser;
import com.evnodex.monitor.model.Guest;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class UsersConnectedFragment extends ACModalFragment
        implements AdapterView.OnItemClickListener
{
    private UsersConnectedAdapter mUserAdapter;
    private ListView mUsersListView;
    private List<ConnectedUser> allConnectedUsers;

    @Override
    public int getPane() {
        // Detail fragments opened from this list receive this right-pane id through newInstance.
        return R.id.land_pane_right;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_users_connected, container, false);

        super.onCreateView(v);

        onCreate(savedInstanceState, v);

        return v;
    }

    private void onCreate(Bundle savedInstanceState, View v) {
        setupModalHeader(v, getString(R.string.users_watching));

        mUsersListView = (ListView) v.findViewById(R.id.ui_user_managment_user_list_items);
        mUsersListView.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Draws the cached data immediately, so the list is filled before the network reply
        // arrives.
        showUserData();

        Api.getCamerasForUser(new ACJsonHttpResponseHandler() {
            @Override
            public void onCompleteSuccess() {
                JSONArray response;
                try {
                    response = this.getResponseArray();

                    AppPreferences.setCameras(response);

                    if (!isVisible()) return;

                    showUserData();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRecoverableFailure(Throwable error) {
                // Retries without limit with this same handler.
                Api.getCamerasForUser(this);
            }

            @Override
            public void onUnrecoverableFailure(Throwable error) {
                // The UI does not change here; no loading dialog was opened by this fetch, so
                // there is nothing to dismiss.
                error.printStackTrace();
            }
        });
    }

    private void showUserData()
    {
        allConnectedUsers = AppPreferences.getCamerasConnectedUsers();

        // The list returned must be non-null. When it is empty, the current user becomes the only
        // row, so the list is never shown empty.
        if (allConnectedUsers.isEmpty()) {
            allConnectedUsers.add(new ConnectedUser(AppPreferences.getClientId(), AppPreferences.getLoggedEmail()));
        }

        mUserAdapter = new UsersConnectedAdapter(this, allConnectedUsers, null);

        mUsersListView.setAdapter(mUserAdapter);
    }

    protected void reinitView() {
        showUserData();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
        // ConnectedUser can be held as a Guest, which is the type the "guest" extra carries to the
        // details screen.
        Guest currentUser = allConnectedUsers.get(position);

        // The user's own row is skipped, including the fallback row that showUserData adds.
        if (currentUser.getId() == AppPreferences.getClientId()) return;

        if (useLandscapeLayout()) {
            UserDetailsFragment f = UserDetailsFragment.newInstance(getPane());
            showFragmentWithExtra(f, "guest", currentUser);
        } else {
            startActivityWithExtra(UserDetailsActivity.class, "guest", currentUser);
        }
    }

}
