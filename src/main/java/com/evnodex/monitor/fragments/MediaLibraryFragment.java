/*
 * Shows the media library as two tabs: a grid of the user's recorded media and a list of owned
 * lullabies, both read from AppPreferences on each resume. The header tab buttons call changeView,
 * which records the current tab in isMediaShown, swaps the right header button between an options
 * icon and a cart, and builds a new adapter for that tab. The right button opens the media editor
 * on the media tab or the lullaby purchase screen on the music tab. Tapping a grid cell opens that
 * recorded media in a pager.
 */
package com.evnodex.monitor.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.evnodex.monitor.AppPreferences;
import com.evnodex.monitor.R;
import com.evnodex.monitor.activities.EditMediaLibraryActivity;
import com.evnodex.monitor.activities.PurchaseLullabyActivity;
import com.evnodex.monitor.activities.RecordedMediaPagerActivity;
import com.evnodex.monitor.activities.adapter.LullabiesListAdapter;
import com.evnodex.monitor.activities.adapter.MediaGridAdapter;
import com.evnodex.monitor.model.Lullaby;
import com.evnodex.monitor.model.RecordedMedia;

import java.util.ArrayList;
import java.util.List;

public class MediaLibraryFragment extends ACFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private List<RecordedMedia> mAllRecordedMedias;
    private List<Lullaby> mAllLullabies;
    private LinearLayout mBtnMedia;
    private LinearLayout mBtnMusic;
    /**
     * Remembers the last tab across pauses; onResume redraws whichever tab it names, starting with
     * media.
     */
    private boolean isMediaShown = true;
    private GridView mGridView;
    private ListView mListView;
    private ImageView mBtnOptions;
    private MediaGridAdapter mediaGridAdapter;
    private LullabiesListAdapter musicListAdapter;

    @Override public int getPane() {
        // This screen always sits in the left landscape pane.
        return R.id.land_pane_left;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_media_library, container, false);
        super.onCreateView(v);
        onCreate(savedInstanceState, v);
        return v;
    }

    private void onCreate(Bundle savedInstanceState, View v) {
        prepHeaderLeftButton((ImageView) v.findViewById(R.id.ui_header_left_btn));

        this.mBtnOptions = (ImageView) v.findViewById(R.id.ui_header_right_btn);
        this.mBtnOptions.setOnClickListener(this);

        this.mBtnMedia = (LinearLayout) v.findViewById(R.id.media_header_media_btn);
        if (this.mBtnMedia != null) this.mBtnMedia.setOnClickListener(this);
        this.mBtnMusic = (LinearLayout) v.findViewById(R.id.media_header_audio_btn);
        if (this.mBtnMusic != null) this.mBtnMusic.setOnClickListener(this);

        this.mGridView = (GridView) v.findViewById(R.id.ui_media_library_media_grid_items);
        this.mGridView.setOnItemClickListener(this);
        this.mListView = (ListView) v.findViewById(R.id.ui_media_library_music_list_items);
        this.mListView.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both lists are reloaded on every resume, so changes made in the editor or purchase
        // screens show up on return.
        this.mAllRecordedMedias = AppPreferences.getUserRecordedMedias();
        this.mAllLullabies = AppPreferences.getLullabiesOwned();

        // changeView builds a new adapter for the visible tab. The notify call afterwards
        // refreshes any music adapter left from an earlier visit, even while the media tab is
        // shown.
        changeView(this.isMediaShown);
        if (this.musicListAdapter != null) this.musicListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any lullaby the list adapter is playing.
        if (this.musicListAdapter != null) this.musicListAdapter.stopPlayer();
    }

    private void showMusicData() {
        this.mGridView.setVisibility(View.GONE);

        if (this.mAllLullabies == null || this.mAllLullabies.isEmpty()) {
            // No lullabies purchased.
            showNoMusicView();
        } else {
            // Owning lullabies - show a list.
            hideEmptyView();
            // No handler is passed here, unlike LullabiesFragment when it has a camera, so this
            // list has no handler through which to send lullabies to a camera.
            this.musicListAdapter = new LullabiesListAdapter(this, mAllLullabies, null, R.layout.row_lullaby_play);
            this.mListView.setAdapter(this.musicListAdapter);
        }
    }

    private void showMediaData() {
        // Each show method hides the other tab's view; the empty view, prepared just before by the
        // tab method, covers the no-data case.
        this.mListView.setVisibility(View.GONE);

        if (this.mAllRecordedMedias == null || this.mAllRecordedMedias.isEmpty()) {
            // No media added yet.
            showNoMediaView();
        } else {
            // Adding a grid of media.
            hideEmptyView();
            this.mediaGridAdapter = new MediaGridAdapter(this, mAllRecordedMedias, new ArrayList<>(), this.mGridView);
            this.mGridView.setAdapter(mediaGridAdapter);
        }
    }

    @Override
    public void onClick(View clickedView) {
        // The right header button acts per tab: with media shown it opens the editor, otherwise
        // the lullaby cart.
        if (clickedView == this.mBtnOptions) {
            if (this.isMediaShown) {
                showEditMediaScreen();
            } else {
                showPurchaseLullabyScreen();
            }
        } else if (clickedView == this.mBtnMedia) {
            changeView(true);
        } else if (clickedView == this.mBtnMusic) {
            changeView(false);
        } else {
            super.onClick(clickedView);
        }
    }

    /**
     * Lets other code reset this screen to the media tab.
     */
    public void reinitView() {
        changeView(true);
    }

    private void showPurchaseLullabyScreen() {
        startActivity(PurchaseLullabyActivity.class);
    }

    private void showEditMediaScreen() {
        // Landscape swaps in the editor fragment, while portrait starts a separate activity.
        if (useLandscapeLayout()) {
            showFragment(new EditMediaLibraryFragment());
        } else {
            startActivity(EditMediaLibraryActivity.class);
        }
    }

    private void changeView(final boolean isMediaTab) {
        if (isMediaTab) {
            // Selection changes only when it differs, so tapping the active tab again just reloads
            // its data.
            if (this.mBtnMedia != null && !this.mBtnMedia.isSelected()) {
                this.mBtnMedia.setSelected(true);
                this.mBtnMusic.setSelected(false);
            }
            showMediaTabData();
        } else {
            if (!this.mBtnMusic.isSelected()) {
                this.mBtnMusic.setSelected(true);
                this.mBtnMedia.setSelected(false);
            }
            showMusicTabData();
        }
    }

    private void showMediaTabData() {
        this.isMediaShown = true;
        // The options button is deselected and given the icon for the action it performs on this
        // tab.
        this.mBtnOptions.setSelected(false);
        this.mBtnOptions.setImageResource(R.drawable.options_nav_right);
        // The empty view is bound to the grid here, before showMediaData decides whether to show
        // it.
        prepareEmptyView(this.mGridView);
        showMediaData();
    }

    private void showMusicTabData() {
        this.isMediaShown = false;
        this.mBtnOptions.setSelected(false);
        this.mBtnOptions.setImageResource(R.drawable.btn_cart);
        prepareEmptyView(this.mListView);
        showMusicData();
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View clickedView, int position, long id) {
        // Grid and list both report clicks here. Only a grid click opens a recorded media, and the
        // size check keeps an out-of-range position from throwing.
        if (adapter == this.mGridView && this.mAllRecordedMedias.size() > position) {
            RecordedMedia curMedia = this.mAllRecordedMedias.get(position);
            if (useLandscapeLayout()) {
                // Landscape passes the media to a pager fragment under the "media" key, while
                // portrait passes it under the same key to an activity.
                showFragmentWithExtra(new RecordedMediaPagerFragment(), "media", curMedia);
            } else {
                startActivityWithExtra(RecordedMediaPagerActivity.class, "media", curMedia);
            }
        }
    }
}
