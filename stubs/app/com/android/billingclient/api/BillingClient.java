// Stand-in for Google Play Billing Library 2.x (not served by the registries here): answers unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * A store that never takes payment: setup answers OK, SKU details come back for the asked SKUs, nothing
 * is owned, a purchase flow ends as cancelled without a purchase, and a consume finds nothing to consume.
 * Listeners are called on the main thread, posted as the real service answers asynchronously. Before the
 * setup has finished and after endConnection() calls answer SERVICE_DISCONNECTED.
 */
public final class BillingClient {
	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;
	private static final int STATE_CLOSED = 3;

	private final Handler mMainHandler;
	private final PurchasesUpdatedListener mPurchasesUpdatedListener;
	private volatile int mState = STATE_DISCONNECTED;

	private BillingClient(Context context, PurchasesUpdatedListener listener) {
		mMainHandler = new Handler(context.getMainLooper());
		mPurchasesUpdatedListener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder(context);
	}

	/**
	 * This stub never calls onBillingServiceDisconnected, whereas the real client calls it when
	 * its connection to the Play Store service drops.
	 */
	public void startConnection(final BillingClientStateListener listener) {
		synchronized (this) {
			if (mState == STATE_DISCONNECTED) {
				mState = STATE_CONNECTING;
			}
		}
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				boolean connected;
				synchronized (BillingClient.this) {
					if (mState == STATE_CONNECTING) {
						mState = STATE_CONNECTED;
					}
					connected = mState == STATE_CONNECTED;
				}
				listener.onBillingSetupFinished(result(connected
						? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED));
			}
		});
	}

	public synchronized void endConnection() {
		mState = STATE_CLOSED;
	}

	/**
	 * Every asked SKU comes back as given, with only its SKU and type, whereas Google Play returns
	 * only the products set up for the app, with their prices and titles.
	 */
	public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
		final BillingResult billingResult;
		final List<SkuDetails> skuDetailsList;
		if (mState == STATE_CONNECTED) {
			billingResult = result(BillingResponseCode.OK);
			skuDetailsList = new ArrayList<>();
			for (String sku : params.getSkusList()) {
				skuDetailsList.add(new SkuDetails(sku, params.getSkuType()));
			}
		} else {
			billingResult = result(BillingResponseCode.SERVICE_DISCONNECTED);
			skuDetailsList = null;
		}
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onSkuDetailsResponse(billingResult, skuDetailsList);
			}
		});
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		if (mState != STATE_CONNECTED) {
			return result(BillingResponseCode.SERVICE_DISCONNECTED);
		}
		if (params.getSkuDetails() == null) {
			return result(BillingResponseCode.DEVELOPER_ERROR);
		}
		// The flow starts, and the buyer never pays: it ends cancelled, without a purchase.
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				mPurchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
			}
		});
		return result(BillingResponseCode.OK);
	}

	/**
	 * Google Play answers this from the purchases the user owns, so a real query can return items
	 * that this stub never does.
	 */
	public Purchase.PurchasesResult queryPurchases(@SkuType String skuType) {
		if (mState != STATE_CONNECTED) {
			return new Purchase.PurchasesResult(null);
		}
		return new Purchase.PurchasesResult(new ArrayList<Purchase>());
	}

	/**
	 * The token is never checked here, whereas Google Play consumes a token the user owns and
	 * answers OK.
	 */
	public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
		final BillingResult billingResult = result(mState == STATE_CONNECTED
				? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.SERVICE_DISCONNECTED);
		final String purchaseToken = params.getPurchaseToken();
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onConsumeResponse(billingResult, purchaseToken);
			}
		});
	}

	private static BillingResult result(int responseCode) {
		return BillingResult.newBuilder().setResponseCode(responseCode).build();
	}

	public @interface SkuType {
		String INAPP = "inapp";
		String SUBS = "subs";
	}

	public @interface BillingResponseCode {
		int SERVICE_DISCONNECTED = -1;
		int OK = 0;
		int USER_CANCELED = 1;
		int DEVELOPER_ERROR = 5;
		int ITEM_NOT_OWNED = 8;
	}

	public static final class Builder {
		private final Context mContext;
		private PurchasesUpdatedListener mListener;
		private boolean mPendingPurchasesEnabled;

		private Builder(Context context) {
			mContext = context;
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			mListener = listener;
			return this;
		}

		public Builder enablePendingPurchases() {
			mPendingPurchasesEnabled = true;
			return this;
		}

		public BillingClient build() {
			if (mContext == null || mListener == null) {
				throw new IllegalArgumentException("Context and PurchasesUpdatedListener must be set");
			}
			if (!mPendingPurchasesEnabled) {
				throw new IllegalArgumentException("Pending purchases must be enabled");
			}
			return new BillingClient(mContext, mListener);
		}
	}
}
