/*
 * Tests IapHelper against a BillingStore that Robolectric's bindService shadow hands out as the
 * billing service. Before each test, the setup starts the game, makes one RSA key pair shared by
 * all tests, installs its public key in Foundation's part layout, and fills the store with two
 * inapp products and one subs product. It also registers callbacks that parse each JSON answer
 * into its own list. startBilling binds the store and waits for start to report. Purchases then go
 * through answerPurchaseScreen, which plays the purchase screen's answer into IapActivity.
 * Signatures are made with the private key, so the helper's check passes or fails as each test
 * needs.
 */
package org.galvivo.iap.googleplay;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.util.Base64;

import com.android.vending.billing.BillingStore;
import com.beldavel.GameTestSupport;
import com.beldavel.LLActivity.LLActivity;

import org.galvivo.foundation.Foundation;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IapHelperTest {

    /**
     * Static, so the key pair is generated once and shared by every test; the public key is still
     * reinstalled in each startGame because one test clears it.
     */
    private static KeyPair keys;

    private ActivityController<LLActivity> game;
    private Application application;
    private BillingStore store;
    /**
     * One list per callback, each kept in arrival order; started holds the start codes as strings.
     */
    private final List<String> started = new ArrayList<>();
    private final List<JSONObject> products = new ArrayList<>();
    private final List<JSONObject> owned = new ArrayList<>();
    private final List<JSONObject> purchases = new ArrayList<>();
    private final List<JSONObject> subscriptions = new ArrayList<>();

    @Before
    public void startGame() throws Exception {
        game = GameTestSupport.startGame();
        application = game.get().getApplication();
        if (keys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // At 1024 bits, the X.509 public key is 162 bytes, which is 216 Base64 characters.
            generator.initialize(1024);
            keys = generator.generateKeyPair();
        }
        Foundation.setEncodedApplicationPublicKey(encodeInParts(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP)));

        store = new BillingStore(application);
        // Prices are given in micros, so 990000 stands for 0.99; the product test reads it back
        // that way.
        store.addProduct("coins", "inapp", "$0.99", 990000, "USD", "Coins", "A bag of coins");
        store.addProduct("premium", "inapp", "$4.99", 4990000, "USD", "Premium", "No ads");
        store.addProduct("vip", "subs", "$2.99", 2990000, "USD", "VIP", "Monthly VIP");

        // The listener and the subscriptions callback are set before start, so the reports that
        // start sends are caught.
        IapHelper.setListener(new IapHelperListener() {
            @Override public void onStarted(int resultCode) { started.add(String.valueOf(resultCode)); }
            @Override public void onProductsDetailsReceived(int requestId, String json) { products.add(parse(json)); }
            @Override public void onPurchasedItemsReceived(int requestId, String json) { owned.add(parse(json)); }
            @Override public void onPurchaseItemResult(int requestId, String json) { purchases.add(parse(json)); }
        });
        IapHelper.setSubscriptionsChangedCallback((requestId, json) -> subscriptions.add(parse(json)));
    }

    @After
    public void dispose() {
        // Disposing unbinds the store, so the next test binds afresh.
        IapHelper.dispose();
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            // A malformed answer fails the test with the raw text in its message.
            throw new AssertionError(json, e);
        }
    }

    /** The application key in the code's own layout, its parts in index order. */
    private static String encodeInParts(String key) {
        List<String> parts = new ArrayList<>();
        // Cuts the key into parts of up to 99 characters, the last part taking the rest.
        for (int i = 0; i < key.length(); i += 99) {
            parts.add(key.substring(i, Math.min(key.length(), i + 99)));
        }
        // Fixed two-digit fields: the part count, then each part's index and length. A
        // 216-character key gives parts of 99, 99 and 18, so the header is 03009901990218,
        // followed by the key itself. The widths cap both the count and each length at 99.
        StringBuilder header = new StringBuilder(String.format("%02d", parts.size()));
        for (int i = 0; i < parts.size(); ++i) {
            header.append(String.format("%02d%02d", i, parts.get(i).length()));
        }
        return header + String.join("", parts);
    }

    private static String sign(String data) throws Exception {
        // SHA1withRSA over the UTF-8 bytes, Base64 without wrapping. A purchase passes the check
        // only when signed over exactly the data string it carries.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    private String purchaseData(String sku, int state) throws Exception {
        // orderId and purchaseToken are built from the sku; "token-vip" is what the store later
        // consumes by. purchaseTime is fixed so the subscription test can find it again. Purchases
        // with state 0 are reported, while the check drops one with state 1.
        return new JSONObject().put("orderId", "GPA." + sku).put("packageName", application.getPackageName())
                .put("productId", sku).put("purchaseTime", 1700000000000L).put("purchaseState", state)
                .put("purchaseToken", "token-" + sku).toString();
    }

    /** The device binds the store for the billing intent. */
    private void startBilling(BillingStore boundStore) throws Exception {
        // Play's billing bind action, limited to its package. The resolve info lets the helper
        // find the service, and the binding hands back boundStore as its binder.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.android.vending";
        service.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(bind, service);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(service.serviceInfo.packageName, service.serviceInfo.name), boundStore);
        // vip is named as a subscription, so start follows up with a subscriptions report.
        IapHelper.start(new String[] {"vip"});
        // Waits for the start code and, when it is 0, also for the first subscriptions report. A
        // failed start sends no such report, so the condition then stops at the code alone.
        GameTestSupport.idleUntil(() -> !started.isEmpty() && (!started.get(0).equals("0") || !subscriptions.isEmpty()));
    }

    /**
     * The purchase screen is the device's: it opens from IapActivity, and its answer goes back to
     * IapActivity. A paid purchase is then held by the store.
     */
    private Activity answerPurchaseScreen(String sku, String type, int resultCode, String signature) throws Exception {
        // IapHelper starts IapActivity from the game activity; Robolectric only records that
        // intent, so the activity is built and set up by hand from it.
        Intent iapIntent = shadowOf(game.get()).getNextStartedActivity();
        Activity iapActivity = Robolectric.buildActivity(IapActivity.class, iapIntent).setup().get();
        // IapActivity launched the store's buy PendingIntent for a result, and onActivityResult
        // must receive the same request code.
        int requestCode = shadowOf(iapActivity).getLastIntentSenderRequest().requestCode;
        Intent answer = new Intent().putExtra("RESPONSE_CODE", 0);
        if (resultCode == Activity.RESULT_OK) {
            String data = purchaseData(sku, 0);
            // A null signature means a valid one over this data; any other string lets a test send
            // a signature that fails the check.
            answer.putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature == null ? sign(data) : signature);
            // Holding the purchase with that signature mirrors the store after payment, so later
            // queries and consumption see it; a cancelled screen adds nothing.
            store.addPurchase(type, sku, data, answer.getStringExtra("INAPP_DATA_SIGNATURE"));
        }
        // onActivityResult is protected, so it is called through reflection.
        ReflectionHelpers.callInstanceMethod(iapActivity, "onActivityResult", ClassParameter.from(int.class, requestCode),
                ClassParameter.from(int.class, resultCode), ClassParameter.from(Intent.class, answer));
        // IapActivity must finish once it has the answer.
        assertTrue(iapActivity.isFinishing());
        return iapActivity;
    }

    private List<String> storeHolds(String type) {
        // Reads the skus of the given type straight from the store, bypassing IapHelper.
        return store.getPurchases(3, application.getPackageName(), type, null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
    }

    @Test
    public void startBindsTheStoreThenReportsSubscriptionsAndDisposeUnbinds() throws Exception {
        startBilling(store);
        assertEquals("[0]", started.toString());
        // The first subscriptions report succeeds with empty data, since the store holds no
        // purchase.
        assertEquals(0, subscriptions.get(0).getInt("resultCode"));
        assertEquals(0, subscriptions.get(0).getJSONArray("data").length());
        IapHelper.dispose();
        // Dispose leaves exactly one unbound connection, the store's.
        assertEquals(1, shadowOf(application).getUnboundServiceConnections().size());
    }

    @Test
    public void aStoreWithoutBillingMakesStartFail() throws Exception {
        startBilling(new BillingStore(application) {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                // This code is passed on unchanged as the start result, and no subscriptions
                // report follows.
                return 3;
            }
        });
        assertEquals("[3]", started.toString());
    }

    @Test
    public void productDetailsAreAskedByTypeAndAnEmptyRequestAnswersAtOnce() throws Exception {
        startBilling(store);
        IapHelper.requestProductsDetails(new String[] {"coins", "vip", "unknown"});
        // The unknown sku is dropped. coins and vip each come back with their own type, and the
        // store answers only for the type it is asked, so both types were queried.
        GameTestSupport.idleUntil(() -> !products.isEmpty());
        JSONArray details = products.get(0).getJSONArray("data");
        assertEquals(2, details.length());
        assertEquals("coins", details.getJSONObject(0).getString("productId"));
        assertEquals("inapp", details.getJSONObject(0).getString("type"));
        // 990000 micros comes back as 990000 / 1,000,000 = 0.99.
        assertEquals(0.99, details.getJSONObject(0).getDouble("price_amount_micros"), 1e-9);
        assertEquals("vip", details.getJSONObject(1).getString("productId"));
        assertEquals("subs", details.getJSONObject(1).getString("type"));

        IapHelper.requestProductsDetails(new String[0]);
        GameTestSupport.idle();
        // An empty sku list is answered with "Empty request" and no data, needing only a plain
        // idle.
        assertEquals("Empty request", products.get(1).getString("resultMessage"));
        assertEquals(0, products.get(1).getJSONArray("data").length());
    }

    @Test
    public void purchasedItemsAreThoseTheStoreHolds() throws Exception {
        // Held and validly signed before start, so it is reported.
        store.addPurchase("inapp", "premium", purchaseData("premium", 0), sign(purchaseData("premium", 0)));
        startBilling(store);
        IapHelper.requestPurchasedItems();
        GameTestSupport.idleUntil(() -> !owned.isEmpty());
        // Owned items come back as a JSON array of skus.
        assertEquals("[\"premium\"]", owned.get(0).getJSONArray("data").toString());
    }

    @Test
    public void thePurchaseCheckDropsBadSignaturesCancelledPurchasesAndAllWithoutTheKey() throws Exception {
        store.addPurchase("inapp", "premium", purchaseData("premium", 0), sign(purchaseData("premium", 0)));
        // coins carries premium's signature, which does not match its own data; vip is validly
        // signed but has state 1. Only premium passes.
        store.addPurchase("inapp", "coins", purchaseData("coins", 0), sign(purchaseData("premium", 0)));
        store.addPurchase("subs", "vip", purchaseData("vip", 1), sign(purchaseData("vip", 1)));
        startBilling(store);
        IapHelper.requestPurchasedItems();
        GameTestSupport.idleUntil(() -> owned.size() == 1);
        assertEquals("[\"premium\"]", owned.get(0).getJSONArray("data").toString());

        // With no key set, no purchase verifies, so the same store yields an empty list.
        Foundation.setEncodedApplicationPublicKey(null);
        IapHelper.requestPurchasedItems();
        GameTestSupport.idleUntil(() -> owned.size() == 2);
        assertEquals("[]", owned.get(1).getJSONArray("data").toString());
    }

    @Test
    public void purchasesGoThroughIapActivityAndConsumablesAreConsumed() throws Exception {
        startBilling(store);
        // Once bought, a consumable is consumed, so the store no longer holds coins afterwards.
        IapHelper.purchaseConsumable("coins", "payload");
        answerPurchaseScreen("coins", "inapp", Activity.RESULT_OK, null);
        GameTestSupport.idleUntil(() -> !purchases.isEmpty());
        assertEquals(0, purchases.get(0).getInt("resultCode"));
        // The reported data is the purchase JSON itself.
        assertEquals("GPA.coins", purchases.get(0).getJSONObject("data").getString("orderId"));
        assertEquals("[]", storeHolds("inapp").toString());

        IapHelper.purchaseNonConsumable("premium", null);
        answerPurchaseScreen("premium", "inapp", Activity.RESULT_OK, null);
        GameTestSupport.idleUntil(() -> purchases.size() == 2);
        assertEquals(0, purchases.get(1).getInt("resultCode"));
        // A non-consumable stays held after purchase.
        assertEquals("[premium]", storeHolds("inapp").toString());
    }

    @Test
    public void aCancelledPurchaseAndOneWithABadSignatureFail() throws Exception {
        startBilling(store);
        IapHelper.purchaseNonConsumable("premium", null);
        answerPurchaseScreen("premium", "inapp", Activity.RESULT_CANCELED, null);
        IapHelper.purchaseNonConsumable("premium", null);
        answerPurchaseScreen("premium", "inapp", Activity.RESULT_OK, sign("something else"));
        GameTestSupport.idleUntil(() -> purchases.size() == 2);
        // The cancelled screen gave 1, and the purchase with a mismatched signature gave -1101.
        assertEquals(1, purchases.get(0).getInt("resultCode"));
        assertEquals(-1101, purchases.get(1).getInt("resultCode"));
    }

    @Test
    public void anUnknownSkuIsNotSold() throws Exception {
        startBilling(store);
        IapHelper.purchaseConsumable("diamonds", null);
        GameTestSupport.idleUntil(() -> !purchases.isEmpty());
        // The store refuses an unknown sku with 4, which reaches the listener unchanged, and no
        // purchase screen is started.
        assertEquals(4, purchases.get(0).getInt("resultCode"));
        assertNull(shadowOf(game.get()).getNextStartedActivity());
    }

    @Test
    public void anOwnedConsumableIsConsumedBySku() throws Exception {
        store.addPurchase("inapp", "coins", purchaseData("coins", 0), sign(purchaseData("coins", 0)));
        startBilling(store);
        IapHelper.purchaseConsumable("coins", null);
        GameTestSupport.idleUntil(() -> !purchases.isEmpty());
        // The store answers a held sku with 7, which is reported unchanged; the held coins are
        // then consumed by sku, leaving no inapp item.
        assertEquals(7, purchases.get(0).getInt("resultCode"));
        assertEquals("[]", storeHolds("inapp").toString());
    }

    @Test
    public void subscriptionsAreReportedActiveThenInactiveFromTheirStoredPurchaseTime() throws Exception {
        startBilling(store);
        IapHelper.purchaseSubscription("vip", null);
        answerPurchaseScreen("vip", "subs", Activity.RESULT_OK, null);
        // Two subscriptions reports are expected: the one from start and one after the purchase.
        GameTestSupport.idleUntil(() -> !purchases.isEmpty() && subscriptions.size() == 2);
        JSONObject active = subscriptions.get(1).getJSONArray("data").getJSONObject(0);
        assertEquals("vip", active.getString("productId"));
        assertEquals(0, active.getInt("purchaseState"));

        // Consuming vip's token removes its purchase from the store, so the next update no longer
        // finds it.
        store.consumePurchase(3, application.getPackageName(), "token-vip");
        IapHelper.updateSubscriptions();
        GameTestSupport.idleUntil(() -> subscriptions.size() == 3);
        JSONObject inactive = subscriptions.get(2).getJSONArray("data").getJSONObject(0);
        assertEquals("vip", inactive.getString("productId"));
        // The vanished subscription is still reported, now with state 1 and the purchaseTime from
        // its earlier purchase.
        assertEquals(1, inactive.getInt("purchaseState"));
        assertEquals(1700000000000L, inactive.getLong("purchaseTime"));
    }
}
