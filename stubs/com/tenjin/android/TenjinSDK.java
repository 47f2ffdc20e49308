// Stand-in for the Tenjin SDK: one instance per API key; the opt-in state, connects, events and
// transactions are logged with their values under "Tenjin".
package com.tenjin.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends nothing over the network, unlike the real SDK, which reports connects, events and
 * transactions to Tenjin's servers, and opting out here only changes the connect log line.
 */
public class TenjinSDK {
    private static final String TAG = "Tenjin";
    private static final Map<String, TenjinSDK> instances = new HashMap<>();

    private final String apiKey;
    private boolean optedIn = true;

    private TenjinSDK(String apiKey) {
        this.apiKey = apiKey;
    }

    public static synchronized TenjinSDK getInstance(Context context, String apiKey) {
        TenjinSDK instance = instances.get(apiKey);
        if (instance == null) {
            instance = new TenjinSDK(apiKey);
            instances.put(apiKey, instance);
        }
        return instance;
    }

    public void optIn() {
        optedIn = true;
        Log.i(TAG, "optIn");
    }

    public void optOut() {
        optedIn = false;
        Log.i(TAG, "optOut");
    }

    public void connect() {
        Log.i(TAG, "connect " + apiKey + (optedIn ? " opted in" : " opted out"));
    }

    public void eventWithName(String name) {
        Log.i(TAG, "event " + name);
    }

    public void eventWithNameAndValue(String name, String value) {
        Log.i(TAG, "event " + name + " = " + value);
    }

    public void transaction(String productName, String currencyCode, int quantity, double unitPrice) {
        Log.i(TAG, "transaction " + productName + " " + quantity + " x " + unitPrice + " " + currencyCode);
    }

    public void transaction(String productName, String currencyCode, int quantity, double unitPrice,
                            String purchaseData, String dataSignature) {
        Log.i(TAG, "transaction " + productName + " " + quantity + " x " + unitPrice + " " + currencyCode
                + ", purchaseData " + purchaseData + ", signature " + dataSignature);
    }
}
