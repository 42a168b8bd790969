/*
 * Third page of the setup pager, titled step 2 of 5. It shows its layout and forwards a continue
 * tap to CameraSetupFragment.self, which moves the pager to the next page.
 */
package com.evnodex.monitor.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evnodex.monitor.R;

/**
 * CameraSetupPage3Fragment is a page in the camera setup flow.
 */
public class CameraSetupPage3Fragment extends ACPageFragment implements
        View.OnClickListener {

    public static ACPageFragment newInstance() {
        return new CameraSetupPage3Fragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_camera_setup_3, container,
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
    public String getTitle() {
        return getString(R.string.step_2_of_5);
    }

    @Override
    public void onClick(View clickedView) {
        // continueClicked sets the pager to its current item plus one, so the pager shows the page
        // after the current one; any other clicked view is ignored here.
        if (clickedView.getId() == R.id.ui_setup_continue_button)
            CameraSetupFragment.self.continueClicked();
    }

}
