/*
 * Asks the server to reset the password for an email address typed on this screen. The keyboard's
 * Done action and the recover button both run recoverAccount. recoverAccount either shows a
 * validation error or shows the loading dialog and sends the request. On success the handler shows
 * a confirmation, as a dialog in landscape or as a started screen in portrait. The failures it
 * handles itself end in one error dialog, with focus back on the email field.
 */
package com.evnodex.monitor.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evnodex.monitor.R;
import com.evnodex.monitor.activities.ConfirmationMessageActivity;
import com.evnodex.monitor.api.ACJsonHttpResponseHandler;
import com.evnodex.monitor.api.Api;
import com.evnodex.monitor.util.AppUtils;
import com.evnodex.monitor.util.LoggingAndAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordFragment extends ACDialogFragment implements View.OnClickListener {
	private Button mBtnRecoverAccount;
	private EditText mEtextEmail;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_forgot_password, container, false);
		super.onCreateView(v);
		onCreate(savedInstanceState, v);
		return v;
	}

	private void onCreate(Bundle savedInstanceState, View v) {
		mEtextEmail = (EditText) v.findViewById(R.id.ui_recover_angelcare_etxt_email);
		mEtextEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// Either the Done action or an action id equal to the login button's id starts
				// recovery. Returning true consumes the event so the keyboard does not act on it
				// further.
				if (id == R.id.ui_login_angelcare_btn_login || id == EditorInfo.IME_ACTION_DONE) {
					recoverAccount();
					return true;
				}
				return false;
			}
		});

		mBtnRecoverAccount = (Button) v.findViewById(R.id.ui_recover_angelcare_btn_recover_account);
		mBtnRecoverAccount.setOnClickListener(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A finish-screen result from a started screen is passed on by finishing this one with the
		// same code.
		if (resultCode == RES_CODE_FINISH_SCREEN) {
			finishWithResult(RES_CODE_FINISH_SCREEN);
		}
	}

	@Override
	public void onClick(View clickedView) {
		if (clickedView == mBtnRecoverAccount) {
			recoverAccount();
		}
	}

	private void recoverAccount() {
		// Clears the error marker left by an earlier attempt before the field is checked again.
		mEtextEmail.setError(null);
		String userEmail = mEtextEmail.getText().toString();

		View focusView = null;
		boolean isValidEmailEntered = true;
		// Empty and malformed addresses take the same path: each only picks the field to focus and
		// clears the flag, and one shared error dialog follows.
		if (TextUtils.isEmpty(userEmail)) {
			focusView = mEtextEmail;
			isValidEmailEntered = false;
		} else if (!AppUtils.isEmailValid(userEmail)) {
			focusView = mEtextEmail;
			isValidEmailEntered = false;
		}

		if (!isValidEmailEntered) {
			showDialogError(R.string.email_required, R.string.please_supply_a_valid_email_and_try_again_);
			focusView.requestFocus();
		} else {
			// The loading dialog stays up until one of the handler's callbacks dismisses it.
			showDialogLoading();
			Api.resetPassword(userEmail, new ACJsonHttpResponseHandler() {
				@Override
				public void onCompleteSuccess() {
					try {
						// The reply can arrive after the fragment has left the screen; then
						// nothing is touched, including the loading dialog.
						if (!isVisible()) {
							return;
						}

						// Dialogs are dismissed before the response is read, so a JSONException
						// below still ends with the loading dialog gone and the error dialog
						// shown.
						dismissAllDialogs();
						JSONObject response = getResponseObject();

						// Only a result of exactly "success" counts. Any other value is logged
						// with the whole response, and a missing key throws; both reach the error
						// dialog after the try block.
						if ("success".equals(response.getString("result"))) {
							LoggingAndAnalytics.logEvent(ForgotPasswordFragment.this.TAG, "Password reset was successful.",
									LoggingAndAnalytics.ANALYTICS_CATEGORY.login, LoggingAndAnalytics.ANALYTICS_ACTION.forgot_password, "");

							if (ACFragment.useLandscapeLayout()) {
								// Landscape, use dialog
								ConfirmationMessageFragment f = ConfirmationMessageFragment.newInstance(getString(R.string.password_sent));
								showFragmentAsDialog(f);
							} else {
								// Portrait, use confirmation activity
								startActivityForResultWithExtra(ConfirmationMessageActivity.class,
										REQ_CODE_SHOW_CONFIRMATION_MESSAGE,
										"message", getString(R.string.password_sent));
							}
							// Skips the generic error dialog that follows the try block.
							return;
						} else {
							LoggingAndAnalytics.log(Log.ERROR, ForgotPasswordFragment.this.TAG, "Password reset failed. Response from server: " + response);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					showDialogError(R.string.error, R.string.something_went_wrong__please_check_your_email_and_try_again_);
					mEtextEmail.requestFocus();
				}

				@Override
				public void onFailure(Throwable error, JSONObject errorResponse) {
					try {
						if (!isVisible()) {
							return;
						}

						// A not_found error gets the generic error dialog here. A null body,
						// another error value, or a body without an error key (caught below) goes
						// to the base handler instead.
						if (errorResponse != null && "not_found".equals(errorResponse.getString("error"))) {
							mEtextEmail.requestFocus();
							dismissAllDialogs(false);
							showDialogError(R.string.error, R.string.something_went_wrong__please_check_your_email_and_try_again_);
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					super.onFailure(error, errorResponse);
				}

				@Override
				public void onRecoverableFailure(Throwable error) {
					// Resends the same email with this same handler, so retries repeat for as long
					// as the base handler reports the failure as recoverable; no retry count is
					// kept here.
					Api.resetPassword(userEmail, this);
				}

				@Override
				public void onUnrecoverableFailure(Throwable error) {
					error.printStackTrace();
					// The error is printed even when the screen is gone, but focus and dialogs are
					// only changed while it is visible.
					if (isVisible()) {
						mEtextEmail.requestFocus();
						dismissAllDialogs(false);
						showDialogError(R.string.error, R.string.something_went_wrong__please_check_your_email_and_try_again_);
					}
				}
			});
		}
	}
}
