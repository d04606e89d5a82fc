// Stand-in for Google Play Billing Library 2.x (not served by the registries here): answers unpaid.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
	void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
