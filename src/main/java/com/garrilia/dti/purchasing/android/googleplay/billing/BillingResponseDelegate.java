package com.garrilia.dti.purchasing.android.googleplay.billing;

import android.support.annotation.Nullable;

import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.garrilia.dti.purchasing.android.googleplay.billing.verification.IVerificationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Class is responsible to transfer all events for initialized BillingClient to the
 * business logic layer.
 */
class BillingResponseDelegate implements PurchasesUpdatedListener, ConsumeResponseListener {

    /**
     * Both collaborators are fixed at construction. Each event below ends in exactly one listener
     * call.
     */
    private final IBillingFlowListener mIBillingFlowListener;
    private final IVerificationManager mVerificationManager;

    BillingResponseDelegate(IBillingFlowListener       iBillingFlowListener,
                            IVerificationManager verificationManager) {
        mIBillingFlowListener = iBillingFlowListener;
        mVerificationManager = verificationManager;
    }

    void onBillingClientSetupFinished() {
        mIBillingFlowListener.onBillingClientSetupFinished();
    }

    /**
     * Notify listener for completion of buy API call {@see BillingClient#launchBillingFlow(Activity, BillingFlowParams)}
     *
     * @param responseCode response will be {@link BillingResponse#OK} if everything is successful.
     *                     {@link BillingResponse#USER_CANCELED} if user canceled the flow.
     *                     Any other result is reported to the listener as a failed purchase
     * @param purchases    - list of purchases. It will contains list of {@link Purchase} instances in
     *                     case {@link BillingResponse#OK}
     */
    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {

        // check if user canceled the flow
        if (responseCode == BillingResponse.USER_CANCELED) {
            // Cancellation is checked first, so it is never reported as a failure.
            mIBillingFlowListener.onUserCanceledPurchase();
            return;
        }

        // A null list with OK is still a failed purchase, so onPurchasesUpdated always receives a
        // non-null list.
        if (responseCode != BillingResponse.OK || purchases == null) {
            mIBillingFlowListener.onPurchaseFailed();
            return;
        }

        // Purchases the verification manager rejects are dropped without a report. An empty list
        // is still delivered when none pass.
        List<Purchase> verifiedPurchases = verify(purchases);
        mIBillingFlowListener.onPurchasesUpdated(verifiedPurchases);
    }

    /**
     * Keep only the received {@link Purchase} instances that the verification manager accepts.
     *
     * @param purchases - list of purchases. It will contains list of {@link Purchase} instances in
     *                  case {@link BillingResponse#OK}
     * @return list of verified {@link Purchase} instances
     */
    private List<Purchase> verify(List<Purchase> purchases) {

        // A new list is built, so the list passed in is left unchanged.
        List<Purchase> verifiedPurchases = new ArrayList<>();

        // check each purchase with the verification manager
        for (Purchase purchase : purchases) {
            if (mVerificationManager.verify(purchase)) {
                verifiedPurchases.add(purchase);
            }
        }
        return verifiedPurchases;
    }

    /**
     * Listener to the result of a consume API request.
     *
     * @param responseCode {@link BillingResponse#OK} if everything is successful; {@link BillingResponse#USER_CANCELED} if user canceled the flow;
     *                     any other code is reported to the listener as a failed consume
     * @param purchaseToken id of the purchase that was removed, associate with consume
     */
    @Override
    public void onConsumeResponse(int responseCode, String purchaseToken) {

        // check if user canceled the flow
        if (responseCode == BillingResponse.USER_CANCELED) {
            mIBillingFlowListener.onUserCanceledConsume();
            return;
        }

        // A null token counts as a failure even with OK, so onConsumeFinished always gets a token.
        if (responseCode != BillingResponse.OK || purchaseToken == null) {
            mIBillingFlowListener.onConsumeFailed();
            return;
        }

        mIBillingFlowListener.onConsumeFinished(purchaseToken);
    }

    /**
     * BillingManager calls this when setup or a reconnect returns anything but OK.
     */
    public void onFailedToExecuteRequest(int responseCode) {
        mIBillingFlowListener.onServiceUnavailable(responseCode);
    }
}
