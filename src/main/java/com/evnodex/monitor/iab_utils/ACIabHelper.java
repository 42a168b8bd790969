/*
 * Extends the billing helper so that purchase checks and inventory queries go through the app's
 * server API first. verifyDeveloperPayload sends a purchase with the stored client id to the
 * server, then passes the response object or the error to the caller's listener.
 * queryInventoryAsync first fetches the server's product list and builds a map from each product's
 * sku to its preview_url. Only then does it hand that map to the parent's three-argument inventory
 * query.
 */
package com.evnodex.monitor.iab_utils;

import android.content.Context;

import com.evnodex.monitor.AppPreferences;
import com.evnodex.monitor.api.ACJsonHttpResponseHandler;
import com.evnodex.monitor.api.Api;
import com.evnodex.monitor.api.ApiListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ACIabHelper extends IabHelper {
	public ACIabHelper(Context ctx, String base64PublicKey) {
		super(ctx, base64PublicKey);
	}

	/**
	 * A recoverable failure sends the same request again, with no limit on attempts and no delay.
	 * Only an unrecoverable failure reaches listener.onFailure.
	 */
	public static void verifyDeveloperPayload(final Purchase p, final ApiListener listener) {
		int clientId = AppPreferences.getClientId();

		Api.validatePurchase(p, clientId, new ACJsonHttpResponseHandler() {

			@Override
			public void onCompleteSuccess() {
				JSONObject response = getResponseObject();
				listener.onSuccess(response);
			}

			@Override
			public void onRecoverableFailure(Throwable error) {
				ACIabHelper.verifyDeveloperPayload(p, listener);
			}

			@Override
			public void onUnrecoverableFailure(Throwable error) {
				listener.onFailure(error);
			}
		});
	}

	@Override
	public void queryInventoryAsync(final boolean querySkuDetails, final QueryInventoryFinishedListener listener) {

		Api.getAvailableInAppBillingSku(new ACJsonHttpResponseHandler() {
			@Override
			public void onRecoverableFailure(Throwable e) {
				queryInventoryAsync(querySkuDetails, listener);
			}

			@Override
			public void onUnrecoverableFailure(Throwable e) {
				// Code 6 is nonzero, so IabResult.isFailure is true, and its message becomes the
				// error text followed by the code's description in brackets. The inventory and sku
				// arguments are null.
				listener.onQueryInventoryFinished(new IabResult(6, e.getLocalizedMessage()), null, null);
			}

			@Override
			public void onCompleteSuccess() {
				JSONArray products = getResponseArray();
				Map<String, String> skuPreviewUrls = new HashMap<>();
				for (int i = 0; i < products.length(); i++) {
					try {
						JSONObject productJson = products.getJSONObject(i);
						// A product missing sku or preview_url is logged and skipped while the
						// loop continues, so the map can hold fewer entries than the array.
						skuPreviewUrls.put(productJson.getString("sku"), productJson.getString("preview_url"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				try {
					// If the parent throws IllegalStateException, it is caught here, and this
					// handler then makes no call to the listener.
					ACIabHelper.super.queryInventoryAsync(querySkuDetails, skuPreviewUrls, listener);
				} catch (IllegalStateException e) {
					// ignored
				}
			}
		});
	}
}
