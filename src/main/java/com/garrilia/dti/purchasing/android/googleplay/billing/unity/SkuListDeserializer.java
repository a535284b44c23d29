/*
 * Parses a JSON array string of SKU ids into a list of strings. Null, empty, unparsable or
 * zero-length input each log a warning and return a new empty list, so callers never get null.
 */
package com.garrilia.dti.purchasing.android.googleplay.billing.unity;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SkuListDeserializer {
    private final static String TAG = "SkuListDeserializer";

    public List<String> deserialize(String skuListJson) {
        JSONArray jsonArray;

        if(skuListJson == null || skuListJson.isEmpty()) {
            Log.w(TAG, "received an null or emtpy list of skus");
            return new ArrayList<>();
        }

        try {
            // The top level must be an array; a string such as "{}" throws here and yields an
            // empty list.
            jsonArray = new JSONArray(skuListJson);
        }

        catch (JSONException e) {
            Log.w(TAG, "received an list of skus not in expected format");
            Log.e(TAG, e.toString());
            return new ArrayList<>();
        }

        if(jsonArray.length() == 0) {
            Log.w(TAG, "received an emtpy list of skus");
            return new ArrayList<>();
        }

        List<String> skuList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            // For ["a", 5, "b"], optString turns the non-string entry into "" and returns ["a",
            // "", "b"], so list positions still match array indexes.
            skuList.add(optString(jsonArray, i));
        }

        return skuList;
    }

    /**
     * Returns "" when get throws or the entry is not a string, so the result keeps one entry per
     * array index.
     */
    private String optString (JSONArray jsonArray, int index) {
        try {
            return (String) jsonArray.get(index);
        } catch (JSONException | ClassCastException e) {
            return "";
        }
    }
}
