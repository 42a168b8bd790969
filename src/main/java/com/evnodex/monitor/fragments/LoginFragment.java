/*
 * Signs a user in with email and password, then loads their cameras and opens the camera view as a
 * new task. attemptLogin checks both fields locally. Unless a login is already running, it calls
 * login, which sets mIsBusyLoggingIn and sends the credentials. On success the client id and email
 * are stored, the device is registered for GCM, and getCameras fetches the camera list.
 * mIsBusyLoggingIn is cleared when the camera screen opens and in the failure handlers shown here.
 * Those handlers put focus on the password field and show one sign-in error dialog.
 */
package com.evnodex.monitor.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evnodex.monitor.AppPreferences;
import com.evnodex.monitor.R;
import com.evnodex.monitor.activities.CameraViewActivity;
import com.evnodex.monitor.activities.ForgotPasswordActivity;
import com.evnodex.monitor.activities.LoginActivity;
import com.evnodex.monitor.api.ACJsonHttpResponseHandler;
import com.evnodex.monitor.api.Api;
import com.evnodex.monitor.util.AppUtils;
import com.evnodex.monitor.util.LoggingAndAnalytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends ACDialogFragment implements View.OnClickListener {
    // UI references.
    private Button mBtnForgetPassword;
    private EditText mEtextEmail;
    private EditText mEtextPassword;
    private Button mBtnLogin;
    /**
     * Email and password are kept in fields so that retries resend the same values even if the
     * user edits the form meanwhile.
     */
    private String mEmail;
    private String mPassword;
    /**
     * Guards attemptLogin: true from the moment a login is sent until the sequence succeeds or one
     * of the failure handlers here clears it.
     */
    private boolean mIsBusyLoggingIn = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login_angelcare, container, false);
        super.onCreateView(v);
        onCreate(savedInstanceState, v);
        return v;
    }

    private void onCreate(Bundle savedInstanceState, View v) {
        mEtextEmail = (EditText) v.findViewById(R.id.ui_login_angelcare_etxt_email);

        mEtextPassword = (EditText) v.findViewById(R.id.ui_login_angelcare_etxt_password);
        mEtextPassword.setTypeface(Typeface.DEFAULT);
        mEtextPassword.setTransformationMethod(new PasswordTransformationMethod());
        mEtextPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Either the Done action or an action id equal to the login button's id submits
                // the form. Returning true consumes the event.
                if (id == R.id.ui_login_angelcare_btn_login || id == EditorInfo.IME_ACTION_DONE) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        mBtnLogin = (Button) v.findViewById(R.id.ui_login_angelcare_btn_login);
        mBtnForgetPassword = (Button) v.findViewById(R.id.ui_login_angelcare_btn_forget_password);

        mBtnLogin.setOnClickListener(this);
        mBtnForgetPassword.setOnClickListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the keyboard when the screen is paused, for example when another screen starts on
        // top.
        hideKeyboard(mEtextPassword);
    }

    @Override
    public void onClick(View clickedView) {
        if (clickedView == mBtnLogin) {
            attemptLogin();
        } else if (clickedView == mBtnForgetPassword) {
            showForgetPassword();
        }
    }

    private void showForgetPassword() {
        // Inside LoginActivity the recovery screen opens as its own activity; from any other host
        // it is shown as a dialog fragment.
        if (getActivity() instanceof LoginActivity) {
            startActivity(ForgotPasswordActivity.class);
        } else {
            showFragmentAsDialog(new ForgotPasswordFragment());
        }
    }

    public void attemptLogin() {
        // While a login is in flight, further calls are ignored without any message.
        if (!mIsBusyLoggingIn) {
            mEtextEmail.setError(null);
            mEtextPassword.setError(null);

            mEmail = mEtextEmail.getText().toString();
            mPassword = mEtextPassword.getText().toString();

            boolean cancel = false;
            View focusView = null;

            // The email is checked first, and the password only when the email passes, so focus
            // lands on the first bad field. An empty email with the password "abc" focuses the
            // email field.
            if (TextUtils.isEmpty(mEmail)) {
                focusView = mEtextEmail;
                cancel = true;
            } else if (!AppUtils.isEmailValid(mEmail)) {
                focusView = mEtextEmail;
                cancel = true;
            }

            if (!cancel) {
                if (TextUtils.isEmpty(mPassword)) {
                    focusView = mEtextPassword;
                    cancel = true;
                } else if (mPassword.length() < 4) {
                    focusView = mEtextPassword;
                    cancel = true;
                }
            }

            if (cancel) {
                // There was an error; don't attempt login and focus the first
                // form field with an error.
                focusView.requestFocus();
                // One dialog covers all four failures; only the focused field tells them apart.
                showDialogError(R.string.email_and_password_required, R.string.please_supply_a_valid_email_and_password_and_try_again_);
            } else {
                hideKeyboard(mEtextPassword);

                login();
            }
        }
    }

    private void login() {
        // Set before the request goes out, so a second tap during the network call is ignored.
        mIsBusyLoggingIn = true;
        showDialogLoading();
        Api.login(mEmail, mPassword, new ACJsonHttpResponseHandler() {
            @Override
            public void onCompleteSuccess() {
                JSONObject response = getResponseObject();
                try {
                    // The reply must contain "email" and "id". A missing key, or an id that is not
                    // an int, throws and leads to the catch block, which clears the busy flag.
                    String emailAddress = response.getString("email");
                    int clientId = response.getInt("id");
                    LoggingAndAnalytics.logEvent(LoginFragment.this.TAG, "Logged in as " + emailAddress + " (ID " + clientId + ")",
                            LoggingAndAnalytics.ANALYTICS_CATEGORY.login, LoggingAndAnalytics.ANALYTICS_ACTION.login, "angelcare");
                    AppPreferences.setClientId(clientId);
                    AppPreferences.setLoggedEmail(emailAddress);

                    // Register this device for GCM
                    Api.registerDeviceForGCM(getActivity());

                    // The busy flag and the loading dialog stay up while the camera list is
                    // fetched; getCameras clears them when that request ends.
                    getCameras();
                } catch (JSONException e) {
                    e.printStackTrace();
                    mIsBusyLoggingIn = false;
                    // The flag is cleared before the visibility check, so a later attempt is
                    // allowed even when this screen is gone.
                    if (!isVisible()) {
                        return;
                    }

                    mEtextPassword.requestFocus();
                    dismissAllDialogs(false);
                    showDialogError(R.string.error, R.string.could_not_sign_in_to_angelcare__please_check_that_your_email_and_password_are_correct_and_try_again_);
                }
            }

            @Override
            public void onFailure(Throwable error, JSONObject errorResponse) {
                try {
                    // Cleared before anything else, including the JSON read, so no path through
                    // this method leaves the guard set.
                    mIsBusyLoggingIn = false;
                    if (!isVisible()) {
                        return;
                    }

                    // Only invalid_user_or_password is handled here; a null body, another error
                    // value or a missing key goes to the base handler.
                    if (errorResponse != null && "invalid_user_or_password".equals(errorResponse.getString("error"))) {
                        mEtextPassword.requestFocus();
                        dismissAllDialogs(false);
                        showDialogError(R.string.error, R.string.could_not_sign_in_to_angelcare__please_check_that_your_email_and_password_are_correct_and_try_again_);
                        return;
                    }
                } catch (JSONException e) {
                    // Fall through to the default failure handling
                }
                super.onFailure(error, errorResponse);
            }

            // mIsBusyLoggingIn stays true across these retries, so attemptLogin keeps ignoring
            // input until a final outcome.
            @Override
            public void onRecoverableFailure(Throwable error) {
                // Retry the login with the same credentials
                Api.login(mEmail, mPassword, this);
            }

            @Override
            public void onUnrecoverableFailure(Throwable error) {
                error.printStackTrace();
                mIsBusyLoggingIn = false;
                if (!isVisible()) {
                    return;
                }

                mEtextPassword.requestFocus();
                dismissAllDialogs(false);
                showDialogError(R.string.error, R.string.could_not_sign_in_to_angelcare__please_check_that_your_email_and_password_are_correct_and_try_again_);
            }
        });
    }

    void getCameras() {
        Api.getCamerasForUser(new ACJsonHttpResponseHandler() {
            @Override
            public void onCompleteSuccess() {
                JSONArray response = getResponseArray();

                try {
                    // Storing the cameras can throw JSONException, which leads to the sign-in
                    // error path even though the login itself succeeded.
                    AppPreferences.setCameras(response);

                    // The success path clears the flag and starts CameraViewActivity without
                    // checking visibility, unlike the failure paths.
                    mIsBusyLoggingIn = false;
                    dismissAllDialogs();
                    startNewTask(CameraViewActivity.class);
                } catch (JSONException e) {
                    e.printStackTrace();
                    mIsBusyLoggingIn = false;
                    if (!isVisible()) {
                        return;
                    }

                    mEtextPassword.requestFocus();
                    dismissAllDialogs(false);
                    showDialogError(R.string.error, R.string.could_not_sign_in_to_angelcare__please_check_that_your_email_and_password_are_correct_and_try_again_);
                }
            }

            @Override
            public void onRecoverableFailure(Throwable error) {
                // Repeats the camera request with this same handler; the busy flag stays set
                // meanwhile.
                Api.getCamerasForUser(this);
            }

            @Override
            public void onUnrecoverableFailure(Throwable error) {
                error.printStackTrace();
                // Cleared before the visibility check so that the form accepts a new attempt
                // whenever the user returns.
                mIsBusyLoggingIn = false;
                if (!isVisible()) {
                    return;
                }

                mEtextPassword.requestFocus();
                dismissAllDialogs(false);
                showDialogError(R.string.error, R.string.could_not_sign_in_to_angelcare__please_check_that_your_email_and_password_are_correct_and_try_again_);
            }
        });
    }
}
