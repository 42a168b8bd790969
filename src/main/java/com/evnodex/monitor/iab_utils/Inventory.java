package com.evnodex.monitor.iab_utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Result of an inventory query: the details of the products the store knows and the purchases
 * the user owns, each keyed by SKU.
 */
public class Inventory {
	Map<String, SkuDetails> mSkuMap = new HashMap<>();
	Map<String, Purchase> mPurchaseMap = new HashMap<>();

	/**
	 * Only SKUs with details are listed, so getSkuDetails never returns null for them.
	 */
	public List<String> getAllSkus() {
		return new ArrayList<>(mSkuMap.keySet());
	}

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	/**
	 * Returns null when the user does not own the SKU.
	 */
	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}
}
