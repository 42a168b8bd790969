/*
 * Lists cameras with a toggle each, for choosing which cameras a guest may access. With a guest in
 * mGuest, each toggle shows whether that guest is enabled on the camera. A click then calls
 * Api.enableGuest or Api.disableGuest behind a loading dialog, changes the camera's guest list
 * only on success, and rebinds rows on an unrecoverable failure. With no guest, every toggle
 * starts checked and clicks only add or remove the camera in mSelectedCameras. A recoverable
 * failure resends the same request with the same handler, with no retry count.
 */
package com.evnodex.monitor.activities.adapter;

import android.database.DataSetObserver;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evnodex.monitor.R;
import com.evnodex.monitor.activities.views.ACToggleButton;
import com.evnodex.monitor.api.ACJsonHttpResponseHandler;
import com.evnodex.monitor.api.Api;
import com.evnodex.monitor.fragments.ACFragment;
import com.evnodex.monitor.model.Camera;
import com.evnodex.monitor.model.Guest;
import com.evnodex.monitor.util.LoggingAndAnalytics;

import java.util.List;

public class GuestAdapter extends BaseAdapter {

    private static final String    TAG       = "GuestAdapter";

    private ACFragment mFragment = null;

    /**
     * The caller's list, changed in place when there is no guest, so the caller sees each choice.
     */
    private List<Camera>           mSelectedCameras          = null;
    private List<Camera>           mAllCameras = null;

    private Guest mGuest    = null;

    private LayoutInflater          mInflater = null;

    public GuestAdapter(ACFragment fragment, Guest guest, List<Camera> allSelectedCameras, List<Camera> cameras, Handler handler) {
        mFragment = fragment;
        mGuest = guest;
        mSelectedCameras = allSelectedCameras;
        mAllCameras = cameras;
        mInflater = mFragment.getLayoutInflater(null);
    }

    @Override
    public int getCount() {
        return mAllCameras != null ? mAllCameras.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mAllCameras != null ? mAllCameras.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;

        if (convertView == null) {

            viewHolder = new ViewHolder();

            convertView = mInflater.inflate(R.layout.row_camera_toggle, parent, false);

            viewHolder.cameraName = (TextView) convertView.findViewById(R.id.ui_edit_group_camera_row_title);
            viewHolder.cameraToggle = (ACToggleButton) convertView.findViewById(R.id.ui_edit_group_camera_row_switch);
            // One listener per inflated row; it reads the holder, so it follows whatever camera
            // the row is rebound to.
            viewHolder.cameraToggle.setOnClickListener(new CheckStateListener(viewHolder));
            viewHolder.cameraName.setTypeface(ACFragment.mCustomFont);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }


        final Camera currentData = mAllCameras.get(position);
        // Updated on every bind so the row's listener acts on the camera now shown.
        viewHolder.data = currentData;

        viewHolder.cameraName.setText(currentData.getName());

        // getGuests is checked first so hasGuestEnabled runs only when a guest list exists; with
        // no guest, every row is checked regardless of mSelectedCameras.
        if ((currentData.getGuests() != null && currentData.hasGuestEnabled(mGuest)) || mGuest == null) {
            viewHolder.cameraToggle.setChecked(true);
        } else {
            viewHolder.cameraToggle.setChecked(false);
        }

        return convertView;
    }

    private class CheckStateListener implements View.OnClickListener {
        ViewHolder viewHolder = null;

        public CheckStateListener(ViewHolder _viewHolder) {
            viewHolder = _viewHolder;
        }

        @Override
        public void onClick(View clickedView) {

            // isChecked already gives the new state, because the button toggles before the click
            // listener runs.
            final ToggleButton checkedView = (ToggleButton) clickedView;
            // Captured at click time so the network callbacks update this camera even if the row
            // is rebound while the request is pending.
            final Camera camera = viewHolder.data;

            if (checkedView.isChecked()) {

                if (mGuest == null) {
                    // No duplicate check; the remove below drops the first equal camera.
                    mSelectedCameras.add(camera);
                } else {

                    // The loading dialog is dismissed in each final callback, but only while the
                    // fragment is visible.
                    mFragment.showDialogLoading();

                    Api.enableGuest(mGuest.getId(), camera.getId(), new ACJsonHttpResponseHandler() {

                        @Override
                        public void onUnrecoverableFailure(Throwable error) {

                            // On failure the camera's guest list is left unchanged, and the
                            // rebind turns the toggle back to it.
                            error.printStackTrace();
                            notifyDataSetChanged();

                            // Dialogs are touched only while the fragment is visible.
                            if (mFragment.isVisible()) {
                                mFragment.dismissAllDialogs();
                                mFragment.showDialogError(R.string.error, R.string.could_not_toggle_guest_user_for_selected_camera__please_try_again_later_);
                            }
                        }

                        @Override
                        public void onRecoverableFailure(Throwable error) {
                            // Resends with this same handler, so every recoverable failure
                            // triggers another attempt.
                            Api.enableGuest(mGuest.getId(), camera.getId(), this);
                        }

                        @Override
                        public void onCompleteSuccess() {

                            // The local guest list changes only after the server confirms, keeping
                            // the toggle state from getView in step with the server.
                            camera.addGuest(mGuest);

                            LoggingAndAnalytics.logEvent(TAG, "Enabled guest user " + mGuest.getEmailAddress() + " to access a camera.", LoggingAndAnalytics.ANALYTICS_CATEGORY.users, LoggingAndAnalytics.ANALYTICS_ACTION.enable, "");

                            if (mFragment.isVisible()) {
                                mFragment.dismissAllDialogs();
                            }
                        }
                    });
                }

            } else {

                if (mGuest == null) {

                    mSelectedCameras.remove(camera);
                } else {

                    mFragment.showDialogLoading();

                    // Mirrors the enable path: the dialog, retry and failure handling are the
                    // same, and the camera changes only on success.
                    Api.disableGuest(mGuest.getId(), camera.getId(), new ACJsonHttpResponseHandler() {

                        @Override
                        public void onUnrecoverableFailure(Throwable error) {

                            error.printStackTrace();
                            // Rebinding restores the toggle from the camera's unchanged guest
                            // list.
                            notifyDataSetChanged();

                            if (mFragment.isVisible()) {
                                mFragment.dismissAllDialogs();
                                mFragment.showDialogError(R.string.error, R.string.could_not_remove_selected_camera__please_try_again_later_);
                            }
                        }

                        @Override
                        public void onRecoverableFailure(Throwable error) {
                            // Resends with this same handler on every recoverable failure.
                            Api.disableGuest(mGuest.getId(), camera.getId(), this);
                        }

                        @Override
                        public void onCompleteSuccess() {

                            // Removed locally only after the server confirms.
                            camera.removeGuest(mGuest);

                            LoggingAndAnalytics.logEvent(TAG, "Disabled guest user " + mGuest.getEmailAddress() + " to access a camera.", LoggingAndAnalytics.ANALYTICS_CATEGORY.users, LoggingAndAnalytics.ANALYTICS_ACTION.disable, "");

                            if (mFragment.isVisible()) {
                                mFragment.dismissAllDialogs();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Replaces the list without notifying observers, as does setUpdatedList below.
     */
    public void setData(List<Camera> cameras) {
        mAllCameras = cameras;
    }

    public void setUpdatedList(List<Camera> cameras) {
        this.mAllCameras = cameras;
    }

    private class ViewHolder {
        Camera data   = null;
        ACToggleButton cameraToggle;
        TextView cameraName;
    }

}
