/*
 * Connects a Unity game to Google Play billing through one static IapService, which start creates
 * and dispose releases, along with an activity lifecycle listener that disposes it on destroy.
 * Each public request takes the next id from a shared counter and returns it at once. The work
 * then runs on a new thread or inside the service's purchase callback, and the outcome is packed
 * into JSON with requestId, resultCode, resultMessage and optional data, then posted to Unity's
 * thread for the listener. Subscription snapshots go separately to subscriptionsChangedCallback,
 * merging active subscriptions with purchase times kept in shared preferences. Every request other
 * than start uses iapService directly, so start must come first.
 */
package org.galvivo.iap.googleplay;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;

import org.galvivo.foundation.ActivityLifecycleListener;
import org.galvivo.foundation.Foundation;
import org.galvivo.foundation.Log;
import org.galvivo.foundation.UnityThreadHandler;
import org.galvivo.foundation.callbacks.AndroidCallbackProxy2;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class IapHelper {
    public static final String TAG = "HiveIapHelper";
    public static final String JSON_KEY_REQUEST_ID = "requestId";
    public static final String JSON_KEY_RESULT_CODE = "resultCode";
    public static final String JSON_KEY_RESULT_MESSAGE = "resultMessage";
    public static final String JSON_KEY_DATA = "data";
    /**
     * Shared source of request ids, advanced only by nextRequestId, so ids start at 1;
     * sendSubscriptions pushes that belong to no request carry -1 instead.
     */
    private static int requestCounter = 0;
    @Nullable
    private static IapHelperListener listener = null;
    @Nullable
    private static IapService iapService;
    @Nullable
    private static AndroidCallbackProxy2<Integer, String> subscriptionsChangedCallback = null;

    private IapHelper() {
    }

    @Nullable
    public static IapHelperListener getListener() {
        return listener;
    }

    public static void setListener(@Nullable IapHelperListener listener) {
        IapHelper.listener = listener;
    }

    public static void setSubscriptionsChangedCallback(@Nullable AndroidCallbackProxy2<Integer, String> subscriptionsChangedCallback) {
        IapHelper.subscriptionsChangedCallback = subscriptionsChangedCallback;
    }

    /**
     * Only onDestroy acts; start registers this listener and dispose removes it, so it is attached
     * only while a service exists.
     */
    private static ActivityLifecycleListener lifecycleListener = new ActivityLifecycleListener() {
        @Override
        public void onCreate() {
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onDestroy() {
            // Forgets the disposed service too, so a start after the activity is recreated binds a
            // new one.
            if (iapService != null)
                dispose();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        }
    };

    /**
     * The ids go to the service and come back later through getSubscriptionIds for the
     * inactive-subscription lookup. The listener gets onStarted with the code whatever the
     * outcome, and on success an updateSubscriptions request gives Unity an initial snapshot. A
     * second call while a service exists does nothing, and its caller gets no onStarted.
     */
    public static void start(final String[] subscriptionsIds) {
        if (iapService == null) {
            Foundation.addActivityLifecycleListener(lifecycleListener);
            iapService = new IapService();
            iapService.start(subscriptionsIds, new IapActionCallback() {
                @Override
                public void onResult(IapResult result) {
                    if (listener != null)
                        listener.onStarted(result.getCode());

                    if (result.isSuccess())
                        updateSubscriptions();
                }
            });
        }
    }

    /**
     * Removes the lifecycle listener before releasing the service; when nothing is bound the call
     * does nothing.
     */
    public static void dispose() {
        if (iapService != null){
            Foundation.removeActivityLifecycleListener(lifecycleListener);
            iapService.dispose();
            iapService = null;
        }
    }

    /**
     * Pre-increment, so the first id handed out is 1, never the initial 0.
     */
    private static int nextRequestId() {
        return ++requestCounter;
    }

    @NonNull
    private static JSONObject buildResponseJson(int requestId, @NonNull IapResult result) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(JSON_KEY_REQUEST_ID, requestId);
        json.put(JSON_KEY_RESULT_CODE, result.getCode());
        json.put(JSON_KEY_RESULT_MESSAGE, result.getMessage());
        return json;
    }

    /**
     * Returns the request id at once; the details arrive later through onProductsDetailsReceived
     * with the same id.
     */
    public static int requestProductsDetails(@Nullable String[] skus)
    {
        final int requestId = nextRequestId();

        // A null or empty list never reaches the service: it is answered on the calling thread
        // with code 0 and "Empty request", though the listener call is still posted to Unity's
        // thread.
        if (skus == null || skus.length == 0) {
            IapResult result = new IapResult(0, "Empty request");
            Log.d(TAG, result.toString());
            sendProductsDetails(requestId, result);
        }
        else
        {
            // The array is copied into a list, the form the service call takes, before the worker
            // thread starts.
            final ArrayList<String> skuList = new ArrayList<>();
            Collections.addAll(skuList, skus);
            // The service query runs on its own thread so the caller gets the id back without
            // waiting.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    IapResult result = iapService.requestProductsDetails(skuList);
                    sendProductsDetails(requestId, result);
                }
            }).start();
        }

        return requestId;
    }

    /**
     * On success "data" is always an array, empty when DETAILS_LIST is missing, and each entry is
     * a detail string parsed by ProductData and reduced to its short JSON. If parsing throws, the
     * object built so far is still sent, or null if the header itself failed.
     */
    private static void sendProductsDetails(final int requestId, @NonNull IapResult result)
    {
        JSONObject data = null;
        try {
            data = buildResponseJson(requestId, result);
            if (result.isSuccess()) {
                ArrayList<String> details = result.getExtras().getStringArrayList("DETAILS_LIST");
                JSONArray detailDatas = new JSONArray();
                data.put(JSON_KEY_DATA, detailDatas);

                if (details != null) {
                    for (String detail : details) {
                        detailDatas.put(new ProductData(detail).toShortJson());
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to send products details to Unity: " + result.toString());
            e.printStackTrace();
        }

        if (listener != null) {
            // Serialized before posting, so the Unity-thread runnable carries a fixed string
            // rather than the mutable object.
            final String jsonData = (data != null) ? data.toString() : null;
            UnityThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProductsDetailsReceived(requestId, jsonData);
                }
            });
        }
    }

    /**
     * Queries purchased items with no type argument, unlike the "subs" query used for
     * subscriptions; the item strings are forwarded to Unity unchanged.
     */
    public static int requestPurchasedItems()
    {
        final int requestId = nextRequestId();
        new Thread(new Runnable() {
            @Override
            public void run() {
                IapResult result = iapService.requestPurchasedItems();
                sendPurchasedItems(requestId, result);
            }
        }).start();
        return requestId;
    }

    private static void sendPurchasedItems(final int requestId, @NonNull IapResult result)
    {
        JSONObject data = null;
        try {
            data = buildResponseJson(requestId, result);
            if (result.isSuccess()) {
                ArrayList<String> purchaseItems = result.getExtras().getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                JSONArray purchaseJsonItems = new JSONArray();
                data.put(JSON_KEY_DATA, purchaseJsonItems);

                if (purchaseItems != null) {
                    for (String item : purchaseItems) {
                        purchaseJsonItems.put(item);
                    }
                }

                // Runs on this same worker thread and posts its snapshot (id -1) before the
                // listener post below, so Unity sees the subscription update first.
                refreshSubscriptions();
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to send purchased items to Unity: " + result.toString());
            e.printStackTrace();
        }

        if (listener != null) {
            final String jsonData = (data != null) ? data.toString() : null;
            UnityThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPurchasedItemsReceived(requestId, jsonData);
                }
            });
        }
    }

    /**
     * Consumes on a new thread and posts the result to Unity's thread; with a null callback the
     * consume still happens and its result is discarded.
     */
    private static void consumePurchase(@NonNull final String purchaseToken, @Nullable final IapActionCallback callback)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final IapResult result = iapService.consumePurchase(purchaseToken);
                if (callback != null) {
                    UnityThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(result);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Finds the purchase token for a sku by re-querying purchased items, then consumes it. Failing
     * to find one is reported as IapResult(8) without any consume call.
     */
    private static void consumePurchaseBySku(@NonNull final String sku, @Nullable final IapActionCallback callback)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                IapResult curResult = iapService.requestPurchasedItems();
                Bundle extrasBundle = curResult.getExtras();
                ArrayList<String> items = null, datas = null;
                String purchaseToken = null;
                items = extrasBundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                datas = extrasBundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                if (items != null && datas != null) {
                    // The two lists are paired by index, and the match ignores case with the first
                    // hit winning: items ["coin","gem"] and sku "GEM" match at i=1, so the token
                    // comes from the second purchase data entry.
                    for (int i = 0; i < items.size(); i++) {
                        if (sku.equalsIgnoreCase(items.get(i))) {
                            PurchaseData data = new PurchaseData(datas.get(i));
                            purchaseToken = data.getPurchaseToken();
                            break;
                        }
                    }
                }

                if (purchaseToken != null) {
                    final IapResult consumeResult = iapService.consumePurchase(purchaseToken);
                    if (callback != null) {
                        UnityThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(consumeResult);
                            }
                        });
                    }
                }
                else if (callback != null) {
                    UnityThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(new IapResult(8));
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Buys a "subs" product; the id is returned before the purchase flow completes.
     */
    public static int purchaseSubscription(@NonNull final String sku, @Nullable final String developerPayLoad)
    {
        final int requestId = nextRequestId();
        Log.d(TAG, "purchaseSubscription '%s', payload: '%s'", sku, developerPayLoad);
        iapService.purchaseProduct("subs", sku, developerPayLoad, new IapActionCallback() {
            @Override
            public void onResult(IapResult result) {
                JSONObject data = null;
                try {
                    data = buildResponseJson(requestId, result);
                    if (result.isSuccess()) {
                        PurchaseData purchaseData = new PurchaseData(result.getExtras());
                        data.put(JSON_KEY_DATA, purchaseData.toJson());

                        // The private preferences file is named after the package plus
                        // ".subscriptions", and the key is the product id plus "_purchaseTime",
                        // e.g. "gold_monthly_purchaseTime". sendSubscriptions reads it back when
                        // that id is no longer active.
                        SharedPreferences.Editor prefs = Foundation.getApplicationContext()
                                .getSharedPreferences(Foundation.getPackageName() + ".subscriptions", Context.MODE_PRIVATE)
                                .edit();
                        prefs.putString(purchaseData.getProductId() + "_purchaseTime", purchaseData.getPurchaseTime());
                        // apply updates the in-memory preferences at once and writes to disk
                        // later, so the refresh below already sees the new time.
                        prefs.apply();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "failed to send purchased subscription item to Unity: " + result.toString());
                    e.printStackTrace();
                }

                // Runs after failures too, and before the listener post, so the subscription
                // snapshot reaches Unity ahead of the purchase result.
                refreshSubscriptions();

                if (listener != null) {
                    final String jsonData = (data != null) ? data.toString() : null;
                    UnityThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPurchaseItemResult(requestId, jsonData);
                        }
                    });
                }
            }
        });
        return requestId;
    }

    /**
     * Unlike refreshSubscriptions, the snapshot carries this request's id, so Unity can tell its
     * reply apart from -1 pushes.
     */
    public static int updateSubscriptions()
    {
        final int requestId = nextRequestId();

        new Thread(new Runnable() {
            @Override
            public void run() {
                IapResult result = iapService.requestPurchasedItems(new String[] {"subs"});
                sendSubscriptions(requestId, result);
            }
        }).start();
        return requestId;
    }

    /**
     * Runs synchronously on the caller's thread and tags the snapshot with -1.
     */
    private static void refreshSubscriptions() {
        final IapResult result = iapService.requestPurchasedItems(new String[] {"subs"});
        sendSubscriptions(-1, result);
    }

    /**
     * Unlike the other senders, "data" is always present, even on a failed query: active
     * subscriptions first, then inactive ones rebuilt from stored purchase times. The result goes
     * to subscriptionsChangedCallback, not to the listener.
     */
    private static void sendSubscriptions(final int requestId, @NonNull IapResult result)
    {
        JSONObject data = null;
        try {
            data = buildResponseJson(requestId, result);

            JSONArray subsJsonArray = new JSONArray();
            data.put(JSON_KEY_DATA, subsJsonArray);

            // Ids are removed from this list as active subscriptions are matched, so what remains
            // are the ones to look up in preferences.
            ArrayList<String> subscriptionIds = iapService.getSubscriptionIds();

            if (result.isSuccess()) {
                Bundle extras = result.getExtras();
                ArrayList<String> activeSubsData = extras.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> activeSubsSignatures = extras.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                // Signatures are optional and paired by index with the data entries. With ids [a,
                // b] and only a active, the list ends as [b].
                for (int i = 0; i < activeSubsData.size(); i++) {
                    String subs = activeSubsData.get(i);
                    String sign = activeSubsSignatures != null ? activeSubsSignatures.get(i) : null;
                    PurchaseData subsData = new PurchaseData(subs, sign);
                    subsJsonArray.put(subsData.toShortJson());
                    subscriptionIds.remove(subsData.getProductId());
                }
            }

            // Subscriptions not currently active are reported from their stored purchase time
            if (subscriptionIds.size() > 0) {
                // Continuing the example, b is reported as inactive only if "b_purchaseTime" holds
                // a non-empty value. An id never bought through purchaseSubscription has no stored
                // time and is left out.
                SharedPreferences prefs = Foundation.getApplicationContext()
                        .getSharedPreferences(Foundation.getPackageName() + ".subscriptions", Context.MODE_PRIVATE);
                for (String subsId : subscriptionIds) {
                    String purchaseTime = prefs.getString(subsId + "_purchaseTime", null);
                    if (purchaseTime != null && !purchaseTime.isEmpty()) {
                        subsJsonArray.put(PurchaseData.CreateInactiveSubscriptionData(subsId, purchaseTime).toShortJson());
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to send subscriptions to Unity: " + result.toString());
            e.printStackTrace();
        }

        final String jsonData = (data != null) ? data.toString() : null;
        UnityThreadHandler.post(subscriptionsChangedCallback, requestId, jsonData);
    }

    /**
     * Buys an "inapp" product without consuming it; on success "data" holds the full purchase
     * JSON.
     */
    public static int purchaseNonConsumable(@NonNull final String sku, @Nullable final String developerPayLoad)
    {
        final int requestId = nextRequestId();
        iapService.purchaseProduct("inapp", sku, developerPayLoad, new IapActionCallback() {
            @Override
            public void onResult(IapResult result) {
                JSONObject data = null;
                try {
                    data = buildResponseJson(requestId, result);
                    if (result.isSuccess()) {
                        PurchaseData purchaseData = new PurchaseData(result.getExtras());
                        data.put(JSON_KEY_DATA, purchaseData.toJson());
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "failed to send purchased non-consumable item to Unity: " + result.toString());
                    e.printStackTrace();
                }

                if (listener != null) {
                    final String jsonData = (data != null) ? data.toString() : null;
                    UnityThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPurchaseItemResult(requestId, jsonData);
                        }
                    });
                }
            }
        });
        return requestId;
    }

    /**
     * Buys an "inapp" product and branches on the code. With 0 it consumes the new purchase's
     * token and then reports it with its data. With 7 it consumes the owned item found by sku and
     * reports without data. Any other code is reported directly. In every branch the listener gets
     * the original purchase result.
     */
    public static int purchaseConsumable(@NonNull final String sku, @Nullable final String developerPayLoad)
    {
        final int requestId = nextRequestId();
        iapService.purchaseProduct("inapp", sku, developerPayLoad, new IapActionCallback() {
            @Override
            public void onResult(final IapResult result) {
                int code = result.getCode();
                // The purchase result is reported once the item has been consumed
                if (code == 0) {
                    final PurchaseData purchaseData = new PurchaseData(result.getExtras());
                    // The consume outcome is ignored; the report sends the purchase result and
                    // data regardless.
                    consumePurchase(purchaseData.getPurchaseToken(), new IapActionCallback() {
                        @Override
                        public void onResult(IapResult consumeResult) {
                            sendPurchaseResult(requestId, result, purchaseData);
                        }
                    });
                } else if (code == 7) {
                    consumePurchaseBySku(sku, new IapActionCallback() {
                        @Override
                        public void onResult(IapResult consumeResult) {
                            sendPurchaseResult(requestId, result, null);
                        }
                    });
                } else {
                    sendPurchaseResult(requestId, result, null);
                }
            }
        });
        return requestId;
    }

    /**
     * Shared by the three branches of purchaseConsumable; "data" is added only when purchase data
     * is given.
     */
    private static void sendPurchaseResult(final int requestId, @NonNull IapResult result, @Nullable PurchaseData purchaseData) {
        JSONObject data = null;
        try {
            data = buildResponseJson(requestId, result);
            if (purchaseData != null)
                data.put(JSON_KEY_DATA, purchaseData.toJson());
        } catch (JSONException e) {
            Log.e(TAG, "failed to send purchased consumable item to Unity: " + result.toString());
            e.printStackTrace();
        }

        if (listener != null) {
            final String jsonData = (data != null) ? data.toString() : null;
            UnityThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPurchaseItemResult(requestId, jsonData);
                }
            });
        }
    }
}
