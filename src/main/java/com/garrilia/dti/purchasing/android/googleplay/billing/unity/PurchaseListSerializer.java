/*
 * Turns a list of Play billing Purchase objects into a JSON array string, one object per purchase,
 * in list order and with fixed keys. A null list yields "[]".
 */
package com.garrilia.dti.purchasing.android.googleplay.billing.unity;

import com.android.billingclient.api.Purchase;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseListSerializer {
    public String serialize(List<Purchase> purchases) {
        JSONArray jsonArray = new JSONArray();

        // if null - return empty json-array
        if(purchases == null) return jsonArray.toString();

        for (Purchase purchase : purchases) {
            jsonArray.put(makeJsonObject(purchase));
        }

        return jsonArray.toString();
    }

    private JSONObject makeJsonObject(Purchase purchase) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("orderId",purchase.getOrderId());
            jsonObject.put("packageName",purchase.getPackageName());
            // The SKU is written under the key "productId", so readers of this JSON must use that
            // name.
            jsonObject.put("productId",purchase.getSku());
            jsonObject.put("purchaseTime",purchase.getPurchaseTime());
            jsonObject.put("token",purchase.getPurchaseToken());
            jsonObject.put("autoRenewing",purchase.isAutoRenewing());
            jsonObject.put("signature",purchase.getSignature());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
}
