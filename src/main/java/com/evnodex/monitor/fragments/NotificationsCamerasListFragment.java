/*
 * Lists the user's cameras for notification settings: it fetches them from the Api, stores them in
 * AppPreferences and shows them under owner section headers. mapDataIntoContainer turns the sorted
 * cameras into CameraContainer rows, with a header label on the first row of each group.
 * setOrUpdateMyAdapter binds those rows to a new CamerasListAdapter in settings mode. The list is
 * drawn from stored cameras when the view is created and again after each successful fetch started
 * in onResume. Tapping a row opens notification settings for its camera, as a fragment in
 * landscape or as an activity in portrait.
 */
package com.evnodex.monitor.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.evnodex.monitor.AppPreferences;
import com.evnodex.monitor.R;
import com.evnodex.monitor.activities.NotificationsSettingsActivity;
import com.evnodex.monitor.activities.adapter.CamerasListAdapter;
import com.evnodex.monitor.api.ACJsonHttpResponseHandler;
import com.evnodex.monitor.api.Api;
import com.evnodex.monitor.model.Camera;
import com.evnodex.monitor.model.CameraContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class NotificationsCamerasListFragment extends ACModalFragment implements AdapterView.OnItemClickListener {

    /**
     * Rows in display order; onItemClick indexes into this list by position, so it must match the
     * adapter's data.
     */
    protected List<CameraContainer> containers;
    private CamerasListAdapter camerasListAdapter;
    private List<Camera> mCameras;
    private ListView mListViewData;
    private TextView mTxtMessage;

    @Override public int getPane() {
        return R.id.land_pane_left;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_notifications_cameras_list, container, false);
        super.onCreateView(v);
        onCreate(savedInstanceState, v);
        return v;
    }

    private void onCreate(final Bundle savedInstanceState, final View v) {
        setupModalHeader(v, getString(R.string.camera_notification_settings));

        this.mTxtMessage = (TextView) v.findViewById(R.id.ui_my_camera_contents_txt_info);
        this.mListViewData = (ListView) v.findViewById(R.id.ui_my_camera_contents_list_items);
        this.mListViewData.setOnItemClickListener(this);
        showLatestData();
    }

    @Override
    public void onResume() {
        // Example: on the first showing wasObscured is false, so no loading dialog appears and
        // dismissDialogs is false; on return after being covered, a dialog is shown and dismissed
        // when the fetch ends.
        boolean firstLoad = false;
        if (!wasObscured()) {
            firstLoad = true;
        }
        super.onResume();

        if (!firstLoad) showDialogLoading();
        boolean dismissDialogs = true;
        if (firstLoad) dismissDialogs = false;
        reloadCameras(dismissDialogs);
    }

    public void reloadCameras(final boolean dismissDialogs) {
        // Need to update the information.
        Api.getCamerasForUser(new ACJsonHttpResponseHandler() {
            @Override
            public void onCompleteSuccess() {
                JSONArray response = getResponseArray();
                try {
                    // If storing throws JSONException, the list is left as it was and only the
                    // dialogs are dismissed.
                    AppPreferences.setCameras(response);
                    if (NotificationsCamerasListFragment.this.isVisible()) {
                        NotificationsCamerasListFragment.this.showLatestData();
                        if (dismissDialogs) NotificationsCamerasListFragment.this.dismissAllDialogs();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (NotificationsCamerasListFragment.this.isVisible() && dismissDialogs) NotificationsCamerasListFragment.this.dismissAllDialogs();
                }
            }
            @Override
            public void onRecoverableFailure(Throwable error) {
                // A recoverable failure repeats the same request with this same handler, so
                // dismissDialogs carries over to the retry.
                Api.getCamerasForUser(this);
            }
            @Override
            public void onUnrecoverableFailure(Throwable error) {
                error.printStackTrace();
                if (NotificationsCamerasListFragment.this.isVisible() && dismissDialogs) NotificationsCamerasListFragment.this.dismissAllDialogs();
            }
        });
    }

    private void showLatestData() {
        mapDataIntoContainer();
        showMyTabData();
    }

    private void mapDataIntoContainer() {
        // Owner email of the previous row, or null after one of the user's own cameras; a header
        // is added only when this value changes.
        String lastSection = null;

        if (this.containers == null) {
            this.containers = new ArrayList<>();
        } else {
            this.containers.clear();
        }

        this.mCameras = AppPreferences.getCameras();
        // Rows with the same owner form a single section only if the sort places them next to each
        // other.
        if (this.mCameras != null) Collections.sort(this.mCameras);

        if (this.mCameras == null || this.mCameras.isEmpty()) {
            // With no cameras a single message row is added, so containers is never empty after
            // this method and the list view is shown.
            CameraContainer messageRow = new CameraContainer(getString(R.string.my_cameras), getString(R.string.no_cameras), CameraContainer.Type.MSG);
            this.containers.add(messageRow);
        } else {
            boolean first = true;
            for (Camera camera : this.mCameras) {
                String thisSection;

                if (camera.isMine()) {
                    // The my-cameras header goes only on the very first row, and only when that
                    // row is one of the user's cameras.
                    if (first) {
                        thisSection = getString(R.string.my_cameras);
                    } else {
                        thisSection = null; // Don't repeat a section header
                    }
                } else {
                    // If this camera is owned by someone else, but it was owned by the same other email before - don't re-add the header.
                    if (camera.getOwner().getEmailAddress().equals(lastSection)) {
                        thisSection = null; // Don't repeat a section header
                    } else {
                        thisSection = camera.getOwner().getEmailAddress();
                    }
                }

                CameraContainer c = new CameraContainer(camera, thisSection);
                containers.add(c);
                // Example: sorted rows mine, mine, owner X, owner X, mine, owner X get the headers
                // my cameras, none, X, none, none, X, because a mine row resets lastSection to
                // null.
                lastSection = camera.isMine() ? null : camera.getOwner().getEmailAddress();
                first = false;
            }
        }
    }

    private void showMyTabData() {
        // The no-cameras text is set each time but shown only when containers is empty.
        this.mTxtMessage.setText(getString(R.string.no_cameras));
        setOrUpdateMyAdapter();
    }

    private void setOrUpdateMyAdapter() {
        if (this.containers == null || this.containers.isEmpty()) {
            this.mTxtMessage.setVisibility(View.VISIBLE);
            this.mListViewData.setVisibility(View.GONE);
        } else {
            this.mListViewData.setVisibility(View.VISIBLE);
            this.mTxtMessage.setVisibility(View.GONE);
            this.camerasListAdapter = new CamerasListAdapter(this, this.containers);
            this.mListViewData.setAdapter(this.camerasListAdapter);
            // Each refresh makes a new adapter and switches it into settings mode.
            this.camerasListAdapter.setSettingsMode(true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View clickedView, int position, long id) {
        CameraContainer container = this.containers.get(position);
        if (useLandscapeLayout()) {
            // Landscape always opens the settings fragment and passes the row's camera under
            // "camera", while portrait skips rows whose camera is null.
            NotificationsSettingsFragment f = NotificationsSettingsFragment.newInstance(R.id.land_pane_left);
            showFragmentWithExtra(f, "camera", container.getCamera());
        } else {
            if (container.getCamera() != null) {
                startActivityWithExtra(NotificationsSettingsActivity.class, "camera", container.getCamera());
            }
        }
    }
}
