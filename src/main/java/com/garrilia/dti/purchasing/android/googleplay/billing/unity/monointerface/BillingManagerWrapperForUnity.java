/*
 * Wraps BillingManager behind methods that use only strings and primitives. The constructor
 * connects BillingManager to a BillingFlowListenerUnityAdapter, so flow events reach the Unity
 * listener as posted callbacks. Most methods delegate directly. querySkuDetailsAsync decodes a
 * JSON SKU list, queries, and posts either the serialized details or a failure signal through
 * UnityBridge. destroy hands teardown to BillingManager.
 */
package com.garrilia.dti.purchasing.android.googleplay.billing.unity.monointerface;

import android.app.Activity;

import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.garrilia.dti.purchasing.android.googleplay.billing.BillingManager;
import com.garrilia.dti.purchasing.android.googleplay.billing.unity.BillingFlowListenerUnityAdapter;
import com.garrilia.dti.purchasing.android.googleplay.billing.unity.SkuDetailsListSerializer;
import com.garrilia.dti.purchasing.android.googleplay.billing.unity.SkuListDeserializer;
import com.garrilia.dti.purchasing.android.googleplay.billing.verification.IVerificationManager;

import java.util.List;

public class BillingManagerWrapperForUnity {

    /**
     * Exposes the underlying manager, so calls made through it bypass this wrapper's JSON
     * conversion.
     */
    public BillingManager getmBillingManager() {
        return mBillingManager;
    }

    private final BillingManager mBillingManager;
    private final SkuDetailsListSerializer mSkuDetailsListSerializer;

    public BillingManagerWrapperForUnity(Activity unityActivity, IVerificationManager verificationManager, IBillingFlowListenerUnityWrapper billingListenerUnityWrapper ) {

        // The adapter wraps the caller's listener, so every flow callback is posted through
        // UnityBridge rather than sent straight to the listener.
        mBillingManager = new BillingManager(unityActivity, new BillingFlowListenerUnityAdapter(billingListenerUnityWrapper), verificationManager);
        mSkuDetailsListSerializer = new SkuDetailsListSerializer();
    }

    public void initiatePurchaseFlow(String skuId, String billingClientProductType) {
        mBillingManager.initiatePurchaseFlow(skuId, billingClientProductType);
    }

    public boolean areSubscriptionsSupported() {
        return mBillingManager.areSubscriptionsSupported();
    }

    public void queryPurchases() {
        mBillingManager.queryPurchases();
    }

    public void consumeAsync(String purchaseToken) {
        mBillingManager.consumeAsync(purchaseToken);
    }

   public void querySkuDetailsAsync(String billingClientProductType, String skuListJson, final ISkuDetailsResponseListenerUnityWrapper listenerWrapper) {
        // Malformed or empty JSON becomes an empty list, and that empty list is still passed to
        // the query.
        final List<String> skuList = new SkuListDeserializer().deserialize(skuListJson);

        SkuDetailsResponseListener skuDetailsResponseListener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                // Both conditions are needed for success; an OK response with a null list is
                // reported as a failure.
                if (responseCode == BillingResponse.OK && skuDetailsList != null) {
                    // Serialized before posting, so the posted Runnable carries only a String.
                    final String skuDetailsListJsonString = mSkuDetailsListSerializer.serialize(skuDetailsList);
                    UnityBridge.runOnUnityThread(new Runnable() {
                        @Override
                        public void run() {
                            listenerWrapper.onSkuDetailsSuccessfullyLoaded(skuDetailsListJsonString);
                        }
                    });

                } else {

                    UnityBridge.runOnUnityThread(new Runnable() {
                        @Override
                        public void run() {
                            // The failure callback receives no response code, so the listener
                            // cannot tell one failure cause from another.
                            listenerWrapper.onSkuDetailsRequestFailed();
                        }
                    });
                }
            }
        };

        // The result arrives later through skuDetailsResponseListener; this method returns before
        // any response.
        mBillingManager.querySkuDetailsAsync(billingClientProductType, skuList, skuDetailsResponseListener);
    }

    /**
     * Delegates teardown to BillingManager; further calls on this wrapper then go to a destroyed
     * manager.
     */
    public void destroy() {
        mBillingManager.destroy();
    }
}
