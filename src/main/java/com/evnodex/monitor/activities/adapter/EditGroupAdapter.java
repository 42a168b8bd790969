/*
 * Lists cameras with a toggle each, showing and changing whether each camera belongs to mGroup.
 * getView binds a recycled row to a camera and sets its toggle from mGroup.contains. A click
 * listener attached once at inflation edits mGroup directly, removing the camera on uncheck and
 * adding it on check. Adding is refused once the group holds CamerasGroup.MAX_CAMERAS cameras; the
 * toggle is then turned back off and a toast is shown.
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
import com.evnodex.monitor.fragments.ACFragment;
import com.evnodex.monitor.model.Camera;
import com.evnodex.monitor.model.CamerasGroup;
import com.evnodex.monitor.util.AppUtils;

import java.util.List;

public class EditGroupAdapter extends BaseAdapter {

    private static final String    TAG                                = "EditGroupAdapter";

    /**
     * Used for the inflater, the limit toast and its string resource.
     */
    private ACFragment mFragment                            = null;

    private LayoutInflater          mInflater                               = null;

    public List<Camera>             mAllCameras                             = null;
    public CamerasGroup                  mGroup                                  = null;

    public EditGroupAdapter(ACFragment fragment, CamerasGroup group, List<Camera> cameras, Handler handler) {
        mFragment = fragment;
        mInflater = mFragment.getLayoutInflater(null);
        mAllCameras = cameras;
        mGroup = group;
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
            viewHolder.cameraToggle = (ToggleButton) convertView.findViewById(R.id.ui_edit_group_camera_row_switch);
            // A final reference lets the listener read the holder's data, which getView replaces
            // on every rebind.
            final ViewHolder clickedHolder = viewHolder;
            // A click listener rather than a checked-change listener, so the setChecked call in
            // getView never changes the group; only user clicks do.
            viewHolder.cameraToggle.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View clickedView) {

                    final ToggleButton checkedView = (ToggleButton) clickedView;

                    // isChecked already gives the new state, because a CompoundButton toggles
                    // before its click listener runs.
                    if (!checkedView.isChecked()) {
                        mGroup.removeCamera(clickedHolder.data);
                    } else {

                        // With the group already at MAX_CAMERAS, the click is reverted and the
                        // group is left unchanged.
                        if (isMaxLimitFull()) {
                            checkedView.setChecked(false);

                            AppUtils.showToast(mFragment.getActivity(), mFragment.getString(R.string.maximum_4));
                        } else {
                            mGroup.addCamera(clickedHolder.data);
                        }
                    }
                }

            });

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final Camera currentData = mAllCameras.get(position);
        viewHolder.data = currentData;

        viewHolder.cameraName.setText(currentData.getName());

        // The toggle always mirrors current group membership; with no group, every toggle is off.
        viewHolder.cameraToggle.setChecked(mGroup != null && mGroup.contains(currentData));

        return convertView;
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
        ToggleButton   cameraToggle;
        TextView cameraName;
    }

    private boolean isMaxLimitFull() {
        // The >= test is already true at exactly the limit, which refuses the camera that would
        // exceed it.
        return mGroup.getCameras().size() >= CamerasGroup.MAX_CAMERAS;
    }
}
