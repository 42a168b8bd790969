// Stand-in for the device's billing service: it offers details for the SKUs asked about, a purchase ends unpaid, and it owns what was paid (so nothing outside the tests).
package com.android.vending.billing;

import android.content.Intent;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class BillingStore {
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

	/** Decides whether a purchase gets paid. Outside the tests nobody pays. */
	public interface Wallet {
		boolean pays(String sku);
	}

	public static Wallet wallet = new Wallet() {
		public boolean pays(String sku) {
			return false;
		}
	};

	/** The paid purchases, each as {original JSON, signature}. */
	private static List<String[]> purchases = new ArrayList<>();

	/** One JSON object per SKU: productId, type, title ("Name (Monitor)") and a formatted price. */
	public static List<String> getSkuDetails(Collection<String> skus) {
		List<String> details = new ArrayList<>();
		for (String sku : skus) {
			String name = sku.substring(sku.lastIndexOf('.') + 1).replace('_', ' ');
			Map<String, Object> d = new HashMap<>();
			d.put("productId", sku);
			d.put("type", "inapp");
			d.put("title", name.substring(0, 1).toUpperCase() + name.substring(1) + " (Monitor)");
			d.put("price", "$0.99");
			details.add(new JSONObject(d).toString());
		}
		return details;
	}

	/** The purchases the user owns, each as {original JSON, signature}. */
	public static List<String[]> getPurchases() {
		return new ArrayList<>(purchases);
	}

	/** The answer of a purchase flow: response 1 (canceled) when unpaid, else 0 with the purchase JSON and a stand-in signature (that JSON in Base64), which the store keeps. */
	public static Intent buy(String sku, String developerPayload) {
		if (!wallet.pays(sku)) {
			return new Intent().putExtra(RESPONSE_CODE, 1);
		}
		Map<String, Object> p = new HashMap<>();
		p.put("orderId", "order." + System.currentTimeMillis());
		p.put("productId", sku);
		p.put("purchaseTime", System.currentTimeMillis());
		p.put("purchaseState", 0);
		p.put("developerPayload", developerPayload);
		p.put("purchaseToken", UUID.randomUUID().toString());
		String json = new JSONObject(p).toString();
		String signature = Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
		purchases.add(new String[] {json, signature});
		return new Intent().putExtra(RESPONSE_CODE, 0).putExtra(INAPP_PURCHASE_DATA, json)
				.putExtra(INAPP_DATA_SIGNATURE, signature);
	}
}
