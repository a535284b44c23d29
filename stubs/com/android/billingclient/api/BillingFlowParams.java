// Stand-in for the Google Play Billing Library (1.x API), which no registry reached here serves.
package com.android.billingclient.api;

import java.util.ArrayList;

/**
 * What BillingClient.launchBillingFlow is to sell: a SKU of a type and, for a subscription
 * upgrade or downgrade, the SKUs it replaces.
 */
public class BillingFlowParams {
    private String mSku;
    private String mSkuType;
    private ArrayList<String> mOldSkus;

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Package-private here; the real library makes these getters public.
     */
    String getSku() {
        return mSku;
    }

    String getSkuType() {
        return mSkuType;
    }

    ArrayList<String> getOldSkus() {
        return mOldSkus;
    }

    public static class Builder {
        private final BillingFlowParams mParams = new BillingFlowParams();

        public Builder setSku(String sku) {
            mParams.mSku = sku;
            return this;
        }

        public Builder setType(@BillingClient.SkuType String type) {
            mParams.mSkuType = type;
            return this;
        }

        public Builder setOldSkus(ArrayList<String> oldSkus) {
            mParams.mOldSkus = oldSkus;
            return this;
        }

        public BillingFlowParams build() {
            return mParams;
        }
    }
}
