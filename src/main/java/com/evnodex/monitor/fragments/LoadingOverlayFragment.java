/*
 * A translucent, frameless dialog that shows the loading view inside a wrapper layout and
 * remembers the pane it belongs to. newInstance stores the pane id both in the field and in the
 * arguments, and onCreate reads it back from the arguments. The static show helper forwards to the
 * given fragment's showLoadingDialogInPane, or only logs when that fragment is null.
 */
package com.evnodex.monitor.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.evnodex.monitor.R;
import com.evnodex.monitor.activities.ACFragmentInPane;
import com.evnodex.monitor.util.LoggingAndAnalytics;

public class LoadingOverlayFragment extends DialogFragment implements View.OnClickListener, ACFragmentInPane {
    private static final String TAG = "LoadingOverlayFragment";
    /**
     * Pane id returned by getPane.
     */
    int containerLayout;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar);
        // The pane is kept in the arguments too, so a fragment the system recreates still has it.
        containerLayout = getArguments().getInt("containerLayout");
    }

    public static LoadingOverlayFragment newInstance(int containerLayout) {
        LoadingOverlayFragment overlay = new LoadingOverlayFragment();
        // Set directly as well, so getPane has the pane even before onCreate runs.
        overlay.containerLayout = containerLayout;
        Bundle arguments = new Bundle();
        arguments.putInt("containerLayout", containerLayout);
        overlay.setArguments(arguments);
        return overlay;
    }

    public static void show(int pane, ACFragment fragment) {
        if (fragment == null) {
            LoggingAndAnalytics.log(TAG, "Fragment is null. Will not show a loader!");
        } else {
            fragment.showLoadingDialogInPane(pane);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The wrapper is inflated first and the loading view is added inside it.
        RelativeLayout v = (RelativeLayout)inflater.inflate(R.layout.dialog_w_fragment, container, false);
        View dialog = inflater.inflate(R.layout.notifications_loading, v, false);
        v.addView(dialog);
        // Setting a listener makes the root clickable, so taps on the overlay are consumed;
        // onClick itself does nothing.
        v.setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public int getPane() {
        return this.containerLayout;
    }
}
