package com.evnodex.monitor.iab_utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store details of one product. The title carries the store's "(App name)" suffix and the price
 * is formatted, e.g. "$0.99".
 */
public class SkuDetails {
	String mSku;
	String mTitle;
	String mPrice;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.getString("productId");
		mTitle = o.getString("title");
		mPrice = o.getString("price");
	}

	public String getSku() {
		return mSku;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getPrice() {
		return mPrice;
	}
}
