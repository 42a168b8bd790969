/*
 * Modal screen that inflates the edit group layout; getFragment narrows the parent's fragment to
 * EditGroupFragment.
 */
package com.evnodex.monitor.activities;

import android.os.Bundle;
import android.view.View;

import com.evnodex.monitor.R;
import com.evnodex.monitor.fragments.EditGroupFragment;

public class EditGroupActivity extends ACModalActivity implements
        View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_edit_group);
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * The cast throws ClassCastException if the hosted fragment is another type.
     */
    protected EditGroupFragment getFragment() {
        return (EditGroupFragment) super.getFragment();
    }
}
