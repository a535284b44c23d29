// Stand-in for the Google Play Billing Library (1.x API), which no registry reached here serves.
package com.android.billingclient.api;

/**
 * Hears the outcome of BillingClient.startConnection and a later loss of the connection.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(@BillingClient.BillingResponse int responseCode);

    void onBillingServiceDisconnected();
}
