/*
 * Lists the lullabies the user owns, taken from AppPreferences, and lets the user start one on a
 * camera or open the purchase screen. onResume rebuilds the list each time, so returning from the
 * purchase activity shows new items, while the landscape purchase dialog reports back through
 * onLullabyPurchased. Rows post play or stop messages to a ScreenHandler. For play, the handler
 * fetches the lullaby's file, hands it to the camera's manager and then closes this screen, either
 * by popping the landscape pane or by finishing with a result.
 */
package com.evnodex.monitor.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.evnodex.monitor.AppPreferences;
import com.evnodex.monitor.R;
import com.evnodex.monitor.activities.PurchaseLullabyActivity;
import com.evnodex.monitor.activities.adapter.LullabiesListAdapter;
import com.evnodex.monitor.api.ApiListener;
import com.evnodex.monitor.model.Camera;
import com.evnodex.monitor.model.Lullaby;
import com.evnodex.monitor.util.AppUtils;
import com.evnodex.monitor.util.LoggingAndAnalytics;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Fragment implementation for the Lullabies Settings modal
 */
public class LullabiesFragment extends ACModalFragment implements View.OnClickListener, AdapterView.OnItemClickListener, PurchaseLullabyFragment.OnLullabyPurchasedListener {
    /**
     * Message codes posted to mUiHandler: PLAY carries the Lullaby in msg.obj, while STOP carries
     * nothing and just tells the camera's manager to stop.
     */
    public static final int MESSAGE_LULLABY_PLAY = 1;
    public static final int MESSAGE_LULLABY_STOP = 2;
    private ImageButton mBtnCheckout;
    private LullabiesListAdapter listAdapter;
    private Camera mCamera;
    private List<Lullaby> mAllLullabies;
    private ListView mListView;
    /**
     * The handler reaches the fragment only through a WeakReference, so a queued message does not
     * keep the fragment reachable, and messages handled after it is collected do nothing.
     */
    private Handler mUiHandler = new ScreenHandler(this);
    @Deprecated
    public LullabiesFragment() {}
    /**
     * Pane id returned by getPane; it stays 0 unless newInstance sets it.
     */
    public int mPane = 0;

