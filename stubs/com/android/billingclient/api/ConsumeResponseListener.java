// Stand-in for the Google Play Billing Library (1.x API), which no registry reached here serves.
package com.android.billingclient.api;

/**
 * Hears the outcome of BillingClient.consumeAsync, with the token that was asked for.
 */
public interface ConsumeResponseListener {
    void onConsumeResponse(@BillingClient.BillingResponse int responseCode, String purchaseToken);
}
