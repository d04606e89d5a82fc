// Stand-in for Google Play Billing Library 2.x (not served by the registries here): answers unpaid.
package com.android.billingclient.api;

public final class ConsumeParams {
	private final String mPurchaseToken;

	private ConsumeParams(String purchaseToken) {
		mPurchaseToken = purchaseToken;
	}

	String getPurchaseToken() {
		return mPurchaseToken;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private String mPurchaseToken;

		private Builder() {
		}

		public Builder setPurchaseToken(String purchaseToken) {
			mPurchaseToken = purchaseToken;
			return this;
		}

		/** A consume needs the token of the purchase: without one this throws IllegalArgumentException. */
		public ConsumeParams build() {
			if (mPurchaseToken == null) {
				throw new IllegalArgumentException("Purchase token must be set");
			}
			return new ConsumeParams(mPurchaseToken);
		}
	}
}
