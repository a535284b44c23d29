/*
 * Relays billing-flow callbacks to the Unity-side wrapper. Each callback is posted as a Runnable
 * through UnityBridge.runOnUnityThread, so the wrapper runs on the thread whose Handler
 * UnityBridge captured, not on the thread that raised the event. Purchase lists are first turned
 * into a JSON array string by PurchaseListSerializer, so the wrapper only ever receives strings
 * and ints. UnityBridge must be initialized before the first callback arrives; otherwise
 * runOnUnityThread throws on the calling thread.
 */
package com.garrilia.dti.purchasing.android.googleplay.billing.unity;

import com.android.billingclient.api.Purchase;
import com.garrilia.dti.purchasing.android.googleplay.billing.IBillingFlowListener;
import com.garrilia.dti.purchasing.android.googleplay.billing.unity.monointerface.IBillingFlowListenerUnityWrapper;
import com.garrilia.dti.purchasing.android.googleplay.billing.unity.monointerface.UnityBridge;

import java.util.List;

public class BillingFlowListenerUnityAdapter implements IBillingFlowListener {
    /**
     * Target of every relayed callback; it is invoked only from inside the posted Runnables, never
     * directly.
     */
    private final IBillingFlowListenerUnityWrapper mIBillingFlowListenerUnityWrapper;
    private final PurchaseListSerializer mPurchaseListSerializer = new PurchaseListSerializer();

    public BillingFlowListenerUnityAdapter(IBillingFlowListenerUnityWrapper billingListenerUnityWrapper) {
        mIBillingFlowListenerUnityWrapper = billingListenerUnityWrapper;
    }

    @Override
    public void onServiceUnavailable(final int billingResponseCode) {
        UnityBridge.runOnUnityThread(new Runnable() {
            @Override
            public void run() {
                mIBillingFlowListenerUnityWrapper.onServiceUnavailable(billingResponseCode);
            }
        });
    }

    @Override
    public void onUserCanceledPurchase() {
        UnityBridge.runOnUnityThread(new Runnable() {
            @Override
            public void run() {
                mIBillingFlowListenerUnityWrapper.onUserCanceledPurchase();
            }
        });
    }

    @Override
    public void onPurchaseFailed() {
        UnityBridge.runOnUnityThread(new Runnable() {
            @Override
            public void run() {
                mIBillingFlowListenerUnityWrapper.onPurchaseFailed();
            }
        });
    }

    @Override
    public void onConsumeFailed() {
        UnityBridge.runOnUnityThread(new Runnable() {
            @Override
            public void run() {
                mIBillingFlowListenerUnityWrapper.onConsumeFailed();
            }
        });
    }

    @Override
    public void onBillingClientSetupFinished() {
        UnityBridge.runOnUnityThread(new Runnable() {
            @Override
            public void run() {
                mIBillingFlowListenerUnityWrapper.onBillingClientSetupFinished();
            }
        });
    }

    @Override
    public void onUserCanceledConsume() {
        UnityBridge.runOnUnityThread(new Runnable() {
            @Override
            public void run() {
                mIBillingFlowListenerUnityWrapper.onUserCanceledConsume();
            }
        });
    }

    @Override
    public void onConsumeFinished(final String token) {
        UnityBridge.runOnUnityThread(new Runnable() {
            @Override
            public void run() {
                mIBillingFlowListenerUnityWrapper.onConsumeFinished(token);
            }
        });
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        // Serialization runs on the calling thread before posting, so the Runnable captures a
        // finished String rather than the live list; a null list becomes "[]".
        final String purchaseListJsonString = mPurchaseListSerializer.serialize(purchases);
            UnityBridge.runOnUnityThread(new Runnable() {
                @Override
                public void run() {
                    mIBillingFlowListenerUnityWrapper.onPurchasesUpdated(purchaseListJsonString);
                }
            });
    }
}
