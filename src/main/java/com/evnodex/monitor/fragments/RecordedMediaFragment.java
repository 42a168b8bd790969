/*
 * Shows one recorded photo or video snapshot as a page inside a pager. The media object and its
 * position travel in the arguments bundle, while the pager fragment is held in a plain field and
 * receives the share, delete and play clicks. After the view is built, the pager's updateUI gets
 * the position and the root view.
 */
package com.evnodex.monitor.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.evnodex.monitor.R;
import com.evnodex.monitor.model.RecordedMedia;

public class RecordedMediaFragment extends Fragment {

	private static final String ARG_POSITION = "pos";
	private static final String ARG_RECORDED_MEDIA = "media";

	public static RecordedMediaFragment newInstance(RecordedMedia media, int position, RecordedMediaPagerFragment pagerFragment) {

		RecordedMediaFragment fragment = new RecordedMediaFragment();

		Bundle args = new Bundle();
		args.putSerializable(ARG_RECORDED_MEDIA, media);
		args.putInt(ARG_POSITION, position);

		fragment.setArguments(args);

		fragment.mPagerFragment = pagerFragment;

		return fragment;
	}

	/**
	 * Set in onCreateView from the arguments, so it is null until the view has been created.
	 */
	private RecordedMedia currentMedia;
	private RecordedMediaPagerFragment mPagerFragment;

	public RecordedMedia getCurrentMedia() {
		return currentMedia;
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_recorded_media, container, false);

		currentMedia = (RecordedMedia) getArguments().getSerializable(ARG_RECORDED_MEDIA);
		int position = getArguments().getInt(ARG_POSITION);

		rootView.findViewById(R.id.ui_photo_footer_btn_share).setOnClickListener(mPagerFragment);
		rootView.findViewById(R.id.ui_photo_footer_btn_delete).setOnClickListener(mPagerFragment);

		ImageView imageView = (ImageView) rootView.findViewById(R.id.ui_photo_image);
		imageView.setImageURI(Uri.fromFile(currentMedia.getSnapshot()));

		ImageButton btnPlay = ((ImageButton) rootView.findViewById(R.id.ui_video_btn_play));

		// Only video pages show the play button; photo pages hide it and get no play listener.
		if (currentMedia.getType() == RecordedMedia.MediaType.VIDEO) {
			btnPlay.setVisibility(View.VISIBLE);
			btnPlay.setOnClickListener(mPagerFragment);
		} else {
			btnPlay.setVisibility(View.GONE);
		}

		// The pager reference is not part of the arguments, so it is checked before the position
		// is passed back.
		if (mPagerFragment != null)
			mPagerFragment.updateUI(position, rootView);


		return rootView;
	}


}
