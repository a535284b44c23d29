package com.garrilia.dti.purchasing.android.googleplay.billing.verification;

import com.android.billingclient.api.Purchase;

/**
 * Decides whether a purchase that the billing client reported is genuine. BillingResponseDelegate
 * drops every purchase for which this returns false.
 */
public interface IVerificationManager {
    /**
     * FakeLocalVerificationManager accepts everything; LocalVerificationManager needs a key and a
     * signature.
     */
    boolean verify(Purchase purchase);
}
