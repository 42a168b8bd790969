/*
 * Entry screen for users who are not signed in: it offers the app's own login and registration,
 * shown as dialog fragments in landscape layout or as separate activities otherwise, and a
 * Facebook login. A Facebook access token is exchanged with the server through Api.loginFacebook.
 * The returned client id and email are stored in AppPreferences, the device is registered for GCM,
 * and the user's cameras are fetched and stored before CameraViewActivity opens in a new task. A
 * stored login skips the screen straight away.
 */
package com.evnodex.monitor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.evnodex.monitor.ACApplication;
import com.evnodex.monitor.AppPreferences;
import com.evnodex.monitor.R;
import com.evnodex.monitor.api.ACJsonHttpResponseHandler;
import com.evnodex.monitor.api.Api;
import com.evnodex.monitor.fragments.ACFragment;
import com.evnodex.monitor.fragments.LoginFragment;
import com.evnodex.monitor.fragments.RegisterFragment;
import com.evnodex.monitor.util.LoggingAndAnalytics;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends ACActivity implements View.OnClickListener {
    /**
     * Request code for LoginActivity; onActivityResult never tests it, so it only tags the
     * request.
     */
    private final int ID_ANGLECARE_LOGIN = 41;
    /**
     * Request code for RegisterActivity, likewise not checked when the result comes back.
     */
    private final int ID_REGISTER = 42;

    /**
     * Intent extra key; onCreate checks only that it is present, not its value, and then opens the
     * screen with a password-changed notice.
     */
    public static final String EXTRA_PASSWORD_CHANGED = "logout_caused_by_password_changed";

    private Button mBtnLoginWithAngelcare;
    private Button mBtnSignUp;
    /**
     * Created in onCreate and shared by the LoginButton registration and onActivityResult, which
     * must hand it every result for the Facebook callbacks to fire.
     */
    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().hasExtra(EXTRA_PASSWORD_CHANGED)) {
            getDialog().showGeneral(
                    ACApplication.self.getString(R.string.password_changed),
                    ACApplication.self.getString(R.string.the_password_for_your_account_has_been_changed__you_must_log_in_again_));
        }

        // Initialises the Facebook SDK before setContentView inflates the layout holding its
        // LoginButton.
        FacebookSdk.sdkInitialize(getApplicationContext());

        setContentView(R.layout.ui_signup);

        mBtnLoginWithAngelcare = (Button) findViewById(R.id.ui_login_btn_login_angelcare);
        mBtnSignUp = (Button) findViewById(R.id.ui_login_btn_sing_up);
        mBtnLoginWithAngelcare.setOnClickListener(this);
        mBtnSignUp.setOnClickListener(this);

        LoginButton loginButton = (LoginButton) findViewById(R.id.ui_login_btn_login_facebook);
        loginButton.setReadPermissions("email");
        // Clears the left, top, right and bottom drawables so the button shows no icon.
        loginButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        callbackManager = CallbackManager.Factory.create();
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                LoggingAndAnalytics.log(TAG, "Facebook callback; state = success");
                // Only the token string goes on; the server performs the actual sign-in.
                onFacebookLoginDone(loginResult.getAccessToken().getToken());
            }

            @Override
            public void onCancel() {
                LoggingAndAnalytics.log(TAG, "Facebook callback; state = canceled");
                // Cancel and error are handled alike: open dialogs are closed and one generic
                // Facebook error is shown.
                dismissAllDialogs();
                showError(R.string.error, R.string.could_not_sign_in_to_facebook__please_check_your_facebook_settings_and_try_again_);
            }

            @Override
            public void onError(FacebookException exception) {
                LoggingAndAnalytics.log(TAG, "Facebook callback; state = error; exception = " + exception.getMessage());
                dismissAllDialogs();
                showError(R.string.error, R.string.could_not_sign_in_to_facebook__please_check_your_facebook_settings_and_try_again_);
            }

        });

        // Runs last, after the listeners are set; with a stored login it starts CameraViewActivity
        // as a new task, so this screen is passed over.
        checkForAlreadyLoggedIn();
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by identity. In landscape layout the form is a dialog over this
        // screen; otherwise it is a separate activity whose result returns through
        // onActivityResult.
        if (v == mBtnLoginWithAngelcare) {
            if (useLandscapeLayout())
                showFragmentAsDialog(new LoginFragment());
            else
                startActivityForResult(LoginActivity.class, ID_ANGLECARE_LOGIN);
        } else if (v == mBtnSignUp) {
            if (useLandscapeLayout())
                showFragmentAsDialog(new RegisterFragment());
            else
                startActivityForResult(RegisterActivity.class, ID_REGISTER);
        }
    }

    private void checkForAlreadyLoggedIn() {
        if (AppPreferences.isLoggedIn())
            startNewTask(CameraViewActivity.class);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is forwarded whatever its request code, so the Facebook login result
        // reaches the callback registered in onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        // A child finishing with this code makes this screen finish with it too, passing it up.
        if (resultCode == ACFragment.RES_CODE_FINISH_SCREEN)
            finishWithResult(ACFragment.RES_CODE_FINISH_SCREEN);
    }

    private void onFacebookLoginDone(final String accessToken) {
        // Sends the Facebook access token to the server; the handler's methods decide what follows
        // from the reply.
        Api.loginFacebook(accessToken, new ACJsonHttpResponseHandler() {
            @Override
            public void onCompleteSuccess() {
                try {
                    JSONObject result = getResponseObject();
                    // Both keys are required: if email or id is missing, getString or getInt
                    // throws JSONException and the catch below shows the sign-in error instead.
                    String email = result.getString("email");
                    int id = result.getInt("id");

                    // A password key in the reply marks a new account; it only changes the
                    // analytics event, and the rest of the flow is the same for register and
                    // login.
                    if(result.has("password")) {
                        LoggingAndAnalytics.logEvent(TAG, "Registered (with Facebook) as " + email + " (ID " + id + ")", LoggingAndAnalytics.ANALYTICS_CATEGORY.login, LoggingAndAnalytics.ANALYTICS_ACTION.register, "facebook");
                    }
                    else {
                        LoggingAndAnalytics.logEvent(TAG, "Logged in (with Facebook) as " + email + " (ID " + id + ")", LoggingAndAnalytics.ANALYTICS_CATEGORY.login, LoggingAndAnalytics.ANALYTICS_ACTION.login, "facebook");
                    }

                    // Stored before the GCM registration and camera fetch that follow.
                    AppPreferences.setClientId(id);
                    AppPreferences.setLoggedEmail(email);

                    Api.registerDeviceForGCM(SignUpActivity.this);
                    getCameras();
                } catch (JSONException e) {
                    e.printStackTrace();

                    showError(R.string.error, R.string.could_not_sign_in_to_angelcare_with_your_facebook_account__please_check_your_facebook_permissions_and_try_again_);
                }
            }

            @Override
            public void onFailure(Throwable error, JSONObject errorResponse) {
                try {
                    // The three known error codes get the same handling and message; any other
                    // code, or a reply with no error string, goes to the base handler.
                    if ("facebook_no_access".equals(errorResponse.getString("error"))) {
                        dismissAllDialogs();
                        showError(R.string.error, R.string.could_not_sign_in_to_angelcare_with_your_facebook_account__please_check_your_facebook_permissions_and_try_again_);
                    } else if ("account_already_exists".equals(errorResponse.getString("error"))) {
                        dismissAllDialogs();
                        showError(R.string.error, R.string.could_not_sign_in_to_angelcare_with_your_facebook_account__please_check_your_facebook_permissions_and_try_again_);
                    } else if ("facebook_no_email_permission".equals(errorResponse.getString("error"))) {
                        dismissAllDialogs();
                        showError(R.string.error, R.string.could_not_sign_in_to_angelcare_with_your_facebook_account__please_check_your_facebook_permissions_and_try_again_);
                    } else {
                        super.onFailure(error, errorResponse);
                    }
                } catch (JSONException e) {
                    super.onFailure(error, errorResponse);
                }
            }

            @Override
            public void onRecoverableFailure(Throwable error) {
                // Reissues the same request with this same handler, so the retry's reply lands
                // back in these methods.
                Api.loginFacebook(accessToken, this);
            }

            @Override
            public void onUnrecoverableFailure(Throwable error) {
                error.printStackTrace();

                dismissAllDialogs();
                showError(R.string.error, R.string.could_not_sign_in_to_angelcare_with_your_facebook_account__please_check_your_facebook_permissions_and_try_again_);
            }
        });
    }

    /**
     * Called after a successful Facebook login; fetches the user's cameras, saves the JSON array
     * in AppPreferences and only then opens CameraViewActivity in a new task.
     */
    void getCameras() {
        Api.getCamerasForUser(new ACJsonHttpResponseHandler() {
            @Override
            public void onCompleteSuccess() {
                try {
                    JSONArray json = getResponseArray();
                    AppPreferences.setCameras(json);

                    startNewTask(CameraViewActivity.class);
                    dismissAllDialogs();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRecoverableFailure(Throwable error) {
                // Retries with the same handler, as in onFacebookLoginDone.
                Api.getCamerasForUser(this);
            }

            @Override
            public void onUnrecoverableFailure(Throwable error) {
                error.printStackTrace();

                // On a final failure only the dialogs are closed, and the user stays on this
                // screen.
                dismissAllDialogs();
            }
        });
    }
}
