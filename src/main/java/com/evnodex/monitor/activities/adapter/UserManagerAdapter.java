/*
 * Lists guests by email address. A letter header is shown over a row whenever its initial differs
 * from the previous row's initial. Because headers compare only neighbouring rows, guests with the
 * same initial share one header only if the list keeps them adjacent. The options area is hidden
 * on the row whose id matches the stored client id.
 */
package com.evnodex.monitor.activities.adapter;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnodex.monitor.AppPreferences;
import com.evnodex.monitor.R;
import com.evnodex.monitor.fragments.ACFragment;
import com.evnodex.monitor.model.Guest;

import java.util.List;
import java.util.Locale;

public class UserManagerAdapter extends BaseAdapter {
    private static final String TAG = "UserManagerAdapter";

    private ACFragment mFragment = null;
    /**
     * getView indexes this list without a null check, although getCount treats null as empty.
     */
    public List<Guest> mAllGuests = null;
    private LayoutInflater mInflater = null;

    public UserManagerAdapter(ACFragment fragment, List<Guest> allGuests) {
        mFragment = fragment;
        mInflater = mFragment.getLayoutInflater(null);
        mAllGuests = allGuests;
    }

    @Override
    public int getCount() {
        return mAllGuests != null ? mAllGuests.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mAllGuests != null ? mAllGuests.get(position) : null;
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.row_guest_user, parent, false);
            holder.labHeader = (TextView) convertView.findViewById(R.id.ui_user_camera_row_header_title);
            holder.labCenter = (TextView) convertView.findViewById(R.id.ui_user_camera_row_title);
            holder.labFooter = (TextView) convertView.findViewById(R.id.ui_user_camera_row_sub_header_title);

            holder.labHeader.setTypeface(ACFragment.mCustomFont);
            holder.labCenter.setTypeface(ACFragment.mCustomFont);
            holder.labFooter.setTypeface(ACFragment.mCustomFont);
            holder.headingHolder = (LinearLayout) convertView.findViewById(R.id.ui_user_camera_row_header_holder);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Guest currentGuest = mAllGuests.get(position);
        holder.labCenter.setText(currentGuest.getEmailAddress());


        // The row matching AppPreferences.getClientId() hides its options, and every other row
        // shows them.
        if(currentGuest.getId() == AppPreferences.getClientId()) {
            convertView.findViewById(R.id.ui_user_camera_row_options).setVisibility(View.GONE);
        } else {
            convertView.findViewById(R.id.ui_user_camera_row_options).setVisibility(View.VISIBLE);
        }

        // The header is shown only for the first guest of each initial letter
        String header = getHeader(currentGuest);
        // At position 0 the previous header is null, so equals returns false and the first row
        // always shows its header. For example, "anna@", "alex@", "ben@" show A, nothing, and then
        // B.
        String previousHeader = position > 0 ? getHeader(mAllGuests.get(position - 1)) : null;
        if (header.equals(previousHeader)) {
            holder.headingHolder.setVisibility(View.GONE);
        } else {
            holder.labHeader.setText(header);
            holder.headingHolder.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    private String getHeader(Guest guest) {
        // The header is the first character of the address, upper-cased with the US locale.
        return Character.toString(guest.getEmailAddress().charAt(0)).toUpperCase(Locale.US);
    }

    /**
     * The list is replaced by reference without notifying observers.
     */
    public void setData(List<Guest> allGuests) {
        mAllGuests = allGuests;
    }


    private class ViewHolder {
        TextView labHeader;
        TextView labCenter;
        TextView labFooter;
        LinearLayout headingHolder;
    }
}
