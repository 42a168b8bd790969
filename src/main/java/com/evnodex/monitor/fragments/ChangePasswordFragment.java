/*
 * Changes either the user's account password or a camera's password, depending on whether a
 * "camera" extra is present. In camera mode the current-password field is hidden, at least 8
 * characters are needed, and the new password is sent through the camera's manager as a
 * SET_AP_MODE_PASSWORD request, with the result delivered to a registered callback. In account
 * mode both fields are needed, the new password must have at least 6 characters, and it is sent
 * with Api.changePassword. attemptChange is the single entry for the button and for the keyboard's
 * done action. On success a confirmation dialog closes the screen, either by popping its pane in
 * landscape or by finishing the activity.
 */
package com.evnodex.monitor.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnodex.monitor.R;
import com.evnodex.monitor.api.ACJsonHttpResponseHandler;
import com.evnodex.monitor.api.Api;
import com.evnodex.monitor.api.covia.CameraManager;
import com.evnodex.monitor.api.covia.CameraManagerImpl;
import com.evnodex.monitor.model.Camera;
import com.evnodex.monitor.util.LoggingAndAnalytics;

public class ChangePasswordFragment extends ACDialogFragment implements View.OnClickListener {

    private EditText mTextOldPassword;
    private EditText mTextNewPassword;
    private Button mBtnChangePassword;
    /**
     * Static, and set to true only after an account password change succeeds; nothing in this
     * class resets it.
     */
    public static boolean passwordChanged = false;
    private Camera mCamera;

