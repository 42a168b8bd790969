/*
 * Shows lullaby rows with a play/stop button, a progress wheel, a title, an optional price and an
 * optional checkout button. A tap on play goes one of two ways. If a UI handler is present and the
 * row has no checkout button, it sends stop and play messages to that handler. Otherwise it plays
 * the lullaby's preview URL itself with a MediaPlayer. During local playback a static Handler
 * reruns itself every 500 ms to turn the player position into a 0–360 wheel value. Each Lullaby's
 * playing flag is the shared state: click code sets it, stopAll clears it, and getView reads it to
 * show either the button or the wheel.
 */
package com.evnodex.monitor.activities.adapter;

import android.database.DataSetObserver;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evnodex.monitor.ACApplication;
import com.evnodex.monitor.R;
import com.evnodex.monitor.fragments.ACFragment;
import com.evnodex.monitor.fragments.LullabiesFragment;
import com.evnodex.monitor.model.Lullaby;
import com.todddavies.components.progressbar.ProgressWheel;

import java.lang.ref.WeakReference;
import java.util.List;

public class LullabiesListAdapter extends BaseAdapter {
    private static final String TAG = "LullabiesListAdapter";

    /**
     * Holds the adapter only through a weak reference, so a queued progress message does not keep
     * the adapter alive; once the adapter is collected, the loop ends without rescheduling.
     */
    private static class ProgressHandler extends Handler {

        private WeakReference<LullabiesListAdapter> mAdapter;

        public ProgressHandler(LullabiesListAdapter adapter) {
            mAdapter = new WeakReference<LullabiesListAdapter>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            LullabiesListAdapter adapterRef = mAdapter.get();
            if (adapterRef != null) {
                adapterRef.updateProgress();
                // Each handled message queues the next one, so a single message starts a loop that
                // runs until stopAll calls removeMessages(MSG_UPDATE_PROGRESS).
                sendMessageDelayed(obtainMessage(MSG_UPDATE_PROGRESS), 500);
            }
        }
    }

    private static final int MSG_UPDATE_PROGRESS = 1;

    private ACFragment mFragment = null;

    /**
     * setData replaces this reference without notifying observers, and getView indexes it without
     * a null check.
     */
    public List<Lullaby> mAllLullabies = null;

    private LayoutInflater mInflater = null;

    private int mRowLayout;

    /**
     * Holds the player for local preview playback; stopPlayer releases it and sets it back to
     * null, and updateProgress does nothing while it is null.
     */
    public MediaPlayer mPlayer = null;
    private Handler mProgressHandler = new ProgressHandler(this);
    /**
     * The wheel of the row whose playback started most recently; updateProgress writes only to
     * this wheel.
     */
    private ProgressWheel mProgressBar;

    /**
     * Gets play/stop messages and checkout messages; it may be null, in which case both paths fall
     * back or do nothing.
     */
    private Handler mUiHandler;

    public LullabiesListAdapter(ACFragment fragment, List<Lullaby> allLullabies, Handler checkoutHandler, int layout) {
        mFragment = fragment;
        mUiHandler = checkoutHandler;
        mInflater = mFragment.getLayoutInflater(null);
        setData(allLullabies);
        mRowLayout = layout;
    }

