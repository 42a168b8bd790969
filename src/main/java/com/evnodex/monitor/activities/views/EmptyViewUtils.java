/*
 * Switches a screen between its real content and a placeholder panel that shows an icon, a title,
 * a message and an optional action button. prepareEmptyViewWithContent records the content view
 * and hands this object to the handler, which can supply the panel's widgets through
 * setEmptyViews. After that, each show method fills the panel from app resources and hides the
 * content, and hideEmptyView reverses this. The action button's tag records whether it means
 * refresh or camera connect, and its clicks go to the same handler.
 */
package com.evnodex.monitor.activities.views;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evnodex.monitor.ACApplication;
import com.evnodex.monitor.R;
import com.evnodex.monitor.fragments.ACFragment;

public class EmptyViewUtils {

    //=================================================================================================================
    public static final String TAG_CAMERA  = "camera";
    public static final String TAG_REFRESH = "refresh";
    //=================================================================================================================
    private View              mParentView                 = null;
    private View              mContentView                = null;
    private View              mEmptyView                  = null;
    private ImageButton       mEmptyViewIcon              = null;
    private ImageButton       mEmptyViewRefreshButton     = null;
    private TextView          mEmptyViewHeader            = null;
    private TextView          mEmptyViewMessage           = null;
    /**
     * Receives the prepareEmptyView callback and, because it is installed as the button's click
     * listener, every click on the action button.
     */
    private EmptyViewHandler  mHandler                    = null;
//=================================================================================================================

    //=================================================================================================================
    public EmptyViewUtils(EmptyViewHandler _handler) {
       mHandler = _handler;
    }

    //---------------------------------------------------------------------------------
    public EmptyViewUtils(EmptyViewHandler _handler, View _parent) {
        mHandler      = _handler;
        mParentView   = _parent;
    }

    //=================================================================================================================

    //---------------------------------------------------------------------------------
    public void prepareEmptyViewWithContent(View _fullScreenContentView) {
        mContentView = _fullScreenContentView;
        mHandler.prepareEmptyView(mParentView, this);
    }

    //---------------------------------------------------------------------------------
    public void setEmptyViews(View _emptyView, ImageButton _emptyIcon,  ImageButton _refreshButton,
                              TextView _header, TextView _message)
    {
        mEmptyView              = _emptyView;
        mEmptyViewIcon          = _emptyIcon;
        // A null button is skipped, which keeps any button and listener set by an earlier call.
        if(_refreshButton != null){
            mEmptyViewRefreshButton = _refreshButton;
            mEmptyViewRefreshButton.setOnClickListener(mHandler);
        }
        mEmptyViewHeader        = _header;
        mEmptyViewMessage       = _message;
    }

    //=================================================================================================================
    protected void showEmptyView(int iconId, int titleId, int messageId){
        showHideEmptyView(View.VISIBLE);
        mEmptyViewIcon.setImageResource(iconId);
        mEmptyViewHeader     .setText(ACApplication.self.getString(titleId));
        mEmptyViewMessage    .setText(ACApplication.self.getString(messageId));
        mEmptyViewRefreshButton.setVisibility(View.GONE);
    }

    //---------------------------------------------------------------------------------
    public void hideEmptyView(){
        showHideEmptyView(View.GONE);
    }

    //---------------------------------------------------------------------------------
    private void showHideEmptyView(int _vis){
        if(mEmptyView   != null){
            mEmptyView     .setVisibility(_vis);
        }
        if(mContentView != null){
            mContentView   .setVisibility( _vis == View.VISIBLE  ? View.GONE : View.VISIBLE );
        }
    }

    //---------------------------------------------------------------------------------
    public boolean isEmptyViewVisible(){
        // False when no panel has been set or it is GONE; INVISIBLE still counts as visible.
        return !(mEmptyView == null || mEmptyView.getVisibility() == View.GONE);
    }

    //---------------------------------------------------------------------------------
    public boolean isRefreshButtonForCameras(){
        // Reads the tag left by the last showNoCameraView, showNoInternetView or
        // showDisconnectedView call; the tag stays until one of these changes it.
        return mEmptyViewRefreshButton.getTag().equals(TAG_CAMERA);
    }