    @Override
    protected boolean prepHeaderLeftButton(ImageView button) {
        boolean show;
        // In landscape the header's left button shows a close icon and is always shown, whatever
        // the superclass decided.
        if (useLandscapeLayout()) {
            show = super.prepHeaderLeftButton(button);
            button.setImageResource(R.drawable.close_nav_left);
            show = true;
        } else {
            show = super.prepHeaderLeftButton(button);
        }
        return show;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_change_password, container, false);
        super.onCreateView(v);
        onCreate(savedInstanceState, v);
        return v;
    }


    private void onCreate(Bundle savedInstanceState, View v) {

        if (hasExtra("camera"))
            mCamera = (Camera) getIntent().getSerializableExtra("camera");

        // Change the page title based on whether the current password is required or not
        // If this is a camera password, hide the "Current Password" field
        if (mCamera != null) {
            setupModalHeader(v, getString(R.string.change_camera_password));
        } else {
            setupModalHeader(v, getString(R.string.change_password));
        }

        mTextOldPassword = (EditText) v.findViewById(R.id.ui_change_password_current_password);
        mTextNewPassword = (EditText) v.findViewById(R.id.ui_change_password_new_password);

        if (mCamera != null) {
            mTextOldPassword.setVisibility(View.GONE);
        }

        mTextNewPassword.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The done action on the new-password field submits the form just as the button
                // does, and hides the keyboard first.
                if ((id == R.id.ui_change_password_button) || (id == EditorInfo.IME_ACTION_DONE)) {
                    hideKeyboard(mTextNewPassword);
                    attemptChange();
                    return true;
                }
                return false;
            }

        });

        mBtnChangePassword = (Button) v.findViewById(R.id.ui_change_password_button);
        mBtnChangePassword.setOnClickListener(this);
    }

    @Override
    public void onClick(View clickedView) {
        if (clickedView == mBtnChangePassword) {
            attemptChange();
        } else {
            super.onClick(clickedView);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard(mTextNewPassword);
    }

    private void attemptChange() {

        // Reset errors.
        mTextOldPassword.setError(null);
        mTextNewPassword.setError(null);

        // Store values at the time of the change attempt.
        String strOldPassword = mTextOldPassword.getText().toString();
        String strNewPassword = mTextNewPassword.getText().toString();

        boolean isCancel = false;
        View failedField = null;

        // Get the password rules Cloud and Camera passwords are different
        int minPasswordLength = (mCamera != null ? 8 : 6);

        // Check for a valid passwords.
        if (mCamera == null && TextUtils.isEmpty(strOldPassword)) {
            failedField = mTextOldPassword;
            isCancel = true;
        }
        if (TextUtils.isEmpty(strNewPassword) || strNewPassword.length() < minPasswordLength) {
            failedField = mTextNewPassword;
            isCancel = true;
        }

        if (isCancel) {
            // The error text is chosen by mode, so it quotes the minimum length that was actually
            // applied.
            if (mCamera != null) {
                showDialogError(R.string.new_password_required, R.string.please_supply_a_valid_password_and_try_again__a_valid_password_must_be_at_least_8_characters_);
            } else {
                showDialogError(R.string.current_password_and_old_password_required, R.string.please_supply_valid_passwords_and_try_again__a_valid_password_must_be_at_least_6_characters_);
            }

            failedField.requestFocus();
        } else {
            // show loading screen
            showDialogLoading();

            if (mCamera != null) {

                // The callback is registered before setAPModePassword sends the request below.
                registerNotification(CameraManager.CoviaApiRequest.SET_AP_MODE_PASSWORD, new CameraManager.PersistentCodeBlock() {
                    @Override
                    public void onSuccess(CameraManager.CoviaApiRequest request, CameraManagerImpl manager) {
                        // Disconnect the camera
                        manager.disconnect();
                        // Camera changed password
                        LoggingAndAnalytics.logEventWithCamera(TAG, "Changed password for camera", LoggingAndAnalytics.ANALYTICS_CATEGORY.camera, LoggingAndAnalytics.ANALYTICS_ACTION.change_password, "", mCamera);

                        showDialogConfirmation(R.string.camera_password_changed, R.string.your_camera_s_password_has_been_changed__you_will_have_to_enter_the_new_password_in_your_device_s_wifi_settings_to_reconnect_, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Dismissing the confirmation closes the screen: it pops this pane
                                // in landscape and finishes the activity otherwise.
                                if (ACFragment.useLandscapeLayout()) {
                                    popStack(getPane());
                                } else {
                                    getActivity().finish();
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(CameraManager.CoviaApiRequest request, CameraManagerImpl manager) {
                        mTextNewPassword.requestFocus();
                        showDialogError(R.string.error, R.string.could_not_change_password__please_check_your_connection_with_the_camera_and_try_again_);
                    }
                });
                // Got a camera, try to update it over Covia
                mCamera.getManager().setAPModePassword(strNewPassword);

            } else {
                Api.changePassword(strOldPassword, strNewPassword, new ACJsonHttpResponseHandler() {
                    @Override
                    public void onCompleteSuccess() {
                        // Set before the visibility check, so it records the change even if the
                        // screen is no longer shown.
                        passwordChanged = true;
                        LoggingAndAnalytics.logEvent(TAG, "Changed password for user", LoggingAndAnalytics.ANALYTICS_CATEGORY.login, LoggingAndAnalytics.ANALYTICS_ACTION.change_password, "");
                        if (isVisible()) {
                            showDialogConfirmation(R.string.password_changed, R.string.your_password_has_been_changed_, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (ACFragment.useLandscapeLayout()) {
                                        popStack(getPane());
                                    } else {
                                        getActivity().finish();
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onRecoverableFailure(Throwable error) {
                        // Retries with the same captured passwords and handler; the code sets no
                        // retry limit.
                        Api.changePassword(strOldPassword, strNewPassword, this);
                    }

                    @Override
                    public void onUnrecoverableFailure(Throwable error) {
                        error.printStackTrace();
                        if (isVisible()) {
                            // Focus goes to the current-password field, because the error message
                            // points to it as the likely cause.
                            mTextOldPassword.requestFocus();
                            dismissAllDialogs();
                            showDialogError(R.string.error, R.string.could_not_change_password__please_check_that_your_current_password_is_correct_and_try_again_);
                        }
                    }
                });
            }
        }
    }

}//end class
