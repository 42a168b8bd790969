/*
 * Modal for choosing automatic, on or off night vision, where each choice can be picked by its
 * row, its checkbox or its label. The starting choice is read from the camera's manager when the
 * view is built, and showCheckButton keeps the checkboxes in line with mNightVisionSetting. A tap
 * stores the new choice. It then either hands the choice to a host implementing
 * CameraSettingsActivityListener and pops this pane, or finishes with the code as the result.
 */
package com.evnodex.monitor.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.evnodex.monitor.R;
import com.evnodex.monitor.model.Camera;

/**
 * Modal for picking automatic, on or off night vision. The choice is returned to the host as one of
 * the RES_CODE_NIGHT_VISION_* codes.
 */
public class NightVisionSettingsFragment extends ACModalFragment implements View.OnClickListener {
    // One of RES_CODE_NIGHT_VISION_AUTO, _ON or _OFF
    public int mNightVisionSetting;
    /**
     * Set from the "camera" intent extra in onCreate; the night vision reads that follow need it.
     */
    private Camera mCamera = null;

    @Override public int getPane() {
        // Always opens in the right landscape pane, which is also the pane popStack removes after
        // a choice.
        return R.id.land_pane_right;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_night_vision_settings, container, false);
        super.onCreateView(v);
        onCreate(savedInstanceState, v);
        return v;
    }

    private void onCreate(final Bundle savedInstanceState, final View v) {
        setupModalHeader(v, getString(R.string.night_vision));

        // The row, checkbox and label of each option share one listener, so any of the nine views
        // picks that option.
        v.findViewById(R.id.ui_night_vision_auto).setOnClickListener(this);
        v.findViewById(R.id.ui_night_vision_auto_check).setOnClickListener(this);
        v.findViewById(R.id.ui_night_vision_auto_txt).setOnClickListener(this);
        v.findViewById(R.id.ui_night_vision_on).setOnClickListener(this);
        v.findViewById(R.id.ui_night_vision_on_check).setOnClickListener(this);
        v.findViewById(R.id.ui_night_vision_on_txt).setOnClickListener(this);
        v.findViewById(R.id.ui_night_vision_off).setOnClickListener(this);
        v.findViewById(R.id.ui_night_vision_off_check).setOnClickListener(this);
        v.findViewById(R.id.ui_night_vision_off_txt).setOnClickListener(this);

        if (hasExtra("camera")) this.mCamera = (Camera) getIntent().getSerializableExtra("camera");

        // Automatic takes priority over the enabled flag.
        if (this.mCamera.getManager().isNightVisionAutomatic()) {
            // Example: automatic true with enabled false still gives AUTO; only when automatic is
            // false does the enabled flag choose between ON and OFF.
            this.mNightVisionSetting = RES_CODE_NIGHT_VISION_AUTO;
        } else {
            if (this.mCamera.getManager().isNightVisionEnabled()) {
                this.mNightVisionSetting = RES_CODE_NIGHT_VISION_ON;
            } else {
                this.mNightVisionSetting = RES_CODE_NIGHT_VISION_OFF;
            }
        }

        showCheckButton(v);
    }

    /**
     * All three boxes are cleared first, so at most one is checked. Any other value leaves all
     * three unchecked.
     */
    private void showCheckButton(View v) {
        ((CheckBox) v.findViewById(R.id.ui_night_vision_auto_check)).setChecked(false);
        ((CheckBox) v.findViewById(R.id.ui_night_vision_on_check)).setChecked(false);
        ((CheckBox) v.findViewById(R.id.ui_night_vision_off_check)).setChecked(false);

        switch (this.mNightVisionSetting) {
            case RES_CODE_NIGHT_VISION_AUTO:
                ((CheckBox) v.findViewById(R.id.ui_night_vision_auto_check)).setChecked(true);
                break;
            case RES_CODE_NIGHT_VISION_ON:
                ((CheckBox) v.findViewById(R.id.ui_night_vision_on_check)).setChecked(true);
                break;
            case RES_CODE_NIGHT_VISION_OFF:
                ((CheckBox) v.findViewById(R.id.ui_night_vision_off_check)).setChecked(true);
                break;
        }
    }

    @Override
    public void onClick(View clickedView) {
        // Any id outside the nine option views leaves finish false and hands the click to the
        // superclass.
        boolean finish = true;
        switch (clickedView.getId()) {
            case R.id.ui_night_vision_auto:
            case R.id.ui_night_vision_auto_check:
            case R.id.ui_night_vision_auto_txt:
                this.mNightVisionSetting = RES_CODE_NIGHT_VISION_AUTO;
                break;
            case R.id.ui_night_vision_on:
            case R.id.ui_night_vision_on_check:
            case R.id.ui_night_vision_on_txt:
                this.mNightVisionSetting = RES_CODE_NIGHT_VISION_ON;
                break;
            case R.id.ui_night_vision_off:
            case R.id.ui_night_vision_off_check:
            case R.id.ui_night_vision_off_txt:
                this.mNightVisionSetting = RES_CODE_NIGHT_VISION_OFF;
                break;
            default:
                finish = false;
                break;
        }
        // The checkboxes are redrawn before leaving, which also overrides a checkbox's own toggle,
        // so tapping the already checked box leaves it checked.
        showCheckButton(getView());

        if (finish) {
            // A host implementing the listener receives the value directly and this pane is
            // popped; otherwise the value goes back as the result code.
            if (getACActivity() instanceof CameraSettingsFragment.CameraSettingsActivityListener) {
                ((CameraSettingsFragment.CameraSettingsActivityListener) getACActivity()).setNightVisionSetting(this.mNightVisionSetting);
                popStack(getPane());
            } else {
                finishWithResult(this.mNightVisionSetting);
            }
        } else {
            super.onClick(clickedView);
        }
    }
}
