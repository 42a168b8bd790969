/*
 * Binds a list of CameraContainer entries (groups, cameras and message rows) into list rows, in
 * normal, edit or settings mode. Normal mode inflates row_camera. Edit and settings mode inflate
 * row_edit_camera, and only edit mode keeps a toggle whose check state adds or removes the entry
 * in mSelectedGroupAndCamerasData through onCheckedChanged. getView keeps a ViewHolder in each
 * row's tag and rebinds every field on every call, because rows are recycled. The mode flags pick
 * the layout only when a row is first inflated, so a recycled row keeps its original layout after
 * a mode change.
 */
package com.evnodex.monitor.activities.adapter;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evnodex.monitor.R;
import com.evnodex.monitor.fragments.ACFragment;
import com.evnodex.monitor.model.Camera;
import com.evnodex.monitor.model.CameraContainer;

import java.util.ArrayList;
import java.util.List;

public class CamerasListAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {

    private static final String   TAG          = "CamerasListAdapter";
    /**
     * Entries whose toggle the user checked, in the order they were checked; exposed directly and
     * through getSelectedGroupsAndCameras.
     */
    public List<CameraContainer>  mSelectedGroupAndCamerasData  = new ArrayList<CameraContainer>();

    /**
     * The list shown; while it is null, getCount returns 0 and getItem returns null.
     */
    public List<CameraContainer> mAllGroupAndCamerasData = null;
    private boolean        mEditMode       = false;
    private boolean        mSettingsMode   = false;
    private LayoutInflater mInflater       = null;

    public CamerasListAdapter(ACFragment fragment, List<CameraContainer> groupsAndCameras) {
        mInflater = fragment.getLayoutInflater(null);
        mAllGroupAndCamerasData = groupsAndCameras;
    }

