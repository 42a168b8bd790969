package com.evnodex.monitor.activities.views;

import android.view.View;

/**
 * Fills the empty-state widgets of a screen through EmptyViewUtils.setEmptyViews and receives the
 * clicks on its refresh button.
 */
public interface EmptyViewHandler extends View.OnClickListener {

    void prepareEmptyView(View parentView, EmptyViewUtils emptyViewUtils);
}
