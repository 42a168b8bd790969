/*
 * Dialog that creates an account from an email address. The register button or the keyboard action
 * calls registerAccount. It rejects an empty or malformed address with an error dialog; otherwise
 * it shows a loading dialog and calls Api.createAccount. On success the returned email and id are
 * stored in AppPreferences, the device is registered for GCM, and a confirmation is shown as a
 * dialog in landscape or as an activity otherwise before all dialogs close. Failures focus the
 * email field and show an error, except recoverable ones, which resend the same request.
 */
package com.evnodex.monitor.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.evnodex.monitor.activities.ConfirmationMessageActivity;
import com.evnodex.monitor.api.ACJsonHttpResponseHandler;
import com.evnodex.monitor.api.Api;
import com.evnodex.monitor.util.AppUtils;
import com.evnodex.monitor.util.LoggingAndAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment extends ACDialogFragment implements View.OnClickListener {

    private EditText                mEtextEmail;
    private Button                  mBtnRegister;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_register_angelcare, container, false);

        super.onCreateView(v);

        onCreate(savedInstanceState, v);

        return v;
    }

    private void onCreate(Bundle savedInstanceState, View v) {
        mEtextEmail = (EditText) v.findViewById(R.id.ui_register_angelcare_etxt_email);
        mEtextEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Accepts the login button's id as an editor action as well as IME_ACTION_DONE;
                // any other action returns false so the keyboard's default handling still applies.
                if (id == R.id.ui_login_angelcare_btn_login || id == EditorInfo.IME_ACTION_DONE) {
                    registerAccount();
                    return true;
                }
                return false;
            }
        });
        mBtnRegister = (Button) v.findViewById(R.id.ui_register_angelcare_btn_register);
        mBtnRegister.setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RES_CODE_FINISH_SCREEN from any started activity is passed up as this dialog's own
        // result, whatever the request code.
        if (resultCode == RES_CODE_FINISH_SCREEN) {
            finishWithResult(RES_CODE_FINISH_SCREEN);
        }
    }

    @Override
    public void onClick(View clickedView) {
        if (clickedView == mBtnRegister) {
            registerAccount();
        }
    }

    private void registerAccount() {

        // Reset errors.
        mEtextEmail.setError(null);

        // Store values at the time of the register attempt.
        String userEmail = mEtextEmail.getText().toString();

        View focusView = null;
        boolean isValidEmailEntered = true;

        // Validate enter user email address.
        // Show an error message and set the focus on the appropriate field.
        if (TextUtils.isEmpty(userEmail)) {
            // An empty address and a malformed one are handled the same way; the empty check comes
            // first so the validator never sees an empty string.
            focusView = mEtextEmail;
            isValidEmailEntered = false;
        } else if (!AppUtils.isEmailValid(userEmail)) { // now check the email address.
            focusView = mEtextEmail;
            isValidEmailEntered = false;
        }

        /**
         * If the email is missing or invalid, show an error message and return.
         */
        if (!isValidEmailEntered) {
            // Show the error messages.
            focusView.requestFocus();
            // Both failure cases show one shared message, and no request is sent.
            showDialogError(R.string.email_required, R.string.please_supply_a_valid_email_and_try_again_);
            return;
        }

        showDialogLoading();

        Api.createAccount(userEmail, new ACJsonHttpResponseHandler() {
            @Override
            public void onCompleteSuccess() {
                try {
                    // The parsed body comes from the handler base class once the request has
                    // completed.
                    JSONObject response = getResponseObject();

                    // Both fields are read before anything is saved, so a missing "email" or "id"
                    // throws here and leaves the preferences untouched.
                    String  emailAddress = response.getString("email");
                    int clientId = response.getInt("id");

                    LoggingAndAnalytics.logEvent(RegisterFragment.this.TAG, "Registered as " + emailAddress + " (ID " + clientId + ")",
                            LoggingAndAnalytics.ANALYTICS_CATEGORY.login, LoggingAndAnalytics.ANALYTICS_ACTION.register, "angelcare");

                    // Save email and client ID to app preferences.
                    AppPreferences.setClientId(clientId);
                    // The client id is stored before GCM registration because that registration is
                    // made once a client id exists.
                    AppPreferences.setLoggedEmail(emailAddress);

                    // Also register for GCM now that we have a client ID.
                    Api.registerDeviceForGCM(getActivity());

                    // If the dialog is no longer visible, the account is still saved and
                    // registered for GCM, but no confirmation is shown and the dialogs are left as
                    // they are.
                    if (isVisible()) {
                        // Register was good! Show the confirmation and close the dialogs.
                        if (useLandscapeLayout()) {
                            ConfirmationMessageFragment f = ConfirmationMessageFragment
                                    .newInstance(getString(R.string.signup_completed));
                            showFragmentAsDialog(f);
                        } else {
                            startActivityWithExtra(ConfirmationMessageActivity.class, "message",
                                    getString(R.string.signup_completed));
                        }
                        // Dialogs are closed only after the confirmation has been started, so that
                        // confirmation is not among those closed.
                        dismissAllDialogs();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mEtextEmail.requestFocus();
                    dismissAllDialogs(false);
                    showDialogError(R.string.error, R.string.could_not_sign_in_to_angelcare__please_check_that_your_email_and_password_are_correct_and_try_again_);
                }
            }

            @Override
            public void onFailure(Throwable error, JSONObject errorResponse) {
                try {
                    // A hidden dialog ignores the failure entirely, including the default
                    // handling.
                    if (!isVisible()) {
                        return;
                    }

                    String errorStr = errorResponse.getString("error");

                    // Only "account_already_exists" gets its own message; any other error string,
                    // or a body without "error", falls back to the handler's default.
                    if ("account_already_exists".equals(errorStr)) {
                        mEtextEmail.requestFocus();
                        dismissAllDialogs(false);
                        showDialogError(R.string.error, R.string.an_angelcare_account_already_exists_using_this_email__please_enter_a_different_email_address_and_try_again_);
                    } else {
                        // Fall back to the default failure handling.
                        super.onFailure(error, errorResponse);
                    }
                } catch (JSONException e) {
                    // Fall back to the default failure handling.
                    super.onFailure(error, errorResponse);
                }
            }

            // Reuses this same handler, so the retry gets the same success and failure handling;
            // no retry count is kept here.
            @Override
            public void onRecoverableFailure(Throwable error) {
                // Retry the API request.
                Api.createAccount(userEmail, this);
            }

            @Override
            public void onUnrecoverableFailure(Throwable error) {
                // Failed AngelCare registration.
                error.printStackTrace();
                // The stack trace is printed even when hidden, but UI changes happen only while
                // the dialog is visible.
                if (isVisible()) {
                    mEtextEmail.requestFocus();
                    dismissAllDialogs(false);
                    showDialogError(R.string.error, R.string.could_not_sign_in_to_angelcare__please_check_that_your_email_and_password_are_correct_and_try_again_);
                }
            }
        });
    }
}
