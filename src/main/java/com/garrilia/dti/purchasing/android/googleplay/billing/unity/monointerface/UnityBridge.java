/*
 * Holds one static Handler that carries callbacks back to the thread that created it.
 * runOnUnityThread posts Runnables to that Handler, throws if it was never initialized, and
 * ignores a null Runnable.
 */
package com.garrilia.dti.purchasing.android.googleplay.billing.unity.monointerface;

import android.os.Handler;

public final class UnityBridge {
    private static Handler unityMainThreadHandler;
    private static String TAG = "UnityBridge";

    public static void InitializeFromUnityThreadOnly() {
        // Only the first call creates the Handler, so it stays bound to the first caller's thread.
        if(unityMainThreadHandler == null)
            unityMainThreadHandler = new Handler();
    }

    public static void runOnUnityThread(Runnable runnable) {

        if(unityMainThreadHandler == null) {
            throw new NullPointerException("UnityBridge not initialized");
        }

        if (runnable != null) {
            unityMainThreadHandler.post(runnable);
        }
    }
}
