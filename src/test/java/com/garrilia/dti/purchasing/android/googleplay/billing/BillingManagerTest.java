/*
 * Drives the Unity-facing billing API end to end under Robolectric. Each test builds a manager
 * through BillingManagerFactory, makes calls and idles the main looper so that the posted answers
 * arrive. It then compares the listener callbacks, recorded in order as short strings in mEvents,
 * with an expected list. The test class is itself both Unity listeners, so every callback lands in
 * the same list. The store's paid and setup-failure switches in BillingClient are static, so tests
 * set them as needed and resetStore clears them afterwards.
 */
package com.garrilia.dti.purchasing.android.googleplay.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.garrilia.dti.purchasing.android.googleplay.billing.unity.BillingFlowListenerUnityAdapter;
import com.garrilia.dti.purchasing.android.googleplay.billing.unity.PurchaseListSerializer;
import com.garrilia.dti.purchasing.android.googleplay.billing.unity.SkuDetailsListSerializer;
import com.garrilia.dti.purchasing.android.googleplay.billing.unity.SkuListDeserializer;
import com.garrilia.dti.purchasing.android.googleplay.billing.unity.monointerface.BillingManagerFactory;
import com.garrilia.dti.purchasing.android.googleplay.billing.unity.monointerface.BillingManagerWrapperForUnity;
import com.garrilia.dti.purchasing.android.googleplay.billing.unity.monointerface.IBillingFlowListenerUnityWrapper;
import com.garrilia.dti.purchasing.android.googleplay.billing.unity.monointerface.ISkuDetailsResponseListenerUnityWrapper;
import com.garrilia.dti.purchasing.android.googleplay.billing.unity.monointerface.UnityBridge;
import com.garrilia.dti.purchasing.android.googleplay.billing.verification.FakeLocalVerificationManager;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Runs each call as Unity makes it, through BillingManagerFactory and the billing stand-in,
 * recording what reaches the Unity listeners; then the rules those calls rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest implements IBillingFlowListenerUnityWrapper, ISkuDetailsResponseListenerUnityWrapper {
    /**
     * One tag per callback in arrival order, e.g. "purchases:[]" or "serviceUnavailable:3"; tests
     * compare the whole list, so an extra or missing callback fails them.
     */
    private final List<String> mEvents = new ArrayList<>();
    private Activity mActivity;

    @Before
    public void setUp() {
        // setup() takes the Activity through create, start and resume, giving the factory a live
        // Activity to build the billing client on.
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void resetStore() {
        // BillingClient keeps these switches in static fields that outlive a test, so they are
        // restored here; otherwise a paid store or a failing setup would carry into the next test.
        BillingClient.setPaidForTest(false);
        BillingClient.setSetupFailureForTest(null);
    }

    // ---- calls as Unity makes them ----

    @Test
    public void createForUnityReportsSetupThenOwnedPurchases() {
        UnityBridge.InitializeFromUnityThreadOnly();
        BillingManagerFactory.makeBillingManagerForUnity(mActivity, false, this);
        // Setup and the purchases report that follows it are posted to the main looper; without
        // idling, mEvents would still be empty at the assertion.
        idle();
        // A fresh client owns nothing, so the report that follows setup is an empty JSON array.
        assertEquals(Arrays.asList("setupFinished", "purchases:[]"), mEvents);
    }

    @Test
    public void createForNativeAndroidInitializesUnityBridgeItself() throws Exception {
        // Removes the handler that an earlier test may have installed, so this test shows that the
        // native factory works without InitializeFromUnityThreadOnly having been called.
        clearUnityBridge();
        BillingManagerFactory.makeBillingManagerForNativeAndroid(mActivity, true, this);
        idle();
        assertEquals(Arrays.asList("setupFinished", "purchases:[]"), mEvents);
    }

    @Test
    public void querySkuDetailsGivesAskedCatalogItemsOfTheType() {
        BillingManagerWrapperForUnity billing = connect(false);
        // The store matches both SKU and type: vip_monthly is a subscription and unknown is not in
        // the catalog, so only remove_ads comes back.
        billing.querySkuDetailsAsync("inapp", "[\"remove_ads\",\"vip_monthly\",\"unknown\"]", this);
        // A type other than inapp or subs makes the store answer DEVELOPER_ERROR, which reaches
        // the listener as skusFailed.
        billing.querySkuDetailsAsync("points", "[\"remove_ads\"]", this);
        idle();
        // The comparison is on the raw string, so the serialized entry must keep the catalog
        // JSON's fields in the same order.
        assertEquals(Arrays.asList("skus:[{\"productId\":\"remove_ads\",\"type\":\"inapp\",\"price\":\"$2.99\","
                + "\"price_amount_micros\":2990000,\"price_currency_code\":\"USD\",\"title\":\"Remove Ads\","
                + "\"description\":\"No more ads\"}]", "skusFailed"), mEvents);
    }

    @Test
    public void buyReportsVerifiedPurchasesOrCancellation() throws Exception {
        BillingManagerWrapperForUnity billing = connect(false);
        // The store answers unpaid by default, so the flow ends USER_CANCELED and reports a
        // cancellation instead of a purchase list.
        billing.initiatePurchaseFlow("coins_100", "inapp");
        idle();
        assertEquals(Collections.singletonList("purchaseCanceled"), mEvents);

        BillingClient.setPaidForTest(true);
        JSONArray purchases = buy(billing, "coins_100", "inapp");
        assertEquals(1, purchases.length());
        assertEquals("coins_100", purchases.getJSONObject(0).getString("productId"));
        assertEquals(mActivity.getPackageName(), purchases.getJSONObject(0).getString("packageName"));
        // The store sets autoRenewing true only for subs, so an inapp purchase must show false.
        assertFalse(purchases.getJSONObject(0).getBoolean("autoRenewing"));

        // LocalVerificationManager holds no key, so it rejects every purchase
        assertEquals(0, buy(connect(true), "remove_ads", "inapp").length());
    }

    @Test
    public void buyWithOldSkusReplacesTheOldSubscription() throws Exception {
        BillingClient.setPaidForTest(true);
        BillingManagerWrapperForUnity billing = connect(false);
        buy(billing, "vip_monthly", "subs");
        // Passing vip_monthly as an old SKU makes the store drop that owned subscription before
        // adding vip_yearly, so one owned purchase remains instead of two.
        billing.getmBillingManager().initiatePurchaseFlow("vip_yearly", new ArrayList<>(Collections.singletonList("vip_monthly")), "subs");
        // lastPurchases idles once for both pending answers and reads only the final purchases
        // event.
        JSONArray owned = queryPurchases(billing);
        assertEquals(1, owned.length());
        assertEquals("vip_yearly", owned.getJSONObject(0).getString("productId"));
    }

    @Test
    public void queryPurchasesListsInAppAndSubscriptions() throws Exception {
        BillingClient.setPaidForTest(true);
        BillingManagerWrapperForUnity billing = connect(false);
        buy(billing, "coins_100", "inapp");
        buy(billing, "vip_monthly", "subs");
        JSONArray owned = queryPurchases(billing);
        // The expected order puts in-app purchases before subscriptions.
        assertEquals(2, owned.length());
        assertEquals("coins_100", owned.getJSONObject(0).getString("productId"));
        assertEquals("vip_monthly", owned.getJSONObject(1).getString("productId"));
    }

    @Test
    public void consumeFinishesOnceForAnOwnedTokenAndFailsForAnUnknownOne() throws Exception {
        BillingClient.setPaidForTest(true);
        BillingManagerWrapperForUnity billing = connect(false);
        // The token is read from the paid purchase's JSON; clearing the events afterwards leaves
        // only the consume results to compare.
        String token = buy(billing, "coins_100", "inapp").getJSONObject(0).getString("token");
        mEvents.clear();
        billing.consumeAsync(token);
        // The store removes the purchase on the first consume, so this second call with the same
        // token and the unknown token below both find nothing to consume (ITEM_NOT_OWNED).
        billing.consumeAsync(token);
        billing.consumeAsync("unknown");
        idle();
        // Three calls give only two expected events: the finish for the owned token, then a single
        // failure.
        assertEquals(Arrays.asList("consumeFinished:" + token, "consumeFailed"), mEvents);
        // The consumed purchase is gone from what the store owns.
        assertEquals(0, queryPurchases(billing).length());
    }

    @Test
    public void subscriptionsAreSupportedOnceConnected() {
        // The store answers OK to the feature check only while connected, so this holds only
        // because connect let setup finish first.
        assertTrue(connect(false).areSubscriptionsSupported());
    }

    @Test
    public void destroyEndsTheConnection() throws Exception {
        BillingManagerWrapperForUnity billing = connect(false);
        // mBillingClient is private in BillingManager, so reflection reads it in order to check
        // the client after destroy.
        Field clientField = BillingManager.class.getDeclaredField("mBillingClient");
        clientField.setAccessible(true);
        BillingClient client = (BillingClient) clientField.get(billing.getmBillingManager());
        billing.destroy();
        // The store's endConnection clears its ready flag, so isReady turning false shows that
        // destroy reached the client.
        assertFalse(client.isReady());
    }

    // ---- the rules behind them ----

    @Test
    public void failedSetupReportsTheCodeAndTheNextRequestReconnects() {
        UnityBridge.InitializeFromUnityThreadOnly();
        // BILLING_UNAVAILABLE is 3, the code that the expected serviceUnavailable event carries.
        BillingClient.setSetupFailureForTest(BillingResponse.BILLING_UNAVAILABLE);
        BillingManagerWrapperForUnity billing = BillingManagerFactory.makeBillingManagerForUnity(mActivity, false, this);
        idle();
        assertEquals(Collections.singletonList("serviceUnavailable:3"), mEvents);

        BillingClient.setSetupFailureForTest(null);
        // With the failure cleared, this request has to reconnect before it can answer; the
        // expected list shows a purchases report but no second setupFinished.
        billing.queryPurchases();
        idle();
        assertEquals(Arrays.asList("serviceUnavailable:3", "purchases:[]"), mEvents);
    }

    @Test
    public void factoryAndUnityBridgeRejectMissingSetup() throws Exception {
        // A null Activity or a null listener is refused at once with NullPointerException, before
        // anything is posted to the looper.
        assertThrows(NullPointerException.class, () -> BillingManagerFactory.makeBillingManagerForUnity(null, false, this));
        assertThrows(NullPointerException.class, () -> BillingManagerFactory.makeBillingManagerForUnity(mActivity, false, null));
        clearUnityBridge();
        // With the handler cleared, runOnUnityThread has nothing to post to and throws.
        assertThrows(NullPointerException.class, () -> UnityBridge.runOnUnityThread(() -> { }));
    }

    @Test
    public void skuListDeserializerTurnsBadInputIntoEmptyEntries() {
        SkuListDeserializer deserializer = new SkuListDeserializer();
        assertEquals(Collections.emptyList(), deserializer.deserialize(null));
        assertEquals(Collections.emptyList(), deserializer.deserialize(""));
        assertEquals(Collections.emptyList(), deserializer.deserialize("[]"));
        // A JSON object instead of an array counts as no SKUs.
        assertEquals(Collections.emptyList(), deserializer.deserialize("{\"sku\":\"a\"}"));
        // A non-string element becomes an empty string instead of being dropped, so the list keeps
        // one entry per array element.
        assertEquals(Arrays.asList("a", ""), deserializer.deserialize("[\"a\",5]"));
    }

    @Test
    public void serializersGiveAnEmptyArrayForNoList() {
        // A null list serializes as an empty JSON array, so the listener always receives parseable
        // JSON.
        assertEquals("[]", new PurchaseListSerializer().serialize(null));
        assertEquals("[]", new SkuDetailsListSerializer().serialize(null));
    }

    @Test
    public void delegateReportsFailureForOkWithoutListOrToken() {
        // The delegate is built directly here, not through the factory, so the bridge is
        // initialized by hand first.
        UnityBridge.InitializeFromUnityThreadOnly();
        BillingResponseDelegate delegate = new BillingResponseDelegate(new BillingFlowListenerUnityAdapter(this), new FakeLocalVerificationManager());
        // OK with a null list or a null token is treated as a failure, not as an empty success; a
        // cancelled consume has its own callback.
        delegate.onPurchasesUpdated(BillingResponse.OK, null);
        delegate.onConsumeResponse(BillingResponse.OK, null);
        delegate.onConsumeResponse(BillingResponse.USER_CANCELED, "token");
        idle();
        assertEquals(Arrays.asList("purchaseFailed", "consumeFailed", "consumeCanceled"), mEvents);
    }

    @Test
    public void responseInfoDescribesKnownAndUnknownCodes() {
        BillingResponseInfoProvider provider = new BillingResponseInfoProvider();
        assertEquals("Server returned response code value: 0 with description: Success", provider.description(BillingResponse.OK));
        // 42 is not a known code, so the generic description is used, with the number still shown.
        assertEquals("Server returned response code value: 42 with description: Unexpected error occurred!", provider.description(42));
    }

    /**
     * Builds a manager as Unity would and waits for setup and its first purchases report. It then
     * clears mEvents, so the caller sees only the events caused by its own calls.
     */
    private BillingManagerWrapperForUnity connect(boolean allowLocalVerification) {
        UnityBridge.InitializeFromUnityThreadOnly();
        BillingManagerWrapperForUnity billing = BillingManagerFactory.makeBillingManagerForUnity(mActivity, allowLocalVerification, this);
        idle();
        mEvents.clear();
        return billing;
    }

    /**
     * Starts a purchase flow and returns the list from the last purchases event after idling.
     */
    private JSONArray buy(BillingManagerWrapperForUnity billing, String sku, String type) throws Exception {
        billing.initiatePurchaseFlow(sku, type);
        return lastPurchases();
    }

    private JSONArray queryPurchases(BillingManagerWrapperForUnity billing) throws Exception {
        billing.queryPurchases();
        return lastPurchases();
    }

    /**
     * Expects the last event to be a purchases report; if a cancellation or failure came last, the
     * assertion fails with that event as its message. The JSON is the text after the purchases:
     * prefix.
     */
    private JSONArray lastPurchases() throws Exception {
        idle();
        String last = mEvents.get(mEvents.size() - 1);
        assertTrue(last, last.startsWith("purchases:"));
        return new JSONArray(last.substring("purchases:".length()));
    }

    /**
     * Runs every task queued on the main looper, where the store and the adapter post their
     * answers.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The field is static, so set takes null as the instance; this undoes
     * InitializeFromUnityThreadOnly for the current test.
     */
    private static void clearUnityBridge() throws Exception {
        Field handler = UnityBridge.class.getDeclaredField("unityMainThreadHandler");
        handler.setAccessible(true);
        handler.set(null, null);
    }

    /**
     * Each callback records one tag; callbacks with a payload append it after a colon.
     */
    @Override
    public void onPurchasesUpdated(String purchaseJsonList) {
        mEvents.add("purchases:" + purchaseJsonList);
    }

    @Override
    public void onBillingClientSetupFinished() {
        mEvents.add("setupFinished");
    }

    @Override
    public void onConsumeFinished(String token) {
        mEvents.add("consumeFinished:" + token);
    }

    @Override
    public void onUserCanceledConsume() {
        mEvents.add("consumeCanceled");
    }

    @Override
    public void onConsumeFailed() {
        mEvents.add("consumeFailed");
    }

    @Override
    public void onPurchaseFailed() {
        mEvents.add("purchaseFailed");
    }

    @Override
    public void onUserCanceledPurchase() {
        mEvents.add("purchaseCanceled");
    }

    @Override
    public void onServiceUnavailable(int billingResponseCode) {
        mEvents.add("serviceUnavailable:" + billingResponseCode);
    }

    @Override
    public void onSkuDetailsSuccessfullyLoaded(String skuDetailsListJsonString) {
        mEvents.add("skus:" + skuDetailsListJsonString);
    }

    @Override
    public void onSkuDetailsRequestFailed() {
        mEvents.add("skusFailed");
    }
}
