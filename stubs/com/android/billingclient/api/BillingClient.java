// Stand-in for the Google Play Billing Library (1.x API) and the Play Store billing service behind
// it, which no registry reached here serves and which cannot run here.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * A billing client with a small store behind it: a catalog held as data below, and the purchases
 * that this client owns. Asynchronous answers are posted on the main looper, as the real service
 * answers later on the main thread.
 * <p>The store answers every purchase flow unpaid (USER_CANCELED with no purchases). Only a test's
 * own call to {@link #setPaidForTest(boolean)} makes it answer paid, and only a test's own call to
 * {@link #setSetupFailureForTest(Integer)} makes the connection fail.</p>
 */
public class BillingClient {

    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponse {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    /** The store's catalog, one product's JSON each. */
    private static final List<String> CATALOG = Arrays.asList(
            "{\"productId\":\"coins_100\",\"type\":\"inapp\",\"price\":\"$0.99\",\"price_amount_micros\":990000,"
                    + "\"price_currency_code\":\"USD\",\"title\":\"100 Coins\",\"description\":\"A bag of 100 coins\"}",
            "{\"productId\":\"remove_ads\",\"type\":\"inapp\",\"price\":\"$2.99\",\"price_amount_micros\":2990000,"
                    + "\"price_currency_code\":\"USD\",\"title\":\"Remove Ads\",\"description\":\"No more ads\"}",
            "{\"productId\":\"vip_monthly\",\"type\":\"subs\",\"price\":\"$4.99\",\"price_amount_micros\":4990000,"
                    + "\"price_currency_code\":\"USD\",\"title\":\"VIP Monthly\",\"description\":\"VIP for a month\","
                    + "\"subscriptionPeriod\":\"P1M\",\"freeTrialPeriod\":\"P7D\",\"introductoryPrice\":\"$0.99\","
                    + "\"introductoryPriceAmountMicros\":\"990000\",\"introductoryPricePeriod\":\"P1M\","
                    + "\"introductoryPriceCycles\":\"1\"}",
            "{\"productId\":\"vip_yearly\",\"type\":\"subs\",\"price\":\"$39.99\",\"price_amount_micros\":39990000,"
                    + "\"price_currency_code\":\"USD\",\"title\":\"VIP Yearly\",\"description\":\"VIP for a year\","
                    + "\"subscriptionPeriod\":\"P1Y\"}");

    private static boolean sPaid;
    private static Integer sSetupFailureCode;

    private final Context mContext;
    private final PurchasesUpdatedListener mListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<Purchase> mOwnedPurchases = new ArrayList<>();
    private boolean mReady;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        mContext = context;
        mListener = listener;
    }

    /** For tests only: true makes the store answer purchase flows paid; false restores unpaid. */
    public static void setPaidForTest(boolean paid) {
        sPaid = paid;
    }

    /** For tests only: a code makes startConnection fail with it; null lets it succeed again. */
    public static void setSetupFailureForTest(Integer responseCode) {
        sSetupFailureCode = responseCode;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return mReady;
    }

    /**
     * Only ever calls onBillingSetupFinished; nothing here calls onBillingServiceDisconnected,
     * whereas the real client does when its connection to the Play service drops.
     */
    public void startConnection(final BillingClientStateListener listener) {
        final int responseCode = sSetupFailureCode != null ? sSetupFailureCode : BillingResponse.OK;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mReady = responseCode == BillingResponse.OK;
                listener.onBillingSetupFinished(responseCode);
            }
        });
    }

    public void endConnection() {
        mReady = false;
    }

    /**
     * Ignores the feature argument: any feature is OK while connected, whereas the real library
     * checks the named feature and can answer FEATURE_NOT_SUPPORTED.
     */
    public int isFeatureSupported(@FeatureType String feature) {
        return mReady ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED;
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final int responseCode;
        final List<Purchase> purchases;
        if (findProduct(params.getSku(), params.getSkuType()) == null) {
            responseCode = BillingResponse.ITEM_UNAVAILABLE;
            purchases = null;
        } else if (SkuType.INAPP.equals(params.getSkuType()) && !ownedPurchases(params.getSku()).isEmpty()) {
            responseCode = BillingResponse.ITEM_ALREADY_OWNED;
            purchases = null;
        } else if (!sPaid) {
            responseCode = BillingResponse.USER_CANCELED;
            purchases = null;
        } else {
            responseCode = BillingResponse.OK;
            purchases = new ArrayList<>();
            purchases.add(newPurchase(params.getSku(), params.getSkuType()));
            if (params.getOldSkus() != null) {
                for (String oldSku : params.getOldSkus()) {
                    mOwnedPurchases.removeAll(ownedPurchases(oldSku));
                }
            }
            mOwnedPurchases.addAll(purchases);
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onPurchasesUpdated(responseCode, purchases);
            }
        });
        return responseCode;
    }

    /**
     * Lists only purchases made through this client object, whereas the real library returns the
     * user's purchases as cached by the Play Store.
     */
    public Purchase.PurchasesResult queryPurchases(@SkuType String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : mOwnedPurchases) {
            if (findProduct(purchase.getSku(), skuType) != null) {
                purchases.add(purchase);
            }
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, purchases);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final int responseCode;
        final List<SkuDetails> skuDetailsList;
        if (!SkuType.INAPP.equals(params.getSkuType()) && !SkuType.SUBS.equals(params.getSkuType())) {
            responseCode = BillingResponse.DEVELOPER_ERROR;
            skuDetailsList = null;
        } else {
            responseCode = BillingResponse.OK;
            skuDetailsList = new ArrayList<>();
            for (String sku : params.getSkusList()) {
                SkuDetails skuDetails = findProduct(sku, params.getSkuType());
                if (skuDetails != null) {
                    skuDetailsList.add(skuDetails);
                }
            }
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(responseCode, skuDetailsList);
            }
        });
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        int code = BillingResponse.ITEM_NOT_OWNED;
        for (Purchase purchase : queryPurchases(SkuType.INAPP).getPurchasesList()) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                mOwnedPurchases.remove(purchase);
                code = BillingResponse.OK;
            }
        }
        final int responseCode = code;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(responseCode, purchaseToken);
            }
        });
    }

    private static SkuDetails findProduct(String sku, String skuType) {
        try {
            for (String json : CATALOG) {
                SkuDetails skuDetails = new SkuDetails(json);
                if (skuDetails.getSku().equals(sku) && skuDetails.getType().equals(skuType)) {
                    return skuDetails;
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return null;
    }

    private List<Purchase> ownedPurchases(String sku) {
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : mOwnedPurchases) {
            if (purchase.getSku().equals(sku)) {
                purchases.add(purchase);
            }
        }
        return purchases;
    }

    /** A new purchase; its signature is empty, since the stand-in cannot sign with the store's key. */
    private Purchase newPurchase(String sku, String skuType) {
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA." + UUID.randomUUID())
                    .put("packageName", mContext.getPackageName())
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("autoRenewing", SkuType.SUBS.equals(skuType));
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class Builder {
        private final Context mContext;
        private PurchasesUpdatedListener mListener;

        private Builder(Context context) {
            mContext = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mContext, mListener);
        }
    }
}
