// Stand-in for Google Play Billing Library 2.x (not served by the registries here): answers unpaid.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class SkuDetailsParams {
	private final List<String> mSkusList;
	private final String mSkuType;

	private SkuDetailsParams(List<String> skusList, String skuType) {
		mSkusList = skusList;
		mSkuType = skuType;
	}

	List<String> getSkusList() {
		return mSkusList;
	}

	String getSkuType() {
		return mSkuType;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private List<String> mSkusList;
		private String mSkuType;

		private Builder() {
		}

		public Builder setSkusList(List<String> skusList) {
			mSkusList = new ArrayList<>(skusList);
			return this;
		}

		public Builder setType(@BillingClient.SkuType String type) {
			mSkuType = type;
			return this;
		}

		public SkuDetailsParams build() {
			if (mSkusList == null || mSkuType == null) {
				throw new IllegalArgumentException("SKU list and SKU type must be set");
			}
			return new SkuDetailsParams(mSkusList, mSkuType);
		}
	}
}
