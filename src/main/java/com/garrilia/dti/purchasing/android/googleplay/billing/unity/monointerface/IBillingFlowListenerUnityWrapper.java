/*
 * Receives billing-flow events as strings and ints; onPurchasesUpdated gets the JSON array string
 * produced by PurchaseListSerializer.
 */
package com.garrilia.dti.purchasing.android.googleplay.billing.unity.monointerface;

public interface IBillingFlowListenerUnityWrapper {
    void onPurchasesUpdated(String purchaseJsonList);
    void onBillingClientSetupFinished();
    void onConsumeFinished(String token);
    void onUserCanceledConsume();
    void onConsumeFailed();
    void onPurchaseFailed();
    void onUserCanceledPurchase();
    void onServiceUnavailable(int billingResponseCode);
}
