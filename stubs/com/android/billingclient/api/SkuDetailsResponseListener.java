// Stand-in for the Google Play Billing Library (1.x API), which no registry reached here serves.
package com.android.billingclient.api;

import java.util.List;

/**
 * Hears the outcome of BillingClient.querySkuDetailsAsync; the list is null unless the code is OK.
 */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(@BillingClient.BillingResponse int responseCode, List<SkuDetails> skuDetailsList);
}
