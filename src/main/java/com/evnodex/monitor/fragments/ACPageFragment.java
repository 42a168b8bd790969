package com.evnodex.monitor.fragments;

import com.evnodex.monitor.activities.ACFragmentInPane;

/**
 * Base of the camera setup pages. The pager adapter calls onSelected and onDeselected as the user
 * moves between pages; isSelected tells it which page to deselect.
 */
public abstract class ACPageFragment extends ACFragment {

    public boolean isSelected = false;

    public void onSelected() {
        isSelected = true;
    }

    public void onDeselected() {
        isSelected = false;
    }

    public abstract String getTitle();

    /**
     * The pages live inside the setup fragment, so they use its pane.
     */
    @Override
    public int getPane() {
        return getParentFragment() instanceof ACFragmentInPane ? ((ACFragmentInPane) getParentFragment()).getPane() : 0;
    }
}
