// Stand-in for Google Play's billing service: a store bound for
// "com.android.vending.billing.InAppBillingService.BIND" that answers API 3 as Play does, from a
// catalogue that the host fills. It holds no purchase unless a test's own call adds one, so the
// user has paid for nothing; the purchase screen is the device's.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingStore extends IInAppBillingService.Stub {

    private static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

    private final Context context;
    private final Map<String, JSONObject> catalogue = new LinkedHashMap<>();
    private final List<String[]> purchases = new ArrayList<>(); // type, sku, data, signature, token

    public BillingStore(Context context) {
        this.context = context;
    }

    public synchronized void addProduct(String sku, String type, String price, long priceMicros, String currencyCode,
                                        String title, String description) throws JSONException {
        catalogue.put(sku, new JSONObject().put("productId", sku).put("type", type).put("price", price)
                .put("price_amount_micros", priceMicros).put("price_currency_code", currencyCode)
                .put("title", title).put("description", description));
    }

    public synchronized void addPurchase(String type, String sku, String purchaseData, String signature) throws JSONException {
        purchases.add(new String[] {type, sku, purchaseData, signature, new JSONObject(purchaseData).optString("purchaseToken")});
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private static boolean isKnownType(String type) {
        return "inapp".equals(type) || "subs".equals(type);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return (apiVersion == 3 && isKnownType(type)) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null || !isKnownType(type)) {
            return response(5);
        }
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skus) {
            JSONObject product = catalogue.get(sku);
            if (product != null && type.equals(product.optString("type"))) {
                details.add(product.toString());
            }
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        JSONObject product = catalogue.get(sku);
        if (product == null || !product.optString("type").equals(type)) {
            return response(4);
        }
        for (String[] purchase : purchases) {
            if (purchase[1].equals(sku)) {
                return response(7);
            }
        }
        Intent screen = new Intent(ACTION_PURCHASE).setPackage("com.android.vending")
                .putExtra("sku", sku).putExtra("type", type).putExtra("developerPayload", developerPayload);
        Bundle bundle = response(0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : purchases) {
            if (purchase[0].equals(type)) {
                ids.add(purchase[1]);
                data.add(purchase[2]);
                signatures.add(purchase[3]);
            }
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ids);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Iterator<String[]> it = purchases.iterator(); it.hasNext(); ) {
            if (it.next()[4].equals(purchaseToken)) {
                it.remove();
                return 0;
            }
        }
        return 8;
    }
}
