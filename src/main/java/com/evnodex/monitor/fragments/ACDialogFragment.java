package com.evnodex.monitor.fragments;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.evnodex.monitor.R;

/**
 * ACDialogFragment is the base class for dialogs in the main set of tablet screens.
 * For these windows, not all cases use a popup dialog, landscape mode uses the
 * full screen, while portrait mode uses a dialog.
 */

public class ACDialogFragment extends ACFragment {

    private boolean popOnDismiss;

    @Override
    protected void onCreateView(View v) {
        super.onCreateView(v);
        // Only the landscape layout pops the stack when dismissed; in portrait, onDismiss does
        // nothing.
        if (useLandscapeLayout()) {
            popOnDismiss = true;
        } else
            popOnDismiss = false;
    }

    protected void setupModalHeader(View v, String title) {
        setupHeader(v, title);
        // Landscape shows the regular header and hides the modal one; portrait writes the title
        // into the modal header instead.
        if (useLandscapeLayout()) {
            v.findViewById(R.id.ui_header).setVisibility(View.VISIBLE);
            v.findViewById(R.id.ui_modal_header).setVisibility(View.GONE);
        } else {
            TextView headerText = (TextView) v.findViewById(R.id.modal_header_text);
            headerText.setText(title);
        }
    }

    /**
     * If this modal dialog will only show in landscape mode, we've determined this before
     * showing it, and don't want onDismiss to pop our Activity's stack.  So dismiss and
     * then do it here.
     */
    public void dismissAndPopStack() {
        // Cleared before dismiss() so that onDismiss, if it runs, does not pop the stack a second
        // time.
        popOnDismiss = false;
        dismiss();
        popStack(null);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (popOnDismiss) {
            popStack(null);
        }
    }

    @Override
    public int getPane() {
        return 0;
    }

}
