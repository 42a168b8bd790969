/*
 * Wi-Fi page of the setup pager, titled step 3 of 5. It prefills a network name and password,
 * validates them on continue, stores them in AppPreferences and then advances the pager through
 * CameraSetupFragment.self. Prefill prefers a saved UserNetworkConfiguration and otherwise reads
 * the SSID of the connected Wi-Fi network. The static showPopup flag is shared with the setup
 * fragment, which clears it when it is created and sets it in retryClicked, so a retry brings this
 * page back with a one-time warning dialog. The show-password toggle and its label both flip the
 * same flag.
 */
package com.evnodex.monitor.fragments;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.evnodex.monitor.ACApplication;
import com.evnodex.monitor.AppPreferences;
import com.evnodex.monitor.R;
import com.evnodex.monitor.activities.views.ACToggleButton;
import com.evnodex.monitor.model.UserNetworkConfiguration;
import com.evnodex.monitor.util.LoggingAndAnalytics;

public class CameraSetupPage4WirelessNetworkFragment extends ACPageFragment implements
        View.OnClickListener {

    private EditText mEtextWirlessNetworkName;
    private EditText mEtextPassword;

    /**
     * Read and cleared in onSelected; because it is static, it outlives any single instance of
     * this page.
     */
    public static boolean showPopup = false;

    public static ACPageFragment newInstance() {
        return new CameraSetupPage4WirelessNetworkFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View v = inflater.inflate(R.layout.fragment_camera_setup_4_wireless_network, container,
                false);

        super.onCreateView(v);
        onCreate(savedInstanceState, v);

        return v;
    }

    private void onCreate(Bundle savedInstanceState, View v) {
        super.onCreate(savedInstanceState);

        // The right header button may be absent from the layout, hence the null check.
        ImageView btnHeaderRight = (ImageView) v.findViewById(R.id.ui_header_right_btn);
        if (btnHeaderRight != null)
            btnHeaderRight.setOnClickListener(this);

        mEtextWirlessNetworkName = (EditText) v.findViewById(R.id.ui_wireless_network_etxt_netowk_name);
        mEtextPassword = (EditText) v.findViewById(R.id.ui_wireless_network_etxt_password);
        mEtextPassword.setTransformationMethod(new PasswordTransformationMethod());
        v.findViewById(R.id.ui_toggle_show_password).setOnClickListener(this);
        v.findViewById(R.id.ui_textview_show_password).setOnClickListener(this);
        v.findViewById(R.id.ui_setup_continue_button).setOnClickListener(this);

        UserNetworkConfiguration networkConfig = AppPreferences
                .getUserNetworkConfiguration();

        // A saved configuration wins over the live SSID, and only a saved configuration supplies a
        // password.
        if (networkConfig != null) {
            mEtextWirlessNetworkName.setText(networkConfig.getSSID());
            mEtextPassword.setText(networkConfig.getPassword());
        } else {
            String ssid = getCurrentSsid();
            if (ssid != null) {
                mEtextWirlessNetworkName.setText(ssid);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updatePasswordVisibilityUI();
    }

    @Override
    public void onSelected() {
        super.onSelected();
        // After a retry the warning dialog takes precedence and the keyboard is not shown;
        // otherwise the keyboard opens only when the password field is still empty.
        if (showPopup) {
            showDialogGeneral(getActivity().getString(R.string.important),
                    getActivity().getString(R.string.verify_that_your_home_wireless_network_name_and_password_are_correct__case_sensitive__and_that_your_network_is_2_4ghz_));
            showPopup = false;
            dismissDialogsOnPause = false;
        } else if (mEtextPassword.getText().toString().equals(""))
            showKeyboard(mEtextPassword);
    }

    @Override
    public void onDeselected() {
        super.onDeselected();
        // Hides the keyboard that onSelected may have opened on the password field.
        hideKeyboard(mEtextPassword);
    }

    @Override
    public String getTitle() {
        return getString(R.string.step_3_of_5);
    }

    @Override
    public void onClick(View clickedView) {
        if (clickedView.getId() == R.id.ui_setup_continue_button) {
            validateNetwork();
        } else if (clickedView.getId() == R.id.ui_toggle_show_password || clickedView.getId() == R.id.ui_textview_show_password) {
            showPassword = !showPassword;
            updatePasswordVisibilityUI();
        }
    }

    /**
     * Starts as true, so onResume removes the masking that onCreate applied and the password first
     * shows in plain text.
     */
    boolean showPassword = true;

    private void updatePasswordVisibilityUI() {
        if (showPassword)
            mEtextPassword.setTransformationMethod(null);
        else
            mEtextPassword.setTransformationMethod(new PasswordTransformationMethod());
        if (getView() != null)
            ((ACToggleButton) getView().findViewById(R.id.ui_toggle_show_password)).setChecked(showPassword);
        // With the caret set to the text length, an 8-character password leaves it after the
        // eighth character.
        mEtextPassword.setSelection(mEtextPassword.getText().length()); // обновляем позицию курсора
    }

    /**
     * An empty password passes; only lengths 1 to 3 are rejected. For example, "abc" fails and
     * "abcd" passes. A short password shows its own message, which asks for 4 characters.
     */
    public void validateNetwork() {
        // Reset errors.
        mEtextWirlessNetworkName.setError(null);
        mEtextPassword.setError(null);

        // The name check runs first, so an empty name with a 2-character password reports only the
        // missing name.
        String wirelessName = mEtextWirlessNetworkName.getText().toString();
        String wirelessPassword = mEtextPassword.getText().toString();

        // Check for a valid wifi network name.
        if (TextUtils.isEmpty(wirelessName)) {
            mEtextWirlessNetworkName.requestFocus();
            showDialogError(R.string.network_name_required, R.string.please_supply_a_valid_network_name_and_try_again_);
        } else if (wirelessPassword.length() > 0 && wirelessPassword.length() < 4) {
            mEtextPassword.requestFocus();
            showDialogError(R.string.error, R.string.please_supply_a_valid_password_and_try_again__a_valid_password_must_be_at_least_4_characters_);
        } else {
            // These saved values are what onCreate prefills when this page is built again.
            AppPreferences.setUserNetworkConfiguration(new UserNetworkConfiguration
                    (wirelessName, wirelessPassword));
            showSetupScreen();
        }
    }

    private void showSetupScreen() {
        LoggingAndAnalytics.logEvent(TAG, "Wi-fi infos configured. Going to QR code now.", LoggingAndAnalytics
                .ANALYTICS_CATEGORY.cameras, LoggingAndAnalytics.ANALYTICS_ACTION.add_camera, "step1_wifi_infos_entered");
        CameraSetupFragment.self.continueClicked();
    }

    /**
     * networkInfo is only logged; the SSID comes from the WifiManager of the application context,
     * and null is returned when no non-empty SSID is reported.
     */
    public static String getCurrentSsid(NetworkInfo networkInfo) {
        Log.d("NetworkInfo details: ", networkInfo.toString());
        String ssid = null;
        WifiManager wifiManager = (WifiManager) ACApplication.self.getSystemService(Context
                .WIFI_SERVICE);
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        if (connectionInfo != null && connectionInfo.getSSID() != null && connectionInfo.getSSID().length() > 0) {
            ssid = connectionInfo.getSSID();
            // Strips one pair of surrounding double quotes, so a reported name of Home wrapped in
            // quotes becomes Home; an unquoted name is returned unchanged.
            if (ssid.startsWith("\"") && ssid.endsWith("\""))
                ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }


    private String getCurrentSsid() {

        ConnectivityManager connManager = (ConnectivityManager) getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Returns null unless Wi-Fi is connected, which leaves the name field as inflated.
        if (wifiNetworkInfo.isConnected())
            return getCurrentSsid(wifiNetworkInfo);
        else
            return null;
    }

}
