/*
 * Fills a grid with one cell per recorded media, showing its snapshot image, a m:ss duration
 * footer for videos, and a selection marker that appears only in edit mode. Cell height is a
 * static value shared by every instance and loaded from AppPreferences. While that value is not
 * positive, the first inflated cell is measured after layout and given a height of width × 16 / 9.
 * That height is saved, and the grid is redrawn. Whether a cell shows as selected comes from the
 * selected list passed to setData; this adapter only reads that list.
 */
package com.evnodex.monitor.activities.adapter;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnodex.monitor.AppPreferences;
import com.evnodex.monitor.R;
import com.evnodex.monitor.fragments.ACFragment;
import com.evnodex.monitor.model.RecordedMedia;
import com.evnodex.monitor.util.SDKUtils;

import java.util.ArrayList;
import java.util.List;

public class MediaGridAdapter extends BaseAdapter {
    private static final String TAG = "MediaGridAdapter";
    /**
     * Static and shared by every adapter instance; a value of 0 or less means the height has not
     * been measured yet.
     */
    private static int gridCellHeight = 0;

    private ACFragment mFragment = null;

    public List<RecordedMedia> mAllMedias = null;
    private List<RecordedMedia> mSelectedMedias = new ArrayList<>();
    private LayoutInflater mInflater = null;
    /**
     * getView reads this flag, but setEditMode does not redraw, so cells already on screen keep
     * their marker state until they are bound again.
     */
    private boolean editMode = false;
    private GridView mGridView;

    public class ViewHolder {
        public ImageView imageView;
        public ImageView imageSelected;
        public RecordedMedia media;
    }

    public MediaGridAdapter(ACFragment fragment, List<RecordedMedia> allMedias, List<RecordedMedia> selectedMedias, GridView gridView) {
        mFragment = fragment;

        mInflater = mFragment.getLayoutInflater(null);
        setData(allMedias, selectedMedias);

        mGridView = gridView;
        gridCellHeight = AppPreferences.getMediaGridCellHeight();
    }

    @Override
    public int getCount() {
        return mAllMedias != null ? mAllMedias.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mAllMedias != null ? mAllMedias.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final RecordedMedia media = mAllMedias.get(position);
        // A fresh holder is built on every call. The cell's own tag keeps the holder from the call
        // that inflated it, while the two image views are re-tagged with this new one.
        final ViewHolder viewHolder = new ViewHolder();

        viewHolder.media = media;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.ui_media_grid, parent, false);

            final View gridCellView = convertView;
            // A stored height is applied directly, and no measuring is needed.
            if (gridCellHeight > 0) {
                ViewGroup.LayoutParams layout = gridCellView.getLayoutParams();
                layout.height = gridCellHeight;

            } else {
                final ViewTreeObserver viewTreeObserver = mGridView.getViewTreeObserver();

                // The listener is added only while the observer is alive; otherwise the cell keeps
                // its inflated height.
                if (viewTreeObserver.isAlive()) {
                    // Measure the first cell once and remember its height
                    viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        public void onGlobalLayout() {
                            int width = gridCellView.getMeasuredWidth();

                            // For example, a measured width of 270 px gives a height of 270 × 16 /
                            // 9 = 480 px, using integer arithmetic.
                            gridCellHeight = width * 16 / 9;
                            // The height is stored, so later adapters start with a known height
                            // and skip measuring.
                            AppPreferences.setMediaGridCellHeight(gridCellHeight);

                            ViewGroup.LayoutParams layout = gridCellView.getLayoutParams();
                            layout.height = gridCellHeight;

                            // Removing the listener makes the measurement run once; the redraw
                            // then gives every bound cell the new height.
                            SDKUtils.removeOnGlobalLayoutListener(mGridView, this);
                            notifyDataSetChanged();
                        }
                    });
                }
            }
            convertView.setTag(viewHolder);
        }

        viewHolder.imageView = (ImageView) convertView.findViewById(R.id.ui_media_image);

        viewHolder.imageSelected = (ImageView) convertView.findViewById(R.id.ui_media_sync);
        // Uses contains, so the equality of RecordedMedia decides whether the marker shows as
        // selected.
        viewHolder.imageSelected.setSelected(mSelectedMedias.contains(media));

        viewHolder.imageView.setTag(viewHolder);
        viewHolder.imageSelected.setTag(viewHolder);


        if (media.getType() == RecordedMedia.MediaType.VIDEO) {
            convertView.findViewById(R.id.videoFooter).setVisibility(View.VISIBLE);

            // For example, a length of 125 gives 2 minutes and 5 seconds, which the next lines
            // format as "2:05".
            int mins = (int) Math.floor(media.getLength() / 60);
            int secs = (int) media.getLength() - mins * 60;
            String length = mins + ":" + (secs < 10 ? ("0" + secs) : secs);
            ((TextView) convertView.findViewById(R.id.textViewLength)).setText(length);
        } else {
            convertView.findViewById(R.id.videoFooter).setVisibility(View.GONE);
        }

        viewHolder.imageView.setImageURI(Uri.fromFile(media.getSnapshot()));

        if (!editMode){
            viewHolder.imageSelected.setVisibility(View.GONE);
        } else {
            viewHolder.imageSelected.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Both lists are replaced by reference without notifying observers.
     */
    public void setData(List<RecordedMedia> allMedias, List<RecordedMedia> selectedMedias){
        mAllMedias = allMedias;
        mSelectedMedias = selectedMedias;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }
}
