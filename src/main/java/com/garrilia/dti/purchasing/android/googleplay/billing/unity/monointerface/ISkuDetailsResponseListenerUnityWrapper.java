/*
 * Receives either the SkuDetails JSON array string or a bare failure signal.
 */
package com.garrilia.dti.purchasing.android.googleplay.billing.unity.monointerface;

public interface ISkuDetailsResponseListenerUnityWrapper {
    void onSkuDetailsSuccessfullyLoaded(String skuDetailsListJsonString);
    void onSkuDetailsRequestFailed();
}
