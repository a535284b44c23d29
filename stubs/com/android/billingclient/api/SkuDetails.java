// Stand-in for the Google Play Billing Library (1.x API), which no registry reached here serves.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product of the store's catalog, read from its JSON. A field the product lacks, such as the
 * period of an in-app item, reads as null.
 */
public class SkuDetails {
    private final JSONObject mParsedJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mParsedJson = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return optional("productId");
    }

    public String getType() {
        return optional("type");
    }

    public String getPrice() {
        return optional("price");
    }

    public long getPriceAmountMicros() {
        return mParsedJson.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return optional("price_currency_code");
    }

    public String getTitle() {
        return optional("title");
    }

    public String getDescription() {
        return optional("description");
    }

    public String getSubscriptionPeriod() {
        return optional("subscriptionPeriod");
    }

    public String getFreeTrialPeriod() {
        return optional("freeTrialPeriod");
    }

    public String getIntroductoryPrice() {
        return optional("introductoryPrice");
    }

    public String getIntroductoryPriceAmountMicros() {
        return optional("introductoryPriceAmountMicros");
    }

    public String getIntroductoryPricePeriod() {
        return optional("introductoryPricePeriod");
    }

    public String getIntroductoryPriceCycles() {
        return optional("introductoryPriceCycles");
    }

    /**
     * A missing key gives null in this stub; the library's getters use optString, which gives an
     * empty string.
     */
    private String optional(String key) {
        return mParsedJson.has(key) ? mParsedJson.optString(key) : null;
    }
}
