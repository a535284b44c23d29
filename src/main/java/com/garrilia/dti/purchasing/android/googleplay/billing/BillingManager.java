package com.garrilia.dti.purchasing.android.googleplay.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Purchase.PurchasesResult;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.garrilia.dti.purchasing.android.googleplay.billing.verification.IVerificationManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Wraps one BillingClient bound to one Activity. It is its own purchases listener, so results of
 * launchBillingFlow arrive in onPurchasesUpdated and, after logging, go on to the delegate.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";

    private final Activity mActivity;
    private final BillingResponseDelegate mBillingResponseDelegate;
    private final BillingResponseInfoProvider mBillingResponseInfoProvider;

    private BillingClient mBillingClient;
    private Set<String>   mTokensToBeConsumed;

    /**
     * Create and initialize BillingManager which talks to BillingLibrary.
     *
     * @param activity - needed to create new Billing Client or use existed and create Flow params
     */
    public BillingManager(Activity activity, IBillingFlowListener billingFlowListener, IVerificationManager verificationManager) {

        Log.d(TAG, "Creating Billing client.");
        mActivity = activity;

        // init delegate used to pass calls across different SO patterns API
        mBillingResponseDelegate = new BillingResponseDelegate(billingFlowListener, verificationManager);

        // create and start new BillingClient service
        mBillingClient         = BillingClient.newBuilder(mActivity).setListener(this).build();
        mBillingResponseInfoProvider = new BillingResponseInfoProvider();

        Log.d(TAG, "Starting setup.");

        // Setup is asynchronous. The delegate hears onBillingClientSetupFinished, and the first
        // purchase query runs, only after the connection reports OK. On any other code the
        // delegate gets onFailedToExecuteRequest instead.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                // notify BillingClient ready listeners
                mBillingResponseDelegate.onBillingClientSetupFinished();
                // notify we are ready to get products detail;
                Log.d(TAG, "Setup successful. Querying inventory.");
                queryPurchases();
            }
        });
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // These checks only log. Every code, including USER_CANCELED and a null list, is still
        // passed on below so the delegate decides how to report it.
        if (responseCode == BillingResponse.USER_CANCELED) {
            Log.i(TAG, "user cancelled the purchase flow");
        }
        if (responseCode != BillingResponse.OK) {
            Log.w(TAG, " got unknown result: " + mBillingResponseInfoProvider.description(responseCode));
        }
        if (purchases == null) {
            Log.i(TAG, "server returned empty(null) purchases list - skipping");
            Log.i(TAG, "server returned: " + mBillingResponseInfoProvider.description(responseCode));
        }
        mBillingResponseDelegate.onPurchasesUpdated(responseCode, purchases);
    }

    /**
     * Start a purchase flow
     */
    public void initiatePurchaseFlow(final String skuId, final String billingType) {

        // A null old SKU list means a plain purchase rather than a replacement of earlier SKUs.
        initiatePurchaseFlow(skuId, null, billingType);
    }

    /**
     * Routed through executeServiceRequest, so if the client is not ready the flow is launched
     * only after a successful reconnect.
     */
    public void initiatePurchaseFlow(final String skuId, final ArrayList<String> oldSkus, final @BillingClient.SkuType String billingType) {

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Launching in-app purchase flow. Replace old SKU? " + (oldSkus != null));

                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSku(skuId).setType(billingType).setOldSkus(oldSkus).build();

                mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
            }
        });
    }

    public void destroy() {

        Log.d(TAG, "Destroying the manager.");

        // The client is ended and nulled only when it is connected. onQueryPurchasesFinished
        // checks the field for null to notice this.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    public void querySkuDetailsAsync(final @BillingClient.SkuType String itemType,
                                     final List<String> skuList,
                                     final SkuDetailsResponseListener listener) {

        // Creating a runnable from the request to use it inside our connection retry policy below
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();

                skuDetailsParamsBuilder.setSkusList(skuList).setType(itemType);

                // The caller's listener is invoked from the library callback, after the response
                // code is logged.
                mBillingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                        // Process the result.
                        Log.i(TAG, "server response on sku details: " + mBillingResponseInfoProvider.description(responseCode));
                        listener.onSkuDetailsResponse(responseCode, skuDetailsList);
                    }
                });
            }
        });
    }

    /**
     * Consume a purchase token asynchronously, skipping tokens that are already scheduled
     */
    public void consumeAsync(final String purchaseToken) {

        // The set is created on first use. A token already in it is skipped, so the same purchase
        // is not submitted for consumption twice while a request is pending.
        if (mTokensToBeConsumed == null) {
            mTokensToBeConsumed = new HashSet<>();
        } else if (mTokensToBeConsumed.contains(purchaseToken)) {
            Log.i(TAG, "Token was already scheduled to be consumed - skipping...");
            return;
        }
        mTokensToBeConsumed.add(purchaseToken);

        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int responseCode, String outToken) {
                // The token is removed for every response code, so a failed consume can be tried
                // again with the same token.
                mTokensToBeConsumed.remove(outToken);
                Log.i(TAG, mBillingResponseInfoProvider.description(responseCode));
                mBillingResponseDelegate.onConsumeResponse(responseCode, outToken);
            }
        };

        // Creating a runnable from the request to use it inside our connection retry policy below
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Consume the purchase async
                mBillingClient.consumeAsync(purchaseToken, onConsumeListener);
            }
        });
    }

    /**
     * Handle a result from querying of purchases and report an updated list to the listener
     */
    private void onQueryPurchasesFinished(PurchasesResult result) {
        // Have we been disposed of in the meantime? If so, or bad result code, then log a warning
        if (mBillingClient == null || result.getResponseCode() != BillingResponse.OK) {
            // Failure is only logged here. The result is still forwarded, where a non-OK code
            // becomes a failed-purchase report.
            Log.w(TAG, "Query inventory was unsuccessful: " + mBillingResponseInfoProvider.description(result.getResponseCode()));
        } else {
            Log.d(TAG, "Query inventory was successful.");
        }
        // Pass the result on to the purchases update handling
        onPurchasesUpdated(result.getResponseCode(), result.getPurchasesList());
    }

    /**
     * Checks if subscriptions are supported for current client
     * <p>Note: This method does not automatically retry for RESULT_SERVICE_DISCONNECTED.
     * </p>
     */
    public boolean areSubscriptionsSupported() {
        // Unlike executeServiceRequest, this does not reconnect. A non-OK code, such as from a
        // disconnected client, makes subscriptions count as unsupported.
        int respCode = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (respCode != BillingResponse.OK) {
            Log.w(TAG, "are subscriptions supported: " + mBillingResponseInfoProvider.description(respCode));
        }
        return respCode == BillingResponse.OK;
    }

    /**
     * Query purchases across various use cases and deliver the result in a formalized way through
     * a listener
     */
    public void queryPurchases() {

        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                // Runs synchronously inside the request runnable. Elapsed time is logged for the
                // in-app query and again for the combined query.
                long                    queryStart = System.currentTimeMillis();
                PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                Log.i(TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - queryStart) + "ms");
                // If there are subscriptions supported, we add subscription rows as well
                if (areSubscriptionsSupported()) {
                    PurchasesResult subscriptionResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    Log.i(TAG, "Querying purchases and subscriptions elapsed time: " + (System.currentTimeMillis() - queryStart) + "ms");
                    Log.i(TAG, "Querying subscriptions result code: " + subscriptionResult.getResponseCode() + " res: " + subscriptionResult.getPurchasesList().size());

                    // Subscription purchases are appended into the in-app result's list, so the
                    // combined result carries the in-app response code. A failed subscription
                    // query leaves only the in-app purchases.
                    if (subscriptionResult.getResponseCode() == BillingResponse.OK) {
                        purchasesResult.getPurchasesList().addAll(subscriptionResult.getPurchasesList());
                    } else {
                        Log.e(TAG, "Got an error response trying to query subscription purchases: " + mBillingResponseInfoProvider.description(subscriptionResult.getResponseCode()));
                    }
                } else if (purchasesResult.getResponseCode() == BillingResponse.OK) {
                    Log.i(TAG, "Skipped subscription purchases query since they are not supported");
                } else {
                    Log.w(TAG, "queryPurchases() got an error response code: " + purchasesResult.getResponseCode());
                }
                // Reached whatever the codes are, so the listener is notified even when the
                // queries fail.
                onQueryPurchasesFinished(purchasesResult);
            }
        };

        executeServiceRequest(queryToExecute);
    }

    /**
     * Starts the connection with the Play Store Services
     * If something fails, returns to the executeOnSuccess Runnable
     *
     * @param executeOnSuccess - runnable to be executed after successfull setup
     */
    private void startServiceConnection(final Runnable executeOnSuccess) {

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {

                Log.d(TAG, "Setup finished. Response code: " + mBillingResponseInfoProvider.description(responseCode));

                // The queued request runs only on OK. On any other code it is dropped and only the
                // code is reported.
                if (responseCode == BillingResponse.OK) {
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                } else {
                    // Report the failed setup to the delegate
                    mBillingResponseDelegate.onFailedToExecuteRequest(responseCode);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Nothing reconnects here. The next request through executeServiceRequest
                // reconnects when the client is not ready.
                Log.i(TAG, "Billing service disconected");
            }
        });
    }

    /**
     * Start connection to Google Play Store services if Billing Client is not ready
     * and run received runnable.
     *
     * @param runnable - request to be executed
     */
    private void executeServiceRequest(Runnable runnable) {
        // When ready, the request runs at once on the calling thread. Otherwise it waits for the
        // setup callback and runs there.
        if (mBillingClient.isReady()) {
            runnable.run();
        } else {
            // If billing service was disconnected, try to reconnect
            startServiceConnection(runnable);
        }
    }
}
