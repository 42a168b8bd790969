/*
 * Lets the user pick one of five motion-sensitivity levels for the camera passed as the "camera"
 * intent extra. Each level has a row, a checkbox and a label. All of them go to onClick, which
 * maps the level to a CVBM_MOVING_THRESHOLD value and redraws the checkboxes. It then hands the
 * level's ordinal either to a hosting CameraSettingsActivityListener, popping this pane, or back
 * as the fragment result. The first check mark comes from the camera manager's current threshold.
 */
package com.evnodex.monitor.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.evnodex.monitor.R;
import com.evnodex.monitor.api.covia.jni.CameraConnect;
import com.evnodex.monitor.model.Camera;

public class SensorSensitivitySettingsFragment extends ACModalFragment implements View.OnClickListener {

    /**
     * The selected level: it starts as the camera's current threshold and is replaced on every
     * recognised click.
     */
    private CameraConnect.CVBM_MOVING_THRESHOLD mCurrentThreshold;
    private Camera                              mCamera = null;

    @Override
    public int getPane() {
        return R.id.land_pane_right;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sensor_sensitivity_settings, container, false);
        super.onCreateView(v);
        onCreate(savedInstanceState, v);
        return v;
    }

    private void onCreate(Bundle savedInstanceState, View v) {

        setupModalHeader(v, getString(R.string.motion_sensitivity));

        v.findViewById(R.id.ui_sensor_sensitivity_high).setOnClickListener(this);
        v.findViewById(R.id.ui_sensor_sensitivity_mid_high).setOnClickListener(this);
        v.findViewById(R.id.ui_sensor_sensitivity_mid).setOnClickListener(this);
        v.findViewById(R.id.ui_sensor_sensitivity_mid_low).setOnClickListener(this);
        v.findViewById(R.id.ui_sensor_sensitivity_low).setOnClickListener(this);

        v.findViewById(R.id.ui_sensor_sensitivity_high_check).setOnClickListener(this);
        v.findViewById(R.id.ui_sensor_sensitivity_mid_high_check).setOnClickListener(this);
        v.findViewById(R.id.ui_sensor_sensitivity_mid_check).setOnClickListener(this);
        v.findViewById(R.id.ui_sensor_sensitivity_mid_low_check).setOnClickListener(this);
        v.findViewById(R.id.ui_sensor_sensitivity_low_check).setOnClickListener(this);

        v.findViewById(R.id.ui_sensor_sensitivity_high_txt).setOnClickListener(this);
        v.findViewById(R.id.ui_sensor_sensitivity_mid_high_txt).setOnClickListener(this);
        v.findViewById(R.id.ui_sensor_sensitivity_mid_txt).setOnClickListener(this);
        v.findViewById(R.id.ui_sensor_sensitivity_mid_low_txt).setOnClickListener(this);
        v.findViewById(R.id.ui_sensor_sensitivity_low_txt).setOnClickListener(this);

        if (hasExtra("camera")) {
            mCamera = (Camera) getIntent().getSerializableExtra("camera");
        }

        // Needs the "camera" extra; without it mCamera is still null when it is used here.
        mCurrentThreshold = mCamera.getManager().getMotionThreshold();

        showCheckButton(v);
    }

    /**
     * Every box is cleared before one is checked, so exactly one stays checked even when a click
     * on a checkbox has already toggled it itself, for example by unchecking the current level.
     */
    private void showCheckButton(View v) {

        ((CheckBox)v.findViewById(R.id.ui_sensor_sensitivity_high_check)).setChecked(false);
        ((CheckBox)v.findViewById(R.id.ui_sensor_sensitivity_mid_high_check)).setChecked(false);
        ((CheckBox)v.findViewById(R.id.ui_sensor_sensitivity_mid_check)).setChecked(false);
        ((CheckBox)v.findViewById(R.id.ui_sensor_sensitivity_mid_low_check)).setChecked(false);
        ((CheckBox)v.findViewById(R.id.ui_sensor_sensitivity_low_check)).setChecked(false);

        switch (mCurrentThreshold) {
            case HIGH:
                ((CheckBox)v.findViewById(R.id.ui_sensor_sensitivity_high_check)).setChecked(true);
                break;
            case UPPER_MID:
                ((CheckBox)v.findViewById(R.id.ui_sensor_sensitivity_mid_high_check)).setChecked(true);
                break;
            case MID:
                ((CheckBox)v.findViewById(R.id.ui_sensor_sensitivity_mid_check)).setChecked(true);
                break;
            case LOWER_MID:
                ((CheckBox)v.findViewById(R.id.ui_sensor_sensitivity_mid_low_check)).setChecked(true);
                break;
            case LOW:
                ((CheckBox)v.findViewById(R.id.ui_sensor_sensitivity_low_check)).setChecked(true);
                break;
        }
    }

    /**
     * Returns the level's position in the enum declaration, so reordering CVBM_MOVING_THRESHOLD
     * changes the number sent to the listener or result.
     */
    public int getThreshold() {
        return mCurrentThreshold.ordinal();
    }

    @Override
    public void onClick(View clickedView) {

        // Stays true only for the fifteen level views; any other view clears it in the default
        // branch.
        boolean finish = true;

        switch (clickedView.getId()) {

            case R.id.ui_sensor_sensitivity_high:
            case R.id.ui_sensor_sensitivity_high_txt:
            case R.id.ui_sensor_sensitivity_high_check:

                mCurrentThreshold = CameraConnect.CVBM_MOVING_THRESHOLD.HIGH;
                break;

            case R.id.ui_sensor_sensitivity_mid_high:
            case R.id.ui_sensor_sensitivity_mid_high_txt:
            case R.id.ui_sensor_sensitivity_mid_high_check:

                mCurrentThreshold = CameraConnect.CVBM_MOVING_THRESHOLD.UPPER_MID;
                break;

            case R.id.ui_sensor_sensitivity_mid:
            case R.id.ui_sensor_sensitivity_mid_check:
            case R.id.ui_sensor_sensitivity_mid_txt:

                mCurrentThreshold = CameraConnect.CVBM_MOVING_THRESHOLD.MID;
                break;

            case R.id.ui_sensor_sensitivity_mid_low:
            case R.id.ui_sensor_sensitivity_mid_low_check:
            case R.id.ui_sensor_sensitivity_mid_low_txt:

                mCurrentThreshold = CameraConnect.CVBM_MOVING_THRESHOLD.LOWER_MID;
                break;

            case R.id.ui_sensor_sensitivity_low:
            case R.id.ui_sensor_sensitivity_low_check:
            case R.id.ui_sensor_sensitivity_low_txt:

                mCurrentThreshold = CameraConnect.CVBM_MOVING_THRESHOLD.LOW;
                break;

            // Other views, such as the header buttons, are passed to the base class's onClick
            // further down.
            default:
                finish = false;
                break;
        }

        // The checkboxes are redrawn for every click, including unrecognised ones, which restores
        // the current level's check mark.
        showCheckButton(getView());

        if (finish) {
            // A host that listens for camera settings takes the value directly; any other host
            // gets it as a result code.
            if (getACActivity() instanceof CameraSettingsFragment.CameraSettingsActivityListener) {

                /**
                 * If the hosting activity is a CameraSettingsActivityListener, pass the
                 * setting to it directly and pop this pane; otherwise return it as the result.
                 */
                ((CameraSettingsFragment.CameraSettingsActivityListener) getACActivity())
                        .setSensorSensitivitySetting(getThreshold());

                popStack(getPane());
            } else {
                // The result code itself carries the level's ordinal.
                finishWithResult(getThreshold());
            }
        } else {
            super.onClick(clickedView);
        }
    }
}
