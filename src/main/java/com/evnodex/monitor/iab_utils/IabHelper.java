package com.evnodex.monitor.iab_utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.BillingStore;
import com.evnodex.monitor.util.LoggingAndAnalytics;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Talks to the billing store. Setup, inventory queries and purchases are asynchronous and report
 * to their listeners on the main thread. Only one query or purchase runs at a time.
 */
public class IabHelper {
	static final String TAG = "IabHelper";

	Handler mHandler = new Handler(Looper.getMainLooper());
	boolean mSetupDone = false;
	// the async operation running, or null
	String mAsyncOperation;
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	/**
	 * The public key is not used here: the server checks the signature of every purchase
	 * (ACIabHelper.verifyDeveloperPayload).
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mHandler.post(new Runnable() {
			public void run() {
				mSetupDone = true;
				listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
			}
		});
	}

	/**
	 * Results still pending are dropped and later calls need a new setup.
	 */
	public void dispose() {
		mSetupDone = false;
		mHandler.removeCallbacksAndMessages(null);
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(true, listener);
	}

	/**
	 * With no SKU list only the owned purchases are queried.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
		queryInventoryAsync(querySkuDetails, new HashMap<String, String>(), listener);
	}

	/**
	 * Queries the owned purchases and, if querySkuDetails, the details of the SKUs in
	 * skuPreviewUrls. The listener gets the same map back.
	 *
	 * @throws IllegalStateException before setup or while another query or purchase runs
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final Map<String, String> skuPreviewUrls, final QueryInventoryFinishedListener listener) {
		flagStartAsync("refresh inventory");
		mHandler.post(new Runnable() {
			public void run() {
				Inventory inv = new Inventory();
				IabResult result = new IabResult(0, "Inventory refresh successful.");
				try {
					for (String[] p : BillingStore.getPurchases()) {
						Purchase purchase = new Purchase(p[0], p[1]);
						inv.mPurchaseMap.put(purchase.getSku(), purchase);
					}
					if (querySkuDetails) {
						for (String json : BillingStore.getSkuDetails(skuPreviewUrls.keySet())) {
							SkuDetails details = new SkuDetails(json);
							inv.mSkuMap.put(details.getSku(), details);
						}
					}
				} catch (JSONException e) {
					result = new IabResult(6, "Error parsing the store's answer.");
					inv = null;
				}
				mAsyncOperation = null;
				listener.onQueryInventoryFinished(result, inv, skuPreviewUrls);
			}
		});
	}

	/**
	 * The store answers in-process, so no activity is started: its answer is handed to
	 * handleActivityResult on the main thread, as the result of a store activity would be.
	 *
	 * @throws IllegalStateException before setup or while another query or purchase runs
	 */
	public void launchPurchaseFlow(Activity act, String sku, final int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		flagStartAsync("launchPurchaseFlow");
		LoggingAndAnalytics.log(TAG, "Buying " + sku);
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		final Intent data = BillingStore.buy(sku, extraData);
		mHandler.post(new Runnable() {
			public void run() {
				handleActivityResult(requestCode, Activity.RESULT_OK, data);
			}
		});
	}

	/**
	 * Returns false if the result is not for the purchase flow. Otherwise the purchase listener
	 * gets the purchase, or a failure when it was not paid.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode) {
			return false;
		}
		mAsyncOperation = null;
		int response = data.getIntExtra(BillingStore.RESPONSE_CODE, 6);
		if (response != 0) {
			mPurchaseListener.onIabPurchaseFinished(new IabResult(response, "Purchase not completed."), null);
			return true;
		}
		try {
			Purchase purchase = new Purchase(data.getStringExtra(BillingStore.INAPP_PURCHASE_DATA), data.getStringExtra(BillingStore.INAPP_DATA_SIGNATURE));
			mPurchaseListener.onIabPurchaseFinished(new IabResult(0, "Purchase successful."), purchase);
		} catch (JSONException e) {
			mPurchaseListener.onIabPurchaseFinished(new IabResult(6, "Error parsing the purchase."), null);
		}
		return true;
	}

	void flagStartAsync(String operation) {
		if (!mSetupDone) {
			throw new IllegalStateException("IAB helper is not set up, can't " + operation + ".");
		}
		if (mAsyncOperation != null) {
			throw new IllegalStateException("Can't " + operation + " while " + mAsyncOperation + " is in progress.");
		}
		mAsyncOperation = operation;
	}

	public static String getResponseDesc(int code) {
		switch (code) {
			case 0: return "OK";
			case 1: return "User canceled";
			case 6: return "Error";
			default: return "Unknown response " + code;
		}
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv, Map<String, String> skuPreviewUrls);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}
}
