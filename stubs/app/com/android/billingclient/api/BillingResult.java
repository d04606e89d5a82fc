// Stand-in for Google Play Billing Library 2.x (not served by the registries here): answers unpaid.
package com.android.billingclient.api;

public final class BillingResult {
	private final int mResponseCode;

	private BillingResult(int responseCode) {
		mResponseCode = responseCode;
	}

	public int getResponseCode() {
		return mResponseCode;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private int mResponseCode;

		private Builder() {
		}

		public Builder setResponseCode(int responseCode) {
			mResponseCode = responseCode;
			return this;
		}

		public BillingResult build() {
			return new BillingResult(mResponseCode);
		}
	}
}
