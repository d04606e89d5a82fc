// Stand-in for Google Play Billing Library 2.x (not served by the registries here): answers unpaid.
package com.android.billingclient.api;

public final class BillingFlowParams {
	private final SkuDetails mSkuDetails;

	private BillingFlowParams(SkuDetails skuDetails) {
		mSkuDetails = skuDetails;
	}

	SkuDetails getSkuDetails() {
		return mSkuDetails;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private SkuDetails mSkuDetails;

		private Builder() {
		}

		public Builder setSkuDetails(SkuDetails skuDetails) {
			mSkuDetails = skuDetails;
			return this;
		}

		public BillingFlowParams build() {
			return new BillingFlowParams(mSkuDetails);
		}
	}
}
