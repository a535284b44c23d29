package com.garrilia.dti.purchasing.android.googleplay.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Receives the outcome of billing requests. BillingResponseDelegate calls one of these per
 * response and keeps user cancellation apart from failure.
 */
public interface IBillingFlowListener {

    /**
     * callback on billing client initialized
     */
    void onBillingClientSetupFinished();

    /**
     * purchase flow failed or returned no purchases
     */
    void onPurchaseFailed();

    /**
     * called when there is purchase updates are provides.
     */
    void onPurchasesUpdated(List<Purchase> purchases);

    /**
     * billing client setup failed with the given response code
     */
    void onServiceUnavailable(@BillingClient.BillingResponse int billingServiceResponseCode);

    /**
     * user canceled the billing flow
     */
    void onUserCanceledPurchase();

    /**
     * billing confirmed consume
     */
    void onConsumeFinished(String token);

    /**
     * user canceled consume flow
     */
    void onUserCanceledConsume();

    /**
     * consume failed or returned no token
     */
    void onConsumeFailed();
}
