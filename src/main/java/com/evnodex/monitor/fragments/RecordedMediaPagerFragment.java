/*
 * Pages through the user's recorded photos and videos and lets them go fullscreen, share, delete
 * or play the item on screen. onCreate loads the media list and the starting item from the
 * intent's "media" extra. onResume builds a new adapter and jumps to that item's index. Page
 * changes and the public updateUI both go through the private updateUI. That method acts only for
 * the current page, and from that page's RecordedMediaFragment it refreshes currentMedia, the
 * footer button references and the header title. onClick matches clicks by view identity against
 * those references, so they must be refreshed for the shown page before its buttons can be
 * recognised.
 */
package com.evnodex.monitor.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evnodex.monitor.AppPreferences;
import com.evnodex.monitor.R;
import com.evnodex.monitor.activities.RecordedMediaPagerFSActivity;
import com.evnodex.monitor.activities.RecordedVideoPlaybackActivity;
import com.evnodex.monitor.activities.adapter.RecordedMediasPagerAdapter;
import com.evnodex.monitor.model.RecordedMedia;
import com.evnodex.monitor.util.LoggingAndAnalytics;

import java.util.ArrayList;

public class RecordedMediaPagerFragment extends ACModalFragment implements View.OnClickListener {

    /**
     * Stays null until the first onResume; updateUI returns early while it is null.
     */
    RecordedMediasPagerAdapter    mCollectionPagerAdapter;
    ViewPager                     mViewPager;

    private View        mBtnMaximize;
    private View        mBtnPlay;
    private View        mBtnDelete;
    private View        mBtnShare;

    /**
     * The item every footer action works on: first taken from the intent extra, then replaced by
     * the page fragment's media each time updateUI succeeds.
     */
    private RecordedMedia                   currentMedia;
    /**
     * Index of the page on screen; updateUI ignores calls for any other position, so a page built
     * off-screen cannot overwrite the buttons or title.
     */
    private int                             currentPosition = 0;
    private ArrayList<RecordedMedia>        mAllMedias;

    @Override
    public int getPane() {
        return R.id.land_pane_left;
    }

    @Override
    protected boolean prepHeaderRightButton(ImageView button) {
        return false;
    }

