/*
 * Shows the user's notifications in a list. Every resume fetches them from the server, stores them
 * in AppPreferences and then rebuilds the list from that store, so the list reflects what was last
 * saved rather than the raw response. The settings button leads to a per-camera list. In landscape
 * that list is shown as a fragment beside this one; otherwise it opens as a separate activity.
 */
package com.evnodex.monitor.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evnodex.monitor.AppPreferences;
import com.evnodex.monitor.R;
import com.evnodex.monitor.activities.NotificationsCamerasListActivity;
import com.evnodex.monitor.activities.adapter.NotificationsAdapter;
import com.evnodex.monitor.api.ACJsonHttpResponseHandler;
import com.evnodex.monitor.api.Api;
import com.evnodex.monitor.model.ACNotification;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class NotificationsListFragment extends ACFragment implements View.OnClickListener {

	private List<ACNotification> allNotifications;
	private NotificationsAdapter mNotificationsAdapter;
	private ListView mNotificationsListView;


	/**
	 * Places this fragment in the left pane of the two-pane landscape layout.
	 */
	@Override public int getPane() { return R.id.land_pane_left; }


	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_notifications_list, container, false);

		// setup header for tablets in 2-pane view:
		super.onCreateView(v);
		// do other initialization:
		onCreate(savedInstanceState, v);

		return v;
	}

	/**
	 * Must run after the layout is inflated, because it looks up the header buttons and the list
	 * inside v; the list reference it keeps is what showUserData later fills.
	 */
	private void onCreate(Bundle savedInstanceState, View v) {

		setupHeader(v, getString(R.string.notifications));
		v.findViewById(R.id.ui_settings_btn).setOnClickListener(this);
		// set header background:
		v.findViewById(R.id.ui_header_center_btn).setBackgroundResource(R.drawable.camera_nav_center);
		mNotificationsListView = (ListView) v.findViewById(R.id.ui_notifications_list);
		prepareEmptyView(mNotificationsListView);
	}

	@Override public void onClick(View clickedView) {

		if (clickedView.getId() == R.id.ui_settings_btn) {
			if (useLandscapeLayout()) {
				showFragment(new NotificationsCamerasListFragment());
			} else {
				startActivity(NotificationsCamerasListActivity.class);
			}
		} else {
			super.onClick(clickedView);
		}
	}

	@Override public void onResume() {
		super.onResume();

		// The success or unrecoverable-failure callback closes this loading dialog; a recoverable
		// failure re-issues the same request with the same handler and leaves it open.
		showDialogLoading();

		Api.getNotificationsForUser(new ACJsonHttpResponseHandler() {

			@Override
			public void onCompleteSuccess() {

				try {
					JSONArray response = getResponseArray();
					AppPreferences.setNotifications(response);
					// Saving happens before the visibility check, so a response that arrives after
					// the fragment is hidden still updates the store, but the early return also
					// skips dismissAllDialogs. A JSONException skips saving and display yet still
					// reaches dismissAllDialogs below.
					if (!isVisible()) return;
					showUserData();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				dismissAllDialogs();
			}

			@Override
			public void onRecoverableFailure(Throwable error) {
				Api.getNotificationsForUser(this);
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

	/**
	 * Reads back the stored notifications instead of using the response; a null or empty store
	 * shows the no-notifications view, and a new adapter is set in both cases.
	 */
	public void showUserData() {

		allNotifications = AppPreferences.getNotifications();

		if (allNotifications == null || allNotifications.isEmpty()) {
			showNoNotificationsView();
		} else {
			hideEmptyView();
		}

		mNotificationsAdapter = new NotificationsAdapter(this, allNotifications);

		mNotificationsListView.setAdapter(mNotificationsAdapter);
	}



	/**
	 * Reloads the list from the stored notifications.
	 */
	protected void reinitView() {
		showUserData();
	}
}
