// Stand-in for Google Play Billing Library 2.x (not served by the registries here): answers unpaid.
package com.android.billingclient.api;

/** The details of one SKU as the stand-in store knows it: the SKU and type it was asked for. */
public final class SkuDetails {
	private final String mSku;
	private final String mType;

	SkuDetails(String sku, String type) {
		mSku = sku;
		mType = type;
	}

	public String getSku() {
		return mSku;
	}
}
