/*
 * Builds a BillingManagerWrapperForUnity after rejecting a null activity or listener. The
 * verification flag chooses which IVerificationManager is used. The native-Android entry point
 * first captures the UnityBridge handler on the calling thread and then delegates to the Unity
 * entry point.
 */
package com.garrilia.dti.purchasing.android.googleplay.billing.unity.monointerface;

import android.app.Activity;

import com.garrilia.dti.purchasing.android.googleplay.billing.verification.FakeLocalVerificationManager;
import com.garrilia.dti.purchasing.android.googleplay.billing.verification.IVerificationManager;
import com.garrilia.dti.purchasing.android.googleplay.billing.verification.LocalVerificationManager;

public class BillingManagerFactory {
    public static BillingManagerWrapperForUnity makeBillingManagerForUnity (Activity unityActivity, boolean allowLocalVerification, IBillingFlowListenerUnityWrapper billingListenerUnityWrapper) {
        // Failing here stops a BillingManager from ever being created with a missing activity.
        if (unityActivity == null) {
            throw new NullPointerException("unityActivity is null");
        }

        if (billingListenerUnityWrapper == null) {
            throw new NullPointerException("IBillingFlowListenerUnityWrapper is null");
        }

        // true selects LocalVerificationManager and false selects FakeLocalVerificationManager.
        final IVerificationManager verificationManager = allowLocalVerification ?
                new LocalVerificationManager(): new FakeLocalVerificationManager();

        return new BillingManagerWrapperForUnity(unityActivity, verificationManager, billingListenerUnityWrapper);
    }

    public static BillingManagerWrapperForUnity makeBillingManagerForNativeAndroid (Activity mainActivity,
                                                                                    boolean allowLocalVerification,
                                                                                    IBillingFlowListenerUnityWrapper billingListenerUnityWrapper)
    {
        // The Handler binds to the calling thread's Looper, so this call must run on a thread that
        // has one. Only the first call sets it, and later calls keep that first handler.
        UnityBridge.InitializeFromUnityThreadOnly();
        return makeBillingManagerForUnity(mainActivity, allowLocalVerification, billingListenerUnityWrapper);
    }

}
