/*
 * Runs a scripted session against the Unity-facing billing API under Robolectric, doing Unity's
 * part. It reads a command file, maps each line to one call on the wrapper held in mBilling and
 * prints every listener callback as it arrives. After each command it drains the main looper, so
 * the callbacks that a command triggers are printed before the next command is echoed. A create
 * command must come first, since mBilling is set only there.
 */
package com.garrilia.dti.purchasing.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.garrilia.dti.purchasing.android.googleplay.billing.unity.monointerface.BillingManagerFactory;
import com.garrilia.dti.purchasing.android.googleplay.billing.unity.monointerface.BillingManagerWrapperForUnity;
import com.garrilia.dti.purchasing.android.googleplay.billing.unity.monointerface.IBillingFlowListenerUnityWrapper;
import com.garrilia.dti.purchasing.android.googleplay.billing.unity.monointerface.ISkuDetailsResponseListenerUnityWrapper;
import com.garrilia.dti.purchasing.android.googleplay.billing.unity.monointerface.UnityBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The host example: does Unity's part, which cannot run here, inside Robolectric. It builds an
 * Activity, prints every callback of the Unity listener interfaces, and runs the commands in the
 * file named by -Dcommands, one a line, idling the main looper after each:
 * create unity|native true|false, skus TYPE JSON, buy SKU TYPE, purchases, consume TOKEN, subs,
 * destroy. Start it with
 * mvn -q test -Dtest=HostExample -Dcommands=src/test/resources/commands.txt
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample implements IBillingFlowListenerUnityWrapper, ISkuDetailsResponseListenerUnityWrapper {
    /**
     * Null until a create line runs; any other command before it throws NullPointerException.
     */
    private BillingManagerWrapperForUnity mBilling;

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The commands system property must name a readable file; without the property, Paths.get
        // receives null and the run fails at once.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("commands")))) {
            // A limit of 3 keeps everything after the second word together, so a skus JSON array
            // containing spaces stays one argument: 'skus inapp ["a", "b"]' splits into skus,
            // inapp and the whole array. A command with fewer words than it reads, such as "create
            // unity", throws ArrayIndexOutOfBoundsException.
            String[] words = line.trim().split(" ", 3);
            // A blank line trims to empty and splits into a single empty word, so it is skipped
            // without any output.
            if (words[0].isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            switch (words[0]) {
                case "create":
                    // parseBoolean gives true only for "true" in any letter case; any other word
                    // means false.
                    boolean allowLocalVerification = Boolean.parseBoolean(words[2]);
                    if (words[1].equals("unity")) {
                        // The Unity path initializes the bridge here, as Unity would; the native
                        // path leaves that to its factory.
                        UnityBridge.InitializeFromUnityThreadOnly();
                        mBilling = BillingManagerFactory.makeBillingManagerForUnity(activity, allowLocalVerification, this);
                    } else {
                        mBilling = BillingManagerFactory.makeBillingManagerForNativeAndroid(activity, allowLocalVerification, this);
                    }
                    break;
                case "skus":
                    mBilling.querySkuDetailsAsync(words[1], words[2], this);
                    break;
                case "buy":
                    mBilling.initiatePurchaseFlow(words[1], words[2]);
                    break;
                case "purchases":
                    mBilling.queryPurchases();
                    break;
                case "consume":
                    mBilling.consumeAsync(words[1]);
                    break;
                case "subs":
                    // Answered at once rather than through a callback, so the result is printed
                    // here.
                    System.out.println("areSubscriptionsSupported: " + mBilling.areSubscriptionsSupported());
                    break;
                case "destroy":
                    mBilling.destroy();
                    break;
                default:
                    System.out.println("unknown command: " + words[0]);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Override
    public void onPurchasesUpdated(String purchaseJsonList) {
        System.out.println("onPurchasesUpdated: " + purchaseJsonList);
    }

    @Override
    public void onBillingClientSetupFinished() {
        System.out.println("onBillingClientSetupFinished");
    }

    @Override
    public void onConsumeFinished(String token) {
        System.out.println("onConsumeFinished: " + token);
    }

    @Override
    public void onUserCanceledConsume() {
        System.out.println("onUserCanceledConsume");
    }

    @Override
    public void onConsumeFailed() {
        System.out.println("onConsumeFailed");
    }

    @Override
    public void onPurchaseFailed() {
        System.out.println("onPurchaseFailed");
    }

    @Override
    public void onUserCanceledPurchase() {
        System.out.println("onUserCanceledPurchase");
    }

    @Override
    public void onServiceUnavailable(int billingResponseCode) {
        System.out.println("onServiceUnavailable: " + billingResponseCode);
    }

    @Override
    public void onSkuDetailsSuccessfullyLoaded(String skuDetailsListJsonString) {
        System.out.println("onSkuDetailsSuccessfullyLoaded: " + skuDetailsListJsonString);
    }

    @Override
    public void onSkuDetailsRequestFailed() {
        System.out.println("onSkuDetailsRequestFailed");
    }
}
