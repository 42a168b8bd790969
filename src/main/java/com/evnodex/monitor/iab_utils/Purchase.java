package com.evnodex.monitor.iab_utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its original JSON and signature, which the server
 * validates, and the fields read from that JSON.
 */
public class Purchase {
	String mOriginalJson;
	String mSignature;
	String mSku;
	String mOrderId;
	String mDeveloperPayload;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.getString("productId");
		mOrderId = o.optString("orderId");
		mDeveloperPayload = o.optString("developerPayload");
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	public String getSku() {
		return mSku;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}
}