    /**
     * Static constructor so that we start things up with a camera model
     *
     * @param pane - The pane we intend to insert ourselves into
     * @param camera - The camera model we are going to be working with and set on this fragment for later use
     * @return The new fragment
     */
    public static LullabiesFragment newInstance(int pane, Camera camera) {
        // Pane and camera are written straight to the fields, and onCreate may later replace the
        // camera with the "camera" intent extra.
        LullabiesFragment f = new LullabiesFragment();
        f.mPane = pane;
        f.mCamera = camera;
        return f;
    }
    @Override public int getPane() {
        return mPane;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_lullabies, container, false);
        super.onCreateView(v);
        onCreate(savedInstanceState, v);
        return v;
    }

    private void onCreate(final Bundle savedInstanceState, final View v) {
        setupModalHeader(v, getString(R.string.lullabies));

        // If the host intent carries a "camera" extra, that camera replaces the one given to
        // newInstance.
        if (hasExtra("camera")) {
            this.mCamera = (Camera) getIntent().getSerializableExtra("camera");
        }

        this.mBtnCheckout = (ImageButton) v.findViewById(R.id.ui_music_play_btn_checkout);
        this.mBtnCheckout.setOnClickListener(this);

        this.mListView = (ListView) v.findViewById(R.id.ui_music_play_music_list_items);
        this.mListView.setOnItemClickListener(this);

        prepareEmptyView(this.mListView);
    }

    @Override
    public void onResume() {
        super.onResume();
        showMusicData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops whatever the adapter is playing so that audio does not outlive the screen, then
        // drops the handler reference.
        if (this.listAdapter != null) this.listAdapter.stopPlayer();
        this.mUiHandler = null;
    }

    private void showMusicData() {
        // Read again on every resume so that lullabies bought elsewhere appear.
        this.mAllLullabies = AppPreferences.getLullabiesOwned();

        if (this.mAllLullabies == null || this.mAllLullabies.isEmpty()) {
            // No lullabies purchased.
            showNoLullabiesView();
        } else {
            // Owning lullabies - show a list.
            hideEmptyView();
            this.mListView.setVisibility(View.VISIBLE);
            // The handler is passed only when a camera is set and null otherwise, so
            // ScreenHandler, which uses fragment.mCamera without a check, gets messages only from
            // an adapter built while a camera was present.
            this.listAdapter = new LullabiesListAdapter(this, mAllLullabies, this.mCamera == null ? null : this.mUiHandler, R.layout.row_lullaby_play);
            this.mListView.setAdapter(this.listAdapter);
        }
    }

    @Override
    public void onClick(final View clickedView) {
        if (clickedView == this.mBtnCheckout) {
            showMusicPurchaseScreen();
        } else {
            super.onClick(clickedView);
        }
    }

    private void showMusicPurchaseScreen() {
        // Landscape shows the purchase screen as a dialog that calls onLullabyPurchased on this
        // fragment. Portrait opens a separate activity and relies on onResume to reload the list.
        if (useLandscapeLayout()) {
            showFragmentAsDialog(PurchaseLullabyFragment.newInstance(this));
        } else {
            startActivity(PurchaseLullabyActivity.class);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View clickedView, int position, long id) {
    }

    /**
     * When a lullaby is purchased from the dialog in landscape mode the UI has to refresh
     * automatically, so all the lullabies data is shown again after a successful purchase.
     *
     * @param purchased - The model of the lullaby that was said to be purchased
     */
    @Override
    public void onLullabyPurchased(Lullaby purchased) {
        showMusicData();
    }

    private static class ScreenHandler extends Handler {
        private WeakReference<LullabiesFragment> mFragment;
        public ScreenHandler(LullabiesFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }
        @Override
        public void handleMessage(Message msg) {
            final LullabiesFragment fragment = mFragment.get();
            if (fragment != null) {
                // Example: what 2 makes the camera's manager stop the current lullaby; what 1 with
                // a Lullaby in msg.obj starts a file fetch that may complete later.
                if (msg.what == MESSAGE_LULLABY_STOP) {
                    fragment.mCamera.getManager().stopLullaby();
                } else if (msg.what == MESSAGE_LULLABY_PLAY) {
                    final Lullaby lullaby = (Lullaby) msg.obj;
                    // getLocalFile reports through ApiListener; the success result is cast to File
                    // and sent to the camera together with the lullaby's title.
                    lullaby.getLocalFile(new ApiListener() {
                        @Override
                        public void onSuccess(Object result) {
                            fragment.mCamera.getManager().sendLullaby((File) result, lullaby.getTitle());
                            LoggingAndAnalytics.logEventWithCamera(
                                    fragment.TAG, "Starting playback of lullaby " + lullaby.getSku(),
                                    LoggingAndAnalytics.ANALYTICS_CATEGORY.camera,
                                    LoggingAndAnalytics.ANALYTICS_ACTION.play_lullaby,
                                    lullaby.getSku(), fragment.mCamera);

                            // In landscape the settings activity is told to refresh its lullaby
                            // entry and the right pane is popped; the cast assumes the host
                            // activity implements CameraSettingsActivityListener.
                            if (useLandscapeLayout()) {
                                ((CameraSettingsFragment.CameraSettingsActivityListener) fragment.getACActivity()).updateSettingsViewForLullaby();
                                fragment.popStack(R.id.land_pane_right);
                            } else {
                                // In portrait the chosen lullaby goes back to the caller under the
                                // "lullaby" extra with RES_CODE_LULLABY_PLAYING, which closes this
                                // screen.
                                Intent data = new Intent();
                                data.putExtra("lullaby", lullaby);
                                fragment.finishWithResult(RES_CODE_LULLABY_PLAYING, data);
                            }
                        }
                        @Override
                        public void onFailure(Throwable e) {
                            // A null throwable falls back to a fixed message, so a toast is shown
                            // either way.
                            if (e != null) {
                                AppUtils.showToast(fragment.getActivity(), e.getMessage());
                            } else {
                                AppUtils.showToast(fragment.getActivity(), "Couldn't download this lullaby.");
                            }
                        }
                    });
                }
            }
        }
    }
}
