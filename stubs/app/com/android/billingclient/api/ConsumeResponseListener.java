// Stand-in for Google Play Billing Library 2.x (not served by the registries here): answers unpaid.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
	void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