    @Override
    public int getCount() {
        return mAllGroupAndCamerasData != null ? mAllGroupAndCamerasData.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mAllGroupAndCamerasData != null ? mAllGroupAndCamerasData.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not identify entries.
        return 0;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // A null observer is ignored rather than passed to the base class.
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            // The mode is read only here, at inflation, so it decides the layout for the row's
            // whole life.
            if (mEditMode || mSettingsMode) {
                convertView = mInflater.inflate(R.layout.row_edit_camera, parent, false);
                // Settings mode hides the toggle and leaves viewHolder.toggle null, so the rebind
                // step below skips it.
                if (mSettingsMode) {
                    convertView.findViewById(R.id.ui_camera_row_toggle).setVisibility(View.GONE);
                } else {
                    viewHolder.toggle = (ToggleButton) convertView.findViewById(R.id.ui_camera_row_toggle);
                    viewHolder.toggle.setOnCheckedChangeListener(CamerasListAdapter.this);
                    // The holder in the toggle's tag lets onCheckedChanged find which entry the
                    // button is currently bound to.
                    viewHolder.toggle.setTag(viewHolder);

                }
            } else {
                convertView = mInflater.inflate(R.layout.row_camera, parent, false);
            }
            // These lookups run on whichever layout was inflated, so both layouts must provide
            // these ids.
            viewHolder.imageOptions = (ImageView) convertView.findViewById(R.id.ui_camera_row_options);

            viewHolder.headerLabel = (TextView) convertView.findViewById(R.id.ui_camera_row_header_title);
            viewHolder.rowName = (TextView) convertView.findViewById(R.id.ui_camera_row_title);

            viewHolder.cameraCount = (TextView) convertView.findViewById(R.id.ui_camera_row_camera_count_text);
            viewHolder.subHeader = (TextView) convertView.findViewById(R.id.ui_camera_row_sub_header_title);
            viewHolder.headingHolder = (LinearLayout) convertView.findViewById(R.id.ui_camera_row_header_holder);
            viewHolder.cameraCountHolder = (LinearLayout) convertView.findViewById(R.id.ui_camera_row_count_holder);
            viewHolder.allDataHolder = (RelativeLayout) convertView.findViewById(R.id.ui_camera_row_holder);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Reads the list directly, so a nonzero count from getCount assumes
        // mAllGroupAndCamerasData is non-null here.
        final CameraContainer currentData = mAllGroupAndCamerasData.get(position);
        // Updated on every bind, so a later toggle change acts on the entry now shown, not the one
        // the row first held.
        viewHolder.data = currentData;
        // A recycled toggle shows whether the entry bound now is selected, without telling the
        // listener.
        if (viewHolder.toggle != null) {
            viewHolder.toggle.setOnCheckedChangeListener(null);
            // List.contains compares with CameraContainer.equals.
            viewHolder.toggle.setChecked(mSelectedGroupAndCamerasData.contains(currentData));
            viewHolder.toggle.setOnCheckedChangeListener(this);
        }

        viewHolder.rowName.setText(currentData.getRowText());
        // Only selected and group rows keep their title left of another view; they add the rule
        // again below.
        ((RelativeLayout.LayoutParams) viewHolder.rowName.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, 0);

        // setSettingsMode also sets mEditMode, so this branch covers both edit and settings mode;
        // the else branch is normal mode only.
        if (mEditMode) {
            if (mSettingsMode) {
                viewHolder.imageOptions.setVisibility(View.VISIBLE);
            } else {
                // Guest-owned cameras hide the options icon. Other rows show it.
                if (currentData.getType() == CameraContainer.Type.CAMERA && currentData.getCamera().getOwnership() == Camera.Ownership.guest) {
                    viewHolder.imageOptions.setVisibility(View.INVISIBLE);
                } else {
                    viewHolder.imageOptions.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // In normal mode, only the entry marked selected shows its options icon.
            if (currentData.isSelected()) {

                viewHolder.imageOptions.setVisibility(View.VISIBLE);
                // This keeps the title left of the options icon.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewHolder.rowName.getLayoutParams();
                layoutParams.addRule(RelativeLayout.LEFT_OF, viewHolder.imageOptions.getId());
                viewHolder.rowName.setLayoutParams(layoutParams);
            } else {
                viewHolder.imageOptions.setVisibility(View.INVISIBLE);
            }
        }

        // Group rows place the title left of the count and show how many cameras the group holds;
        // a group of 3 cameras shows "3".
        if (currentData.getType() == CameraContainer.Type.GROUP) {

            if (viewHolder.rowName.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                ((RelativeLayout.LayoutParams) viewHolder.rowName.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.ui_camera_row_count_holder);
            }

            viewHolder.allDataHolder.setVisibility(View.VISIBLE);

            viewHolder.subHeader.setVisibility(View.GONE);
            // Appending "" turns the count into text; passing the int itself would make setText
            // read it as a string resource id.
            viewHolder.cameraCount.setText(currentData.getGroup().getCameras().size() + "");
            viewHolder.cameraCountHolder.setVisibility(View.VISIBLE);

            if (currentData.getHeading() != null) {
                viewHolder.headerLabel.setText(currentData.getHeading());
                viewHolder.headingHolder.setVisibility(View.VISIBLE);
            } else {
                viewHolder.headingHolder.setVisibility(View.GONE);
            }
        } else if (currentData.getType() == CameraContainer.Type.CAMERA) {

            viewHolder.allDataHolder.setVisibility(View.VISIBLE);
            viewHolder.subHeader.setVisibility(View.GONE);
            viewHolder.cameraCountHolder.setVisibility(View.GONE);

            if (currentData.getHeading() != null) {
                viewHolder.headerLabel.setText(currentData.getHeading());
                viewHolder.headingHolder.setVisibility(View.VISIBLE);
            } else {
                viewHolder.headingHolder.setVisibility(View.GONE);
            }

        } else if (currentData.getType() == CameraContainer.Type.MSG) {
            viewHolder.allDataHolder.setVisibility(View.GONE);
            viewHolder.subHeader.setVisibility(View.VISIBLE);
            viewHolder.subHeader.setText(currentData.getMessage());
            viewHolder.headingHolder.setVisibility(View.VISIBLE);
            viewHolder.headerLabel.setText(currentData.getHeading() + "");
        }

        return convertView;
    }

    /**
     * Replaces the list reference without notifying observers; the caller must call
     * notifyDataSetChanged.
     */
    public void setData(List<CameraContainer> groupsAndCameras) {
        mAllGroupAndCamerasData = groupsAndCameras;
    }

    /**
     * Changes only the edit flag; rows already inflated keep their layout.
     */
    public void setEditMode(boolean editMode) {
        this.mEditMode = editMode;
    }
    public void setSettingsMode(boolean settingsMode) {
        // Settings mode always implies edit mode, which the edit-mode branch in getView relies on.
        this.mEditMode = settingsMode;
        this.mSettingsMode = settingsMode;
    }

    private class ViewHolder {
        CameraContainer data            = null;
        ToggleButton   toggle;
        TextView rowName;
        ImageView imageOptions;
        LinearLayout headingHolder;
        RelativeLayout allDataHolder;
        TextView headerLabel;
        TextView cameraCount;
        LinearLayout cameraCountHolder;
        TextView subHeader;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The holder stored on the toggle at inflation gives the entry the row is currently bound
        // to.
        ViewHolder viewHolder = (ViewHolder) buttonView.getTag();
        if (isChecked) {
            // No duplicate check is made here; getView detaches this listener before calling
            // setChecked, so rebinding a row does not add entries again.
            mSelectedGroupAndCamerasData.add(viewHolder.data);
        } else {
            // List.remove drops the first entry equal to this one.
            mSelectedGroupAndCamerasData.remove(viewHolder.data);
        }
    }

    public List<CameraContainer> getSelectedGroupsAndCameras() {
        // Returns the adapter's own list, so later toggles change what the caller holds.
        return mSelectedGroupAndCamerasData;
    }
}