    /**
     * No back button is shown when this fragment is hosted by RecordedMediaPagerFSActivity.
     */
    @Override
    protected boolean prepHeaderLeftButton(ImageView button) {
        return (!(getActivity() instanceof RecordedMediaPagerFSActivity)
                && super.prepHeaderLeftButton(button));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_recorded_media_pager, container, false);
        super.onCreateView(v);
        onCreate(savedInstanceState, v);
        return v;
    }

    private void onCreate(Bundle savedInstanceState, final View v) {

        // The same list feeds the adapter and the indexOf lookup in onResume, so indexes in both
        // refer to the same order.
        mAllMedias = AppPreferences.getUserRecordedMedias();
        currentMedia = (RecordedMedia) getIntent().getSerializableExtra("media");

        setupModalHeader(v, getString(R.string.media_library));

        mBtnMaximize = v.findViewById(R.id.ui_btn_maximize);
        mBtnMaximize.setOnClickListener(this);

        mViewPager = (ViewPager) v.findViewById(R.id.pager);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

                /**
                 * We also need to update the header title.
                 */
                currentPosition = position;
                // Passes no page view, so updateUI looks it up through the page fragment's
                // getView().
                updateUI(v, position, null);
            }
        });

        // The fullscreen host gets a black background; the embedded pager keeps the layout's own.
        if (getActivity() instanceof RecordedMediaPagerFSActivity) {
            v.setBackgroundColor(getResources().getColor(R.color.black));
        }
    }

    /**
     * Lets a caller hand in the page's view directly instead of having it looked up; the header is
     * still set up on this fragment's own root view.
     */
    public void updateUI(int position, View fragmentView){
        updateUI(getView(), position, fragmentView);
    }

    private void updateUI(View v, int position, View fragmentView){

        if (position != currentPosition || (mCollectionPagerAdapter == null)) {
            return;
        }

        RecordedMediaFragment fragment = mCollectionPagerAdapter.getFragment(position);

        if (fragment != null && fragmentView == null) {
            fragmentView = fragment.getView();
        }

        // Both the fragment and its view are needed; if either is missing, the previous page's
        // button references and title stay in place.
        if (fragment != null && fragmentView != null) {

            currentMedia = fragment.getCurrentMedia();

            // These buttons live in the page's layout, not in this fragment's, which is why they
            // are looked up again for every page.
            mBtnShare = fragmentView.findViewById(R.id.ui_photo_footer_btn_share);
            mBtnDelete = fragmentView.findViewById(R.id.ui_photo_footer_btn_delete);
            mBtnPlay = fragmentView.findViewById(R.id.ui_video_btn_play);

            setupModalHeader(v, mCollectionPagerAdapter.getPageTitle(position).toString());
        }
    }

    public void onResume() {
        super.onResume();
        // The adapter is recreated on every resume and moved back to currentMedia, so returning
        // from fullscreen or playback shows the same item.
        mCollectionPagerAdapter = new RecordedMediasPagerAdapter(this, mAllMedias);
        mViewPager.setAdapter(mCollectionPagerAdapter);
        if (currentMedia != null) {
            currentPosition = mAllMedias.indexOf(currentMedia);
            mViewPager.setCurrentItem(currentPosition);
        }
    }

    @Override
    public void onClick(View clickedView) {
        // Maximize works as a toggle: in fullscreen it closes that screen, otherwise it opens it
        // with the current item.
        if (clickedView == mBtnMaximize) {
            if (getActivity() instanceof RecordedMediaPagerFSActivity) {
                // If the current activity is FS-mode.
                getACActivity().popActivityStack();
            } else {
                // Go to fullscreen activity.
                startActivityWithExtra(RecordedMediaPagerFSActivity.class, "media", currentMedia);
            }
        } else if (clickedView == mBtnShare) {
            String contentType;
            String title;
            Uri    streamUri;

            if (currentMedia.getType() == RecordedMedia.MediaType.PHOTO) {
                contentType = "image/jpeg";
                title = getString(R.string.share_photo_using___);
                streamUri = Uri.fromFile(currentMedia.getSnapshot());
            } else {
                contentType = "video/*";
                title = getString(R.string.share_video_using___);
                streamUri = Uri.fromFile(currentMedia.getVideo());
            }
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, streamUri);
            shareIntent.setType(contentType);
            // The request code is matched in onActivityResult to log the share. The result code is
            // not checked there, so the event is logged whenever the chooser returns.
            startActivityForResult(Intent.createChooser(shareIntent, title), REQ_CODE_SHARE_MEDIA);
        } else if (clickedView == mBtnDelete) {
            confirmDelete(currentMedia.getSnapshot().getName());
        } else if (clickedView == mBtnPlay) {
            // Starts playback for the current item, passed under the same "media" key the playback
            // fragment reads.
            startActivityForResultWithExtra(RecordedVideoPlaybackActivity.class, REQ_CODE_PLAY_VIDEO, "media", currentMedia);
        } else {
            super.onClick(clickedView);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_CODE_SHARE_MEDIA) {
            LoggingAndAnalytics.logEvent(TAG, "Shared recorded media.", LoggingAndAnalytics.ANALYTICS_CATEGORY.medias,
                    LoggingAndAnalytics.ANALYTICS_ACTION.share, "", 1l);
        }
    }

    private void confirmDelete(String fileName) {
        View.OnClickListener onButtonClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads currentMedia when Yes is pressed, so the deleted item is whichever page
                // was current at that moment.
                AppPreferences.deleteRecordedMedia(currentMedia);
                // In the landscape layout only this pane is popped; otherwise the whole hosting
                // activity closes because its item is gone.
                if (useLandscapeLayout()) {
                    popStack(getPane());
                } else {
                    getActivity().finish();
                }
            }
        };

        // Deletion runs only from the Yes listener; No is given no listener.
        showDialogPrompt("", getString(R.string.delete_selected_media) + "?", getString(R.string.yes), onButtonClick, getString(R.string.no), null);
    }
}
