/*
 * Modal notification settings for one camera, which must arrive in the camera extra. On back it
 * returns the fragment's camera under the same key with result code 0.
 */
package com.evnodex.monitor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.evnodex.monitor.R;
import com.evnodex.monitor.fragments.ACFragment;
import com.evnodex.monitor.fragments.NotificationsSettingsFragment;

public class NotificationsSettingsActivity extends ACModalActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Closes at once without a "camera" extra, before the fragment that reads it is inflated.
        if (!hasExtra(ACFragment.EXTRA_CAMERA)) {
            finish();
            return;
        }
        setContentView(R.layout.ui_notifications_settings);
    }

    protected NotificationsSettingsFragment getFragment() {
        return (NotificationsSettingsFragment) super.getFragment();
    }

    @Override
    public void onBackPressed() {
        // The camera is read from the fragment, so the caller gets the fragment's copy back rather
        // than the extra it sent.
        Intent data = new Intent();
        data.putExtra(ACFragment.EXTRA_CAMERA, getFragment().getCamera());
        finishWithResult(0, data);
    }

}
