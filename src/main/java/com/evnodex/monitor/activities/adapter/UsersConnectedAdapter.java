/*
 * Adapts a list of connected users to list rows. getCount and getItem read the held list, and
 * getView inflates a row only when no recycled view is offered. It caches the row's text views in
 * a ViewHolder stored as the view tag, then fills in the email, the device count and the options
 * visibility. setData swaps the list reference but does not notify observers, so the caller has to
 * trigger the refresh.
 */
package com.evnodex.monitor.activities.adapter;

import android.database.DataSetObserver;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnodex.monitor.AppPreferences;
import com.evnodex.monitor.R;
import com.evnodex.monitor.fragments.ACFragment;
import com.evnodex.monitor.model.ConnectedUser;

import java.util.List;

public class UsersConnectedAdapter extends BaseAdapter
{
	private static final String	TAG					= "UsersConnectedAdapter";

	private ACFragment mFragment					= null;
	/**
	 * Public and shared with the caller, and replaced wholesale by setData; while it is null the
	 * adapter reports zero rows.
	 */
	public List<ConnectedUser> mAllConnectedUsers	= null;

	private LayoutInflater mInflater				= null;

	public UsersConnectedAdapter(ACFragment fragment, List<ConnectedUser> allConnectedUsers, Handler handler)
	{
		this.mFragment = fragment;
		// Fetched once at construction and reused to inflate every new row.
		this.mInflater = mFragment.getLayoutInflater(null);
		this.mAllConnectedUsers = allConnectedUsers;
	}

	@Override
	public int getCount() 
	{
		// A null list counts as zero rows, so the list view has nothing to request from getView.
		return mAllConnectedUsers != null ? mAllConnectedUsers.size() : 0;
	}

	@Override
	public Object getItem(int position) 
	{
		return mAllConnectedUsers != null ? mAllConnectedUsers.get(position) : null;
	}

	@Override
	public long getItemId(int position) 
	{
		return 0;
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) 
	{
		// Null observers are ignored here rather than handed to BaseAdapter.
		if (observer != null) 
			super.unregisterDataSetObserver(observer);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder;

		// The row layout is inflated and its views looked up only for a fresh row; recycled rows
		// get their holder back from the tag and skip findViewById.
		if (convertView == null) 
		{
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.row_guest_user, parent, false);

			holder.labHeader = ((TextView)convertView.findViewById(R.id.ui_user_camera_row_header_title));
			holder.labCenter = ((TextView)convertView.findViewById(R.id.ui_user_camera_row_title));
			holder.labNumber = ((TextView)convertView.findViewById(R.id.ui_user_camera_row_camera_count_text));
			holder.labFooter = ((TextView)convertView.findViewById(R.id.ui_user_camera_row_sub_header_title));
			// Set only on inflation, and nothing here hides it again, so recycled rows keep the
			// count holder visible.
			convertView.findViewById(R.id.ui_user_camera_row_count_holder).setVisibility(View.VISIBLE);

			// Every label takes the font held in ACFragment's static field, though only the center
			// and number labels get text below.
			holder.labHeader.setTypeface(ACFragment.mCustomFont);
			holder.labCenter.setTypeface(ACFragment.mCustomFont);
			holder.labNumber.setTypeface(ACFragment.mCustomFont);
			holder.labFooter.setTypeface(ACFragment.mCustomFont);

			holder.headingHolder = (LinearLayout)convertView.findViewById(R.id.ui_user_camera_row_header_holder);
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}

		// The list is read without a null check, so getView relies on getCount having kept
		// position within the list's current size.
		ConnectedUser currentUser = mAllConnectedUsers.get(position);

		holder.labCenter.setText(currentUser.getEmailAddress());

		// The shown count never drops below one: 0 devices shows "1" and 3 devices shows "3".
		holder.labNumber.setText("" + Math.max(currentUser.getNumDevices(), 1));

		// The current user's own row has no options
		if (currentUser.getId() == AppPreferences.getClientId())
			convertView.findViewById(R.id.ui_user_camera_row_options).setVisibility(View.INVISIBLE);
		else
			convertView.findViewById(R.id.ui_user_camera_row_options).setVisibility(View.VISIBLE);

		// Every row, recycled ones included, has its heading hidden, whatever state the view was
		// in before.
		holder.headingHolder.setVisibility(View.GONE);

		return convertView;
	}

	/**
	 * Only the reference changes; the list view redraws when notifyDataSetChanged is called on
	 * this adapter.
	 */
	public void setData(List<ConnectedUser> users)
	{
		mAllConnectedUsers = users;
	}

	/**
	 * Caches the row's views so getView can rebind a recycled row without looking them up again.
	 */
	private class ViewHolder
	{
		TextView labCenter		= null;
		TextView labHeader		= null;
		LinearLayout headingHolder = null;
		TextView labNumber		= null;
		TextView labFooter		= null;
	}
}
