/*
 * Lets the user select recorded media in a grid and share or delete the selection. mSelectedMedias
 * holds the selection: grid taps toggle entries in it, the select-all and unselect-all buttons
 * rewrite it and rebuild the adapter, and the same list object is handed to MediaGridAdapter each
 * time the adapter is built. Sharing turns the selection into file URIs and a MIME type and opens
 * a chooser. Deleting asks for confirmation, removes each selected item through AppPreferences and
 * closes the screen.
 */
package com.evnodex.monitor.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evnodex.monitor.AppPreferences;
import com.evnodex.monitor.R;
import com.evnodex.monitor.activities.adapter.MediaGridAdapter;
import com.evnodex.monitor.model.RecordedMedia;
import com.evnodex.monitor.util.LoggingAndAnalytics;

import java.util.ArrayList;
import java.util.List;

public class EditMediaLibraryFragment extends ACFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Request codes for the single and multiple share choosers; onActivityResult does not tell
	 * them apart.
	 */
	private static final int REQ_SHARE_ONE = 1;
	private static final int REQ_SHARE_MANY = 2;
	
	private GridView mGridView;
	private TextView mTxtMessage;
	private MediaGridAdapter mediaGridAdapter;
	private ImageButton mImgShare;
	private ImageButton mImgDelete;
	
	private Button mBtnSelectAll;
	private Button mBtnUnselectAll;

	private List<RecordedMedia> mSelectedMedias = new ArrayList<RecordedMedia>();
	private ArrayList<RecordedMedia> mAllRecordedMedias;

	@Override
	public int getPane() {
		return R.id.land_pane_left;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// The last two arguments ensure LayoutParams are inflated properly.
		final View v = inflater.inflate(R.layout.fragment_edit_media_library, container, false);

		super.onCreateView(v);
		onCreate(savedInstanceState, v);

		return v;
	}

	private void onCreate(final Bundle savedInstanceState, final View v) {
		mTxtMessage = (TextView) v.findViewById(R.id.ui_media_library_contents_txt_info);
		mGridView = (GridView) v.findViewById(R.id.ui_media_library_media_grid_items);
		mGridView.setOnItemClickListener(this);

		mImgShare = (ImageButton) v.findViewById(R.id.ui_media_library_footer_btn_send);
		mImgDelete = (ImageButton) v.findViewById(R.id.ui_media_library_footer_btn_delete);
		mImgShare.setOnClickListener(this);
		mImgDelete.setOnClickListener(this);
		
		mBtnSelectAll = (Button) v.findViewById(R.id.ui_media_library_top_btn_selectall);
		mBtnUnselectAll = (Button) v.findViewById(R.id.ui_media_library_top_btn_unselectall);
		mBtnSelectAll.setOnClickListener(this);
		mBtnUnselectAll.setOnClickListener(this);

		mAllRecordedMedias = AppPreferences.getUserRecordedMedias();

		setOrUpdateMediaAdapter();
	}

	private void setOrUpdateMediaAdapter() {
		
		// A null list counts as empty, so the message is shown and no adapter is made.
		boolean isAllRecordedMediasEmpty = this.mAllRecordedMedias == null || this.mAllRecordedMedias.isEmpty();
		
		if (!isAllRecordedMediasEmpty) {
			this.mGridView.setVisibility(View.VISIBLE);
			this.mTxtMessage.setVisibility(View.GONE);

			// A new adapter is built on every call rather than refreshed, which is how select-all
			// and unselect-all redraw the selection state.
			this.mediaGridAdapter = new MediaGridAdapter(this, this.mAllRecordedMedias, this.mSelectedMedias, mGridView);
			this.mediaGridAdapter.setEditMode(true);
			this.mGridView.setAdapter(this.mediaGridAdapter);
		} else {
			this.mTxtMessage.setVisibility(View.VISIBLE);
			this.mGridView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(final View clickedView) {
		if (clickedView == mImgShare) {
				// An empty selection makes the share button do nothing.
				if (mSelectedMedias.size() != 0 ) {
					boolean isAllPhotos = true;
					boolean isAllVideos = true;
					final ArrayList<Uri> mediaUris = new ArrayList<Uri>();

					// Photos are shared by their snapshot file and all other media by their video
					// file. Each item clears the flag for the other kind.
					for (RecordedMedia recordedMedia : mSelectedMedias) {
						if (recordedMedia.getType() == RecordedMedia.MediaType.PHOTO) {
							isAllVideos = false;
							mediaUris.add(Uri.fromFile(recordedMedia.getSnapshot()));
						} else {
							isAllPhotos = false;
							mediaUris.add(Uri.fromFile(recordedMedia.getVideo()));
						}
					}
					final String contentType;
					if (isAllPhotos)
						contentType = "image/jpeg";
					else if (isAllVideos)
						contentType = "video/*";
					else
						contentType = "*/*";
					// A single URI uses ACTION_SEND, with EXTRA_STREAM as one Uri and a photo or
					// video title. Two or more use ACTION_SEND_MULTIPLE with the URI list and a
					// generic title.
					if (mediaUris.size() == 1) {
						final String title = getString(isAllPhotos ? R.string.share_photo_using___ : R.string.share_video_using___);
						final Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.putExtra(Intent.EXTRA_STREAM, mediaUris.get(0));
						shareIntent.setType(contentType);
						startActivityForResult(Intent.createChooser(shareIntent, title), REQ_SHARE_ONE);
					} else {
						final String title = getString(R.string.share_media_s__using___);
						final Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
						shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mediaUris);
						shareIntent.setType(contentType);
						startActivityForResult(Intent.createChooser(shareIntent, title), REQ_SHARE_MANY);
					}
				}
		} else if (clickedView == mImgDelete) {
			deleteSelectedMedia();
		} else if (clickedView == mBtnSelectAll) {
			// Clearing before addAll keeps each item in the selection only once, whatever was
			// selected before.
			mSelectedMedias.clear();
			mSelectedMedias.addAll(mAllRecordedMedias);
			setOrUpdateMediaAdapter();
		} else if (clickedView == mBtnUnselectAll) {
			mSelectedMedias.clear();
			setOrUpdateMediaAdapter();
		}
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Logs a share with the current selection count whatever the request code or result, so a
		// cancelled chooser is logged too.
		LoggingAndAnalytics.logEvent(TAG, "Shared recorded media(s).", LoggingAndAnalytics.ANALYTICS_CATEGORY.medias, LoggingAndAnalytics.ANALYTICS_ACTION.share, "", mSelectedMedias.size());
	}
	
	private void deleteSelectedMedia() {
		View.OnClickListener onButtonClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (final RecordedMedia recordedMedia : mSelectedMedias) {
					AppPreferences.deleteRecordedMedia(recordedMedia);
				}

				mSelectedMedias.clear();

				// After deleting, the screen closes instead of refreshing the grid: landscape pops
				// this fragment's pane and portrait finishes the host activity.
				if (ACFragment.useLandscapeLayout()) {
					popStack(getPane());
				} else {
					getActivity().finish();
				}
			}
		};
		showDialogPrompt("", getString(R.string.delete_selected_media) + "?", getString(R.string.yes), onButtonClick, getString(R.string.no), null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {

		// position indexes mAllRecordedMedias, the same list the adapter was built with.
		RecordedMedia recordedMedia = this.mAllRecordedMedias.get(position);
		
		MediaGridAdapter.ViewHolder viewHolder = (MediaGridAdapter.ViewHolder) clickedView.getTag();
		
		// The new state is read from the row's selection view, flipped, written back and mirrored
		// into mSelectedMedias, so the view and the list change together.
		final boolean isSelected = !viewHolder.imageSelected.isSelected();

		viewHolder.imageSelected.setSelected(isSelected);

		if (isSelected) {
			mSelectedMedias.add(recordedMedia);
		} else {
			mSelectedMedias.remove(recordedMedia);
		}
	}
}
