package com.garrilia.dti.purchasing.android.googleplay.billing.verification;

import com.android.billingclient.api.Purchase;

/**
 * Used when local verification is off: every purchase is accepted as it is.
 */
public class FakeLocalVerificationManager implements IVerificationManager {
    /**
     * Accepts any purchase, including one with an empty signature.
     */
    @Override
    public boolean verify(Purchase purchase) {
        return true;
    }
}
