/*
 * Turns a list of SkuDetails into a JSON array string with one object per entry, in list order. A
 * null list yields "[]". Keys mix snake_case and camelCase, and consumers must match them exactly.
 */
package com.garrilia.dti.purchasing.android.googleplay.billing.unity;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetailsListSerializer {
    public String serialize(List<SkuDetails> skuDetailsList) {
        JSONArray jsonArray = new JSONArray();

        // if null - return empty json-array
        if(skuDetailsList == null) return jsonArray.toString();

        for (SkuDetails skuDetails : skuDetailsList) {
            jsonArray.put(makeJsonObject(skuDetails));
        }

        return jsonArray.toString();
    }

    private JSONObject makeJsonObject(SkuDetails skuDetails) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("productId",skuDetails.getSku());
            jsonObject.put("type",skuDetails.getType());
            jsonObject.put("price",skuDetails.getPrice());
            // Micros are millionths of the currency unit, so a price of 0.99 is written as the
            // long 990000 alongside the formatted "price" string.
            jsonObject.put("price_amount_micros",skuDetails.getPriceAmountMicros());
            jsonObject.put("price_currency_code",skuDetails.getPriceCurrencyCode());
            jsonObject.put("title",skuDetails.getTitle());
            jsonObject.put("description",skuDetails.getDescription());
            jsonObject.put("subscriptionPeriod",skuDetails.getSubscriptionPeriod());
            jsonObject.put("freeTrialPeriod",skuDetails.getFreeTrialPeriod());
            jsonObject.put("introductoryPrice",skuDetails.getIntroductoryPrice());
            // Written as micros like the main price, while the matching "introductoryPrice" key
            // holds the formatted string.
            jsonObject.put("introductoryPriceAmountMicros",skuDetails.getIntroductoryPriceAmountMicros());
            jsonObject.put("introductoryPricePeriod",skuDetails.getIntroductoryPricePeriod());
            jsonObject.put("introductoryPriceCycles",skuDetails.getIntroductoryPriceCycles());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
}
