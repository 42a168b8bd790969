/*
 * Shows notification rows with text, a creation time and an image resource, and shows a header
 * view only above the first row. Rows are recycled through a ViewHolder that caches the three
 * views and sets the custom font once per inflated row.
 */
package com.evnodex.monitor.activities.adapter;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnodex.monitor.R;
import com.evnodex.monitor.fragments.ACFragment;
import com.evnodex.monitor.model.ACNotification;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class NotificationsAdapter extends BaseAdapter {
    private static final String TAG = "NotificationsAdapter";

    private ACFragment mFragment = null;
    /**
     * getView indexes this list without a null check, although getCount treats null as empty.
     */
    public List<ACNotification> mAllNotifications = null;
    private LayoutInflater mInflater = null;

    private class ViewHolder {
        TextView labText;
        TextView labTimeText;
        ImageView image;
    }

    public NotificationsAdapter(ACFragment fragment, List<ACNotification> allNotifications) {
        mFragment = fragment;
        mInflater = mFragment.getLayoutInflater(null);
        mAllNotifications = allNotifications;
    }

    @Override
    public int getCount() {
        return mAllNotifications != null ? mAllNotifications.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mAllNotifications != null ? mAllNotifications.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * A null observer is ignored instead of being passed to BaseAdapter.
     */
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

    /**
     * One static formatter is shared by every instance. It prints an abbreviated English month
     * name and the day, a line break, and then a 24-hour time.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat( "MMM-dd\nHH:mm", Locale.US);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.row_notification, parent, false);
            holder.labText = (TextView) convertView.findViewById(R.id.ui_notification_row_text);
            holder.labTimeText = (TextView) convertView.findViewById(R.id.ui_notification_row_time_text);
            holder.labText.setTypeface(ACFragment.mCustomFont);
            holder.labTimeText.setTypeface(ACFragment.mCustomFont);
            holder.image = (ImageView) convertView.findViewById(R.id.ui_notification_row_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ACNotification notification = mAllNotifications.get(position);

        holder.labText.setText(notification.getText());
        holder.labTimeText.setText(sdf.format(notification.getCreated()));
        // getImage supplies a drawable resource id.
        holder.image.setImageResource(notification.getImage());

        // Visibility is set both ways on every bind, because a recycled first row can later appear
        // at another position.
        if (position == 0) {
            convertView.findViewById(R.id.ui_notification_header).setVisibility(View.VISIBLE);
        } else {
            convertView.findViewById(R.id.ui_notification_header).setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * The list is replaced by reference without notifying observers.
     */
    public void setData(List<ACNotification> allNotifications){
        mAllNotifications = allNotifications;
    }

}
