// Stand-in for Google Play Billing Library 2.x (not served by the registries here): answers unpaid.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * A purchase. The stand-in store makes none; test code can make one from its JSON with the public
 * constructor: "productId" (the SKU), "purchaseToken" and "purchaseState" (a PurchaseState value).
 */
public final class Purchase {
	private final String mSku;
	private final String mPurchaseToken;
	private final int mPurchaseState;

	/** Reads the purchase from jsonPurchaseInfo; the signature is not checked here. */
	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		mSku = json.optString("productId", null);
		mPurchaseToken = json.optString("purchaseToken", null);
		mPurchaseState = json.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE);
	}

	public String getSku() {
		return mSku;
	}

	public String getPurchaseToken() {
		return mPurchaseToken;
	}

	public int getPurchaseState() {
		return mPurchaseState;
	}

	public @interface PurchaseState {
		int UNSPECIFIED_STATE = 0;
		int PURCHASED = 1;
		int PENDING = 2;
	}

	/** The purchases a query found; the list is null when the query failed (service not connected). */
	public static final class PurchasesResult {
		private final List<Purchase> mPurchasesList;

		PurchasesResult(List<Purchase> purchasesList) {
			mPurchasesList = purchasesList;
		}

		public List<Purchase> getPurchasesList() {
			return mPurchasesList;
		}
	}
}