    //=================================================================================================================
    public void showRefreshButton(int imageId){
        mEmptyViewRefreshButton .setVisibility(View.VISIBLE);
        mEmptyViewRefreshButton .setImageResource(imageId);
    }
    //---------------------------------------------------------------------------------
    public void showNoInternetView(){
        // The button is reconfigured after showEmptyView because that call has just hidden it.
        showEmptyView(R.drawable.icn_msg_not_connect, R.string.no_connection, R.string.check_your_internet_connection_or_wifi_settings_);
        mEmptyViewRefreshButton.setImageResource(R.drawable.btn_refresh);
        mEmptyViewRefreshButton.setTag(TAG_REFRESH);
        mEmptyViewRefreshButton.setVisibility(View.VISIBLE);
    }


    //---------------------------------------------------------------------------------
    public void showNoMediaView(){
        showEmptyView(R.drawable.icn_msg_no_media, R.string.no_media, R.string.you_haven_t_recorded_any_media_yet_);
    }

    //---------------------------------------------------------------------------------
    public void showNoMusicView(){
        showEmptyView(R.drawable.icn_msg_no_music, R.string.no_lullabies, R.string.you_haven_t_purchased_any_lullabies_yet_);
    }

    //---------------------------------------------------------------------------------
    public void showNoNotificationsView(){
        showEmptyView(R.drawable.icn_msg_no_user, R.string.no_notifications, R.string.you_haven_t_received_any_notifications_yet_);
    }

    //---------------------------------------------------------------------------------
    public void showNoGuestsView(){
        showEmptyView(R.drawable.icn_msg_no_user, R.string.no_guests, R.string.you_haven_t_invited_any_guests_yet_);
    }

    //---------------------------------------------------------------------------------
    public void showNoLullabiesView(){
        showEmptyView(R.drawable.icn_msg_no_music, R.string.no_lullabies, R.string.you_haven_t_purchased_any_lullabies_yet_);
    }

    //---------------------------------------------------------------------------------
    public void showNoLullabiesInStoreView(){
        showEmptyView(R.drawable.icn_msg_no_music, R.string.no_lullabies, R.string.please_check_back_later_);
    }

    //---------------------------------------------------------------------------------
    public void showNoCameraView(){
        showEmptyView(R.drawable.icn_msg_no_cam, R.string.no_camera_selected, R.string.you_haven_t_selected_a_camera_yet_);
        // In the landscape layout no button is shown; otherwise the button becomes a camera
        // connect action tagged TAG_CAMERA.
        if(ACFragment.useLandscapeLayout())
            mEmptyViewRefreshButton.setVisibility(View.GONE);
        else{
            mEmptyViewRefreshButton.setImageResource(R.drawable.btn_camera_connect);
            mEmptyViewRefreshButton.setTag(TAG_CAMERA);
            mEmptyViewRefreshButton.setVisibility(View.VISIBLE);
        }
    }

    //---------------------------------------------------------------------------------
    public void showDisconnectedView(){
        showEmptyView(R.drawable.icn_msg_not_connect, R.string.disconnected, R.string.disconnected_from_selected_camera_);
        mEmptyViewRefreshButton.setImageResource(R.drawable.btn_refresh);
        mEmptyViewRefreshButton.setTag(TAG_REFRESH);
        mEmptyViewRefreshButton.setVisibility(View.VISIBLE);
    }

    //---------------------------------------------------------------------------------
    public void showOnBatteryView(){
        showEmptyView(R.drawable.icn_msg_on_battery, R.string.camera_running_on_battery, R.string.camera_video_and_audio_are_not_available_while_the_camera_runs_on_batteries_  );
        mEmptyViewRefreshButton.setVisibility(View.GONE);
    }

    //---------------------------------------------------------------------------------
    public void showPausedView(){
        showEmptyView(R.drawable.icn_msg_camera_paused, R.string.camera_paused, R.string.press_the_button_below_to_resume_the_camera_ );
        mEmptyViewRefreshButton.setVisibility(View.GONE);
    }

}
