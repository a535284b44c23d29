/*
 * Exposes a single accessor for the Unity-facing wrapper around the billing manager.
 */
package com.garrilia.dti.purchasing.android.googleplay.billing;

import com.garrilia.dti.purchasing.android.googleplay.billing.unity.monointerface.BillingManagerWrapperForUnity;

public interface IBillingProvider {
    BillingManagerWrapperForUnity getBillingManagerUnityWrapper();
}
