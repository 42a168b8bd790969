/*
 * Sets up app-wide services when the process starts: crash reporting, the camera manager,
 * preferences, the API, push registration and in-app billing. It keeps static references that
 * other code shares (the application itself, the latest activity and the billing helper). Billing
 * setup runs asynchronously. On success it queries the inventory, stores the products and their
 * preview URLs in preferences, and checks each owned SKU with the server before downloading it
 * from the returned URL. onTerminate disposes the billing helper and finalizes the native camera
 * library.
 */
package com.evnodex.monitor;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.evnodex.monitor.activities.ACActivity;
import com.evnodex.monitor.api.Api;
import com.evnodex.monitor.api.ApiListener;
import com.evnodex.monitor.api.covia.CameraManagerFactory;
import com.evnodex.monitor.api.covia.jni.CameraConnect;
import com.evnodex.monitor.api.covia.jni.CoviaException;
import com.evnodex.monitor.iab_utils.ACIabHelper;
import com.evnodex.monitor.iab_utils.IabHelper;
import com.evnodex.monitor.iab_utils.IabResult;
import com.evnodex.monitor.iab_utils.Inventory;
import com.evnodex.monitor.iab_utils.Purchase;
import com.evnodex.monitor.util.AppUtils;
import com.evnodex.monitor.util.DefaultExceptionHandler;
import com.evnodex.monitor.util.LoggingAndAnalytics;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ACApplication extends Application {

    private static final String TAG = "ACApplication";
    /**
     * Assigned in onCreate, so it stays null until the application has been created.
     */
    public static ACApplication self;
    /**
     * Not assigned here; the inventory listener uses it as the context for its failure toast.
     */
    public static ACActivity mLatestActivity;
    /**
     * Null after a failed billing setup or after onTerminate, so callers must null-check it.
     */
    public static ACIabHelper mIABHelper;

    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        self = this;
        CameraManagerFactory.init(this);
        // Must run before any AppPreferences read below (GCM version, config key, client id,
        // email).
        AppPreferences.initInstance(getApplicationContext());
        Api.init();

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String oldVersion = AppPreferences.getGCMApplicationVersion();
            // A non-empty stored version that differs from the current versionName means the app
            // was updated, e.g. stored "1.2" and running "1.3". In that case the old registration
            // is dropped before the fresh registration at the end of this block.
            if(!oldVersion.equals("") && !pInfo.versionName.equals(oldVersion)) {
                Api.unregisterDeviceForGCM(this);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version check is skipped but registration still
            // proceeds.
            e.printStackTrace();
        }

        Api.registerDeviceForGCM(this);
        LoggingAndAnalytics.log(TAG, "Creating IAB helper.");
        mIABHelper = new ACIabHelper(this, AppPreferences.getConfig("app_public_key"));
        LoggingAndAnalytics.log(TAG, "Starting IAB setup.");
        mIABHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                LoggingAndAnalytics.log(TAG, "IAB setup finished.");
                // On failure the helper is disposed and cleared, so other code sees billing as
                // unavailable.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    if (mIABHelper != null) {
                        LoggingAndAnalytics.log(TAG, "Destroying IAB helper.");
                        mIABHelper.dispose();
                    }
                    mIABHelper = null;
                } else {
                    LoggingAndAnalytics.log(TAG, "IAB setup successful. Now querying inventory...");
                    // The listener field is set when the instance is constructed, before onCreate
                    // runs, so it is non-null here.
                    mIABHelper.queryInventoryAsync(mGotInventoryListener);
                }
            }
        });

        // Installed after the setup calls, so it replaces whatever default handler was in place at
        // this point.
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler());
        // Appending "" turns the client id into a String for the identifier.
        Crashlytics.setUserIdentifier(AppPreferences.getClientId() + "");
        Crashlytics.setUserEmail(AppPreferences.getLoggedEmail());
    }

    public IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory, Map<String, String> skuPreviewUrls) {

            LoggingAndAnalytics.log(TAG, "IAB Query inventory finished.");
            if (result.isFailure()) {
                AppUtils.showToast(mLatestActivity, getString(R.string.could_not_load_available_in_app_purchases__please_try_again_later_));
                LoggingAndAnalytics.log(TAG, "IAB: Failed to query inventory: " + result);
            } else {
                LoggingAndAnalytics.log(TAG, "IAB Query inventory was successful. Received " + inventory.getAllSkus().size() + " products.");
                // Products are stored before the purchase loop, which later looks each SKU up in
                // the same lullaby map.
                AppPreferences.setLullabies(inventory, skuPreviewUrls);
                for (String sku : inventory.getAllSkus()) {
                    final Purchase p = inventory.getPurchase(sku);
                    if (p != null) {
                        // Only SKUs with an owned purchase are verified; the server's success
                        // result is treated as a JSONObject carrying "download_url".
                        ACIabHelper.verifyDeveloperPayload(p, new ApiListener() {
                            @Override
                            public void onSuccess(Object result) {
                                LoggingAndAnalytics.log(TAG, "IAB: User bought " + sku);
                                AppPreferences.purchaseLullaby(sku);
                                JSONObject object = (JSONObject) result;
                                try {
                                    final String url = object.getString("download_url");
                                    LoggingAndAnalytics.log(TAG, "IAB: Download link: " + url);
                                    AppPreferences.getLullabies().get(sku).download(url);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }

                            @Override
                            public void onFailure(Throwable t) {
                            }
                        });
                    }
                }
                LoggingAndAnalytics.log(TAG, "IAB: Initial inventory query finished.");
            }
        }
    };

    public void onTerminate() {
        super.onTerminate();
        // Same teardown as a failed setup: dispose the helper if present, then clear the static
        // reference.
        if (mIABHelper != null) {
            LoggingAndAnalytics.log(TAG, "Destroying IAB helper.");
            mIABHelper.dispose();
        }
        mIABHelper = null;
        try {
            // Releases the native camera library; a failure is only logged.
            CameraConnect._finalize();
        } catch (CoviaException e) {
            LoggingAndAnalytics.log(Log.ERROR, TAG, "CVBM_Finalize failed.");
        }
    }
}
