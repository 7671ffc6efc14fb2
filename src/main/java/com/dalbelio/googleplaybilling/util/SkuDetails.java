/*
 * Parses one product's JSON entry from the store's DETAILS_LIST.
 */
package com.dalbelio.googleplaybilling.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store lists them.
 */
public class SkuDetails {
	String mSku;
	String mPrice;
	String mPriceCurrencyCode;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		// Invalid JSON throws; each missing field reads as an empty string.
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
		mPriceCurrencyCode = o.optString("price_currency_code");
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getPriceCurrencyCode() {
		return mPriceCurrencyCode;
	}
}