    @Override
    public int getCount() {
        // A null list counts as an empty list.
        return mAllLullabies != null ? mAllLullabies.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mAllLullabies != null ? mAllLullabies.get(position) : null;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Lullaby currentLullaby = mAllLullabies.get(position);
        final ViewHolder holder;

        // Listeners are attached only when a row is inflated. They read holder.data, so after
        // recycling they act on whichever lullaby is bound at that moment.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(mRowLayout, parent, false);

            holder.btnPlayStop = (ImageButton) convertView.findViewById(R.id.ui_music_lib_row_btn_play);
            holder.btnPlayStop.setSelected(currentLullaby.isPlaying());
            holder.btnPlayStop.setTag(position);

            View.OnClickListener onClickListener = new View.OnClickListener() {

                public void onClick(View clickedView) {
                    // The lullaby bound to the row now, which a recycled row may have changed
                    // since the listener was made.
                    Lullaby clickedLullaby = holder.data;
                    // Rows without a checkout button delegate playback to the UI handler
                    boolean playsThroughUiHandler = mUiHandler != null && holder.btnCheckout == null;
                    // The loop compares by reference. It clears the playing flag of every other
                    // list entry and toggles only the entry that is the clicked object. Example:
                    // with [A, B, C] and B playing, a tap on A clears B and C, sets A to playing,
                    // then sends STOP followed by PLAY carrying A.
                    if (playsThroughUiHandler){
                        if (mAllLullabies != null){
                            for (int i = 0; i < mAllLullabies.size(); i++) {
                                if (mAllLullabies.get(i) != clickedLullaby) {
                                    mAllLullabies.get(i).setPlaying(false);
                                } else {
                                    clickedLullaby.togglePlaying();
                                    // The handler always gets STOP first. The PLAY message
                                    // carrying the lullaby follows only when the toggle switched
                                    // playback on.
                                    if (clickedLullaby.isPlaying()) {
                                        // stop all playing
                                        mUiHandler.sendEmptyMessage(LullabiesFragment.MESSAGE_LULLABY_STOP);
                                        Message message = new Message();
                                        message.what = LullabiesFragment.MESSAGE_LULLABY_PLAY;
                                        message.obj = clickedLullaby;
                                        mUiHandler.sendMessage(message);
                                    } else {
                                        // stop lullaby player
                                        mUiHandler.sendEmptyMessage(LullabiesFragment.MESSAGE_LULLABY_STOP);
                                    }
                                }
                            }
                        }
                    } else {
                        // The flag is read before stopAll, because stopAll clears the playing flag
                        // of every lullaby.
                        boolean isPlaying = clickedLullaby.isPlaying();

                        // Releases any current player and redraws the list before the clicked
                        // lullaby is handled.
                        stopAll();
                        // A tap on the lullaby that was playing only stops it, and no new player
                        // is started.
                        if (isPlaying) {
                            // player is stopped
                            holder.btnPlayStop.setVisibility(View.VISIBLE);
                            holder.progressBarStop.setVisibility(View.INVISIBLE);
                        } else {
                            // The flag is set after stopAll, so the notifyDataSetChanged below
                            // rebinds this row to show its wheel.
                            clickedLullaby.setPlaying(true);
                            holder.btnPlayStop.setVisibility(View.INVISIBLE);
                            holder.progressBarStop.setVisibility(View.VISIBLE);
                            notifyDataSetChanged();

                            mProgressBar = holder.progressBarStop;
                            // The wheel starts empty, and the progress loop fills it once the
                            // player is prepared.
                            holder.progressBarStop.setProgress(0);

                            try {
                                mPlayer = new MediaPlayer();
                                mPlayer.setDataSource(ACApplication.self, Uri.parse(clickedLullaby.getPreviewUrl()));
                                // prepareAsync returns at once, and playback begins only in
                                // onPrepared below.
                                mPlayer.prepareAsync();

                                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        // Clears every flag and releases the player, then puts
                                        // this row back to its play button.
                                        stopAll();
                                        holder.btnPlayStop.setVisibility(View.VISIBLE);
                                        holder.progressBarStop.setVisibility(View.INVISIBLE);
                                    }
                                });

                                mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mp) {
                                        // Starts playback and sends the first progress message
                                        // with no delay, which starts the 500 ms loop.
                                        mPlayer.start();
                                        mProgressHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
                                    }
                                });

                            } catch (Exception e) {
                                // A failure in setDataSource or prepareAsync lands here.
                                e.printStackTrace();
                                // The row gets its play button back and the player is released.
                                stopAll();
                            }
                        }
                    }
                }
            };
            // The button and the wheel share one listener, so a tap on the visible wheel goes
            // through the same toggle logic as a tap on the button.
            holder.btnPlayStop.setOnClickListener(onClickListener);

            holder.progressBarStop = (ProgressWheel) convertView.findViewById(R.id.ui_music_lib_row_progress_bar);
            holder.progressBarStop.setOnClickListener(onClickListener);


            // This button may be absent from the row layout; whether it exists also decides which
            // playback path a tap takes.
            holder.btnCheckout = (ImageButton) convertView.findViewById(R.id.ui_music_lib_row_btn_checkout);
            if (holder.btnCheckout != null) {
                // The tag is the holder, so a click reads the lullaby bound at click time.
                holder.btnCheckout.setTag(holder);
                holder.btnCheckout.setSelected(false);
                holder.btnCheckout.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        if (mUiHandler != null) {
                            ViewHolder holder = (ViewHolder) v.getTag();
                            // what keeps its default of 0, and obj carries the lullaby whose
                            // checkout was tapped.
                            Message msg = new Message();
                            msg.obj = holder.data;
                            mUiHandler.sendMessage(msg);
                        }
                    }
                });
            }

            holder.labTitle = (TextView) convertView.findViewById(R.id.ui_music_lib_row_title);
            holder.labTitle.setTypeface(ACFragment.mCustomFont);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Set on every bind, because recycled rows and their listeners depend on it.
        holder.data = currentLullaby;
        // A recycled row shows the play button or the wheel of the lullaby bound now.
        holder.btnPlayStop.setVisibility(currentLullaby.isPlaying() ? View.INVISIBLE : View.VISIBLE);
        holder.progressBarStop.setVisibility(currentLullaby.isPlaying() ? View.VISIBLE : View.INVISIBLE);

        holder.labTitle.setText(currentLullaby.getTitle());
        // Looked up on every bind instead of once at inflation; layouts without a price view skip
        // the price.
        holder.labPrice = (TextView) convertView.findViewById(R.id.ui_music_lib_row_price);
        if (holder.labPrice != null) {
            holder.labPrice.setTypeface(ACFragment.mCustomFont);
            holder.labPrice.setText(currentLullaby.getPrice());
        }
        return convertView;
    }

    /**
     * The wheel value is position divided by duration, scaled to 360 degrees. For example, 15000
     * of 60000 ms gives 0.25, which rounds to 90.
     */
    public void updateProgress() {
        if (mPlayer != null) {
            float progressPercentage = 1.0f * mPlayer.getCurrentPosition() / mPlayer.getDuration();
            mProgressBar.setProgress(Math.round(progressPercentage * 360f));
        }
    }

    private class ViewHolder {
        public Lullaby data;
        ImageButton btnPlayStop;
        ImageButton btnCheckout;
        ProgressWheel progressBarStop;

        TextView labTitle;
        TextView labPrice;
    }

    public void setData(List<Lullaby> allLullabies) {
        mAllLullabies = allLullabies;
    }

    /**
     * Stops the player only if it is playing, but always releases it and drops the reference, so
     * every later call sees no player.
     */
    public void stopPlayer() {
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * The order matters: the player is released, pending progress updates are cancelled, every
     * playing flag is cleared, and then all rows are redrawn.
     */
    public void stopAll() {
        stopPlayer();
        mProgressHandler.removeMessages(MSG_UPDATE_PROGRESS);
        if (mAllLullabies != null) {
            for (Lullaby item : mAllLullabies) {
                item.setPlaying(false);
            }
        }
        notifyDataSetChanged();
    }

}
