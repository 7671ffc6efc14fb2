/*
 * Parses a purchase's JSON once, keeping the raw string and the signature beside the fields read
 * from it.
 */
package com.dalbelio.googleplaybilling.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its JSON and the store's signature over that JSON.
 */
public class Purchase {
	String mSku;
	String mDeveloperPayload;
	String mToken;
	String mOriginalJson;
	String mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		// Malformed JSON throws JSONException. A missing field reads as an empty string through
		// optString, so consuming a purchase without a token fails with -1007.
		JSONObject o = new JSONObject(mOriginalJson);
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
		mSignature = signature;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
