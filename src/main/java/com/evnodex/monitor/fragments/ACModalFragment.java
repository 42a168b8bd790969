package com.evnodex.monitor.fragments;

import android.view.View;
import android.widget.TextView;

import com.evnodex.monitor.R;

/**
 * ACModalFragment is the base class for other more specialized modal fragments.
 *
 */
public abstract class ACModalFragment extends ACFragment {


    /**
     * Every modal except a plain CamerasListFragment swaps headers by layout. An
     * EditCamerasListFragment always swaps, even if it is also a CamerasListFragment.
     */
    protected void setupModalHeader(View v, String title) {
        setupHeader(v, title);
        // the plain cameras list keeps the header set up by setupHeader
        if (!(this instanceof CamerasListFragment) || this instanceof EditCamerasListFragment) {
            if (useLandscapeLayout()) {
                v.findViewById(R.id.ui_header).setVisibility(View.VISIBLE);
                v.findViewById(R.id.ui_modal_header).setVisibility(View.GONE);
            } else {
                TextView headerText = (TextView) v.findViewById(R.id.modal_header_text);
                headerText.setText(title);
            }
        }
    }

    @Override
    public void onClick(View clickedView) {
        super.onClick(clickedView);
    }
}
