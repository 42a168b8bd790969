package com.evnodex.monitor.fragments;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evnodex.monitor.AppPreferences;
import com.evnodex.monitor.R;
import com.evnodex.monitor.activities.adapter.CameraSetupPagerAdapter;
import com.evnodex.monitor.api.ACJsonHttpResponseHandler;
import com.evnodex.monitor.api.Api;
import com.evnodex.monitor.model.Camera;
import com.evnodex.monitor.util.LoggingAndAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CameraSetupFragment is a special case for camera setup.
 * For camera setup in landscape mode, the camera setup fragment works like
 * a normal tablet fragment in the main activity.  For portrait mode,
 * the camera setup flow shows in its own modal activity, and this fragment is the
 * base fragment which contains and manages the pages of the setup flow.
 * <p>
 * The fragment is set as a static 'self' property so that the setup pages can
 * call into this fragment's methods.
 */

public class CameraSetupFragment extends ACDialogFragment implements View.OnClickListener,
        ACFragmentHandlesBack {

    /**
     * Reassigned in every onCreateView, so the setup pages always reach the most recently created
     * instance through it.
     */
    public static CameraSetupFragment self;

    private static final String VTAG_CLOSE_BUTTON = "close_button";

    private Camera mCamera;
    private ViewPager mViewPager;
    private CameraSetupPagerAdapter mPagerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        self = this;
        View v = inflater.inflate(R.layout.fragment_camera_setup, container, false);
        // Calls the private onCreate(View) below, not the lifecycle onCreate(Bundle).
        onCreate(v);
        return v;
    }

    /**
     * Resets the setup popups and keeps asking the server for the new camera of the user
     * until it shows up or the fragment is destroyed.
     *
     * @param savedInstance saved state passed on to the superclass
     */
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // reset the static popup values
        CameraSetupPage4WirelessNetworkFragment.showPopup = false;
        // These flags are static, so without this reset a retry from an earlier setup would show
        // its popups again now.
        CameraSetupPage5Fragment.showPopup = false;
        // poll for the newly connected camera
        Api.getNewCameraForUser(new ACJsonHttpResponseHandler() {

            @Override
            public void onCompleteSuccess() {

                JSONObject response = getResponseObject();

                try {
                    // A response without an id means the camera has not appeared yet, so the same
                    // handler is sent again.
                    if (response.has("id")) {

                        // Only the first selected page is deselected, so a page such as the
                        // wireless one can hide its keyboard before the success dialog.
                        for (int i = 0; i < mPagerAdapter.getCount(); i++) {
                            ACPageFragment f = (ACPageFragment) mPagerAdapter.getItem(i);
                            if (f.isSelected) {
                                f.onDeselected();
                                break;
                            }
                        }

                        mCamera = new Camera(response);
                        AppPreferences.addCamera(mCamera);

                        LoggingAndAnalytics.logEvent(CameraSetupFragment.this.TAG,
                                "Camera connected successfully. Going to cameras list view now.",
                                LoggingAndAnalytics.ANALYTICS_CATEGORY.cameras,
                                LoggingAndAnalytics.ANALYTICS_ACTION.add_camera, "step2_camera_connected");

                        showDialogConfirmation(R.string.success_, R.string.your_camera_has_been_added_, new View
                                .OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dismissAllDialogs();
                                closeSetup();
                            }
                        });

                    } else {
                        // Polling ends only once onDestroy has set activityStopped.
                        if (!activityStopped)
                            Api.getNewCameraForUser(this); // call again
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRecoverableFailure(Throwable error) {
                // Recoverable failures retry the same way; unrecoverable ones end polling.
                if (!activityStopped)
                    Api.getNewCameraForUser(this); // otherwise keep trying...
            }

            @Override
            public void onUnrecoverableFailure(Throwable error) {
                error.printStackTrace();
            }

        });

    }

    /**
     * Set in onDestroy and checked before each new request.
     */
    private boolean activityStopped = false;

    @Override
    public void onDestroy() {
        super.onDestroy();
        activityStopped = true;
    }

    @Override
    public void onClick(View clickedView) {
        // Both tags set in prepHeaderLeftButton, close and back, go to backClicked.
        if (VTAG_CLOSE_BUTTON.equals(clickedView.getTag())
                || VTAG_BACK_BUTTON.equals(clickedView.getTag())) {
            backClicked();
        } else
            super.onClick(clickedView);
    }

    /**
     * Sets up the view pager and the adapter holding the setup pages.
     *
     * @param v the inflated fragment view
     */
    private void onCreate(View v) {
        super.onCreateView(v);
        mViewPager = (ViewPager) v.findViewById(R.id.ui_view_pager);
        mPagerAdapter = new CameraSetupPagerAdapter(this, mViewPager);
    }

    @Override
    public boolean onBackPressed() {
        return backClicked();
    }

    /***
     * set proper action on close the setup step fragment
     */
    private void closeSetup() {
        // Landscape hosts setup as a pane in the main activity; portrait runs it in its own
        // activity, which is popped instead.
        if (useLandscapeLayout()) {
            popStack(getPane());
        } else {
            getACActivity().popActivityStack();
        }
    }

    /**
     * If back was clicked, return true if back was handled.
     *
     * @return true if back handled.
     */
    public boolean backClicked() {
        // Returns false before the pager exists, leaving back to the caller.
        if (mViewPager == null)
            return false;

        // Index 0 closes setup. Index 6 ignores back but still reports it handled. Any other index
        // steps back one page.
        if (mViewPager.getCurrentItem() == 0) {
            closeSetup();
        } else if (mViewPager.getCurrentItem() != 6) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
        }

        return true;
    }

    public void continueClicked() {
        // ViewPager clamps the index, so continuing from the last page stays there.
        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
    }

    public void retryClicked() {
        // Arms the reminders that the wireless network page and page 5 show in onSelected, then
        // returns to index 3.
        CameraSetupPage4WirelessNetworkFragment.showPopup = true;
        CameraSetupPage5Fragment.showPopup = true;
        mViewPager.setCurrentItem(3);
    }

    @Override
    protected boolean prepHeaderLeftButton(ImageView btnBack) {
        // Index 0 gets close; 1 to 5 get back; 6 or more return false and set no listener.
        if (mViewPager != null && mViewPager.getCurrentItem() != 0) {
            if (mViewPager.getCurrentItem() < 6) {
                btnBack.setImageResource(R.drawable.back_nav_left);
                btnBack.setTag(VTAG_BACK_BUTTON);
                btnBack.setOnClickListener(this);
                return true;
            } else
                return false;
        } else {
            btnBack.setImageResource(R.drawable.close_nav_left);
            btnBack.setTag(VTAG_CLOSE_BUTTON);
            btnBack.setOnClickListener(this);
            return true;
        }
    }

    public void setTitle(String title) {
        // getView() returns null until this fragment's view has been created.
        setupHeader(getView(), title);
    }

}
