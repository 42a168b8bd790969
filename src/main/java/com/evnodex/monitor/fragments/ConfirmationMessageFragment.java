/*
 * Shows a confirmation message passed in as the "message" argument, together with a button that
 * opens SignUpActivity in a new task. When the message equals the localized sign-up-completed
 * string, the button label and body text switch to camera-setup wording, but the button still
 * leads to the same activity. newInstance is the way to build the fragment with its message.
 */
package com.evnodex.monitor.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evnodex.monitor.R;
import com.evnodex.monitor.activities.SignUpActivity;

public class ConfirmationMessageFragment extends ACDialogFragment implements View.OnClickListener {

    private TextView mTxtMessage;
    private Button mBtnLogin;

    public ConfirmationMessageFragment() {
        super();
    }

    public static ConfirmationMessageFragment newInstance(String message) {
        ConfirmationMessageFragment fragment = new ConfirmationMessageFragment();
        Bundle extras = new Bundle();
        // The message is stored in the fragment's arguments under "message", the key onCreate
        // reads back.
        extras.putSerializable("message", message);
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_confirmation_message, container, false);
        super.onCreateView(v);
        onCreate(savedInstanceState, v);
        return v;
    }

    private void onCreate(Bundle savedInstanceState, View v) {

        // Display the message we received

        String message = getIntent().getStringExtra("message");

        mTxtMessage = (TextView) v.findViewById(R.id.ui_confirm_txt_msg_title);
        mTxtMessage.setText(message);

        mBtnLogin = (Button) v.findViewById(R.id.ui_confirm_btn_login);
        mBtnLogin.setOnClickListener(this);

        // The text is matched exactly against the localized string, so a differently worded
        // message keeps the default button label and body.
        if (message.equals(getString(R.string.signup_completed))) {
            mBtnLogin.setText(getString(R.string.setup_your_camera));
            TextView tv = (TextView) v.findViewById(R.id.ui_confirm_txt_msg);
            tv.setText(getString(R.string.your_password_has_been_emailed_to_you__click_below_to_setup_your_angelcare_camera_));
        }
    }

    @Override
    public void onClick(View clickedView) {
        if (clickedView == mBtnLogin) {
            // Only the button is handled here; other clicks are ignored, since there is no call to
            // the superclass.
            showLoginScreen();
        }
    }

    private void showLoginScreen() {
        // Launch the sign up activity in a new task
        startNewTask(SignUpActivity.class);
    }

}//end class
