/*
 * Turns a Play Billing response code into one log-ready sentence that pairs the raw number with a
 * readable description. BillingManager calls description() whenever it logs the outcome of setup,
 * inventory and SKU queries, consumes and purchase updates. No state is kept between calls, so one
 * instance can serve every log line.
 */
package com.garrilia.dti.purchasing.android.googleplay.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;

/**
 * This class is responsible for presenting more human readable response codes. And also reduces
 * the imagination efforts needed to identify the enum by the method name given - such as what exactly
 * is the result when {@link BillingClient#isFeatureSupported(String) areSubscriptionsSupported()} == -2
 */
public class BillingResponseInfoProvider {

    public BillingResponseInfoProvider() {
    }

    /**
     * Returns "Server returned response code value: <code> with description: <text>", so a
     * USER_CANCELED code yields its number followed by the back-or-cancel text.
     */
    public String description(@BillingClient.BillingResponse int responseCode) {

        // A fresh holder is built on every call, so calls never share or overwrite each other's
        // fields.
        ServerResponseCode res = new ServerResponseCode();

        res.value = responseCode;

        // Each case sets only the description; the break keeps a later case from replacing it.
        switch (responseCode) {
            case BillingResponse.FEATURE_NOT_SUPPORTED:
                res.description = "Requested feature is not supported by Play Store on the current device.";
                break;
            case BillingResponse.SERVICE_DISCONNECTED:
                res.description = "Play Store service is not connected now - potentially transient state. So feel free to introduce your retry policy for such use case";
                break;
            case BillingResponse.OK:
                res.description = "Success";
                break;
            case BillingResponse.USER_CANCELED:
                res.description = "User pressed back or canceled a dialog";
                break;
            case BillingResponse.SERVICE_UNAVAILABLE:
                res.description = "Network connection is down";
                break;
            case BillingResponse.BILLING_UNAVAILABLE:
                res.description = "Billing API version is not supported for the type requested";
                break;
            case BillingResponse.ITEM_UNAVAILABLE:
                res.description = "Requested product is not available for purchase";
                break;
            case BillingResponse.DEVELOPER_ERROR:
                res.description = "Invalid arguments provided to the API. This error can also indicate that the application was\n" +
                        "not correctly signed or properly set up for In-app Billing in Google Play, or does not have\n" +
                        "the necessary permissions in its manifest";
                break;
            case BillingResponse.ERROR:
                res.description = "Fatal error during the API action";
                break;
            case BillingResponse.ITEM_ALREADY_OWNED:
                res.description = "Failure to purchase since item is already owned";
                break;
            case BillingResponse.ITEM_NOT_OWNED:
                res.description = "Failure to consume since item is not owned";
                break;
            // Any code not matched above lands here, so the returned sentence always has some
            // description text.
            default:
                res.description = "Unexpected error occurred!";
        }

        return "Server returned response code value: " + res.value + " with description: " + res.description;
    }

    /**
     * Pairs the code with its text while the message is assembled; it is used only inside
     * description() and never returned.
     */
    private class ServerResponseCode {
        public int    value;
        public String description;
    }
}
