/*
 * Fifth page of the setup pager, titled step 4 of 5. It forwards a continue tap to
 * CameraSetupFragment.self and, when the static showPopup flag is set, shows a one-time dialog on
 * selection.
 */
package com.evnodex.monitor.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evnodex.monitor.R;

public class CameraSetupPage5Fragment extends ACPageFragment implements
        View.OnClickListener {

    /**
     * Set by CameraSetupFragment.retryClicked and reset to false when that fragment is created;
     * because it is static, it outlives any single page instance.
     */
    public static boolean showPopup = false;

    public static ACPageFragment newInstance() {
        return new CameraSetupPage5Fragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_camera_setup_5, container,
                false);

        super.onCreateView(v);
        onCreate(savedInstanceState, v);

        return v;
    }

    private void onCreate(Bundle savedInstanceState, View v) {
        super.onCreate(savedInstanceState);
        v.findViewById(R.id.ui_setup_continue_button).setOnClickListener(this);
    }

    @Override
    public void onSelected() {
        super.onSelected();
        if (showPopup) {
            showDialogGeneral(getActivity().getString(R.string.important),
                    getActivity().getString(R.string.you_must_put_your_camera_into_scan_mode_each_time_you_try_to_scan_the_qr_code_));
            // Clearing the flag right after the dialog is shown limits the dialog to one
            // appearance per retry.
            showPopup = false;
            dismissDialogsOnPause = false;
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.step_4_of_5);
    }

    @Override
    public void onClick(View clickedView) {
        if (clickedView.getId() == R.id.ui_setup_continue_button)
            CameraSetupFragment.self.continueClicked();
    }

}
