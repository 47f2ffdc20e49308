/*
 * Holds one purchase record, as the raw JSON string and optional signature from Google Play, and
 * turns it into JSON views and field values on demand. getPurchaseDataJson parses the string
 * lazily and caches it, merging the signature into the cached object. toJson, toShortJson and the
 * private lookup helpers all go through it. The getters swallow JSONException and fall back to
 * null or 0, while the toJson methods let it propagate. CreateInactiveSubscriptionData builds a
 * cancelled record with an empty order id and token for a given subscription id.
 */
package org.galvivo.iap.googleplay;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Purchase Data
 *
 */
public class PurchaseData
{

    public static final String KEY_PACKAGE_NAME = "packageName";
    public static final String KEY_PRODUCT_ID = "productId";
    public static final String KEY_ORDER_ID = "orderId";
    public static final String KEY_DEVELOPER_PAYLOAD = "developerPayload";
    public static final String KEY_PURCHASE_TIME = "purchaseTime";
    public static final String KEY_PURCHASE_STATE = "purchaseState";
    public static final String KEY_PURCHASE_TOKEN = "purchaseToken";
    public static final String KEY_SIGNATURE = "signature";
    public static final String KEY_PURCHASE_DATA = "purchaseData";
    public static final String KEY_AUTO_RENEWING = "autoRenewing";

    /**
     * Values stored under purchaseState. getPurchaseState returns 0, the same value as
     * STATE_PURCHASED, when the key is missing or unparsable.
     */
    public static final int STATE_PURCHASED = 0;
    public static final int STATE_CANCELLED = 1;
    public static final int STATE_REFUNDED = 2;

    private final String purchaseData;         // Google Play's INAPP_PURCHASE_DATA
    private final String signature;            // Google Play's INAPP_DATA_SIGNATURE
    /**
     * Lazily filled cache; it is null until getPurchaseDataJson first succeeds.
     */
    private JSONObject purchaseDataJson;       // inner JSON object of "purchaseData"

    /**
     * Create from a response bundle from Google Play
     */
    public PurchaseData(@NonNull Bundle responseBundle)
    {
        // Either field is null when the bundle lacks that key.
        purchaseData = responseBundle.getString("INAPP_PURCHASE_DATA");
        signature = responseBundle.getString("INAPP_DATA_SIGNATURE");
    }

    /**
     * Create from a purchase data (the 'INAPP_PURCHASE_DATA')
     */
    public PurchaseData(@NonNull String purchaseData)
    {
        this(purchaseData, null);
    }


    /**
     * Create from purchaseData and signature (the 'INAPP_PURCHASE_DATA' and the 'INAPP_DATA_SIGNATURE')
     */
    public PurchaseData(@NonNull String purchaseData, @Nullable String signature)
    {
        this.purchaseData = purchaseData;
        this.signature = signature;
    }

    /**
     * The arguments are concatenated into the JSON text without escaping, so they must not contain
     * quotes or backslashes. purchaseTime is written as a JSON string, and the record gets
     * STATE_CANCELLED, an empty orderId and purchaseToken, and autoRenewing false.
     */
    public static PurchaseData CreateInactiveSubscriptionData(String subscriptionId, String purchaseTime)
    {
        return new PurchaseData(
                "{\"productId\":\"" + subscriptionId + "\"," +
                        "\"orderId\":\"\"," +
                        "\"purchaseTime\":\"" + purchaseTime + "\"," +
                        "\"purchaseState\":" + PurchaseData.STATE_CANCELLED + "," +
                        "\"purchaseToken\":\"\"," +
                        "\"autoRenewing\":false}"
        );
    }

    /**
     * @return The "INAPP_PURCHASE_DATA"
     */
    @NonNull
    public String getPurchaseData()
    {
        return purchaseData;
    }

    /**
     * @return The "INAPP_DATA_SIGNATURE"
     */
    @Nullable
    public String getSignature()
    {
        return signature;
    }

    /**
     * Get purchaseData as JSONObject
     */
    @NonNull
    public JSONObject getPurchaseDataJson() throws JSONException
    {
        // Parsing runs once and later calls return the same object, so a change a caller makes to
        // it is seen by every later call and by the other methods.
        if (purchaseDataJson == null)
        {
            purchaseDataJson = new JSONObject(purchaseData);
            // The signature is added to the parsed object, so its JSON carries the signature
            // alongside the store fields.
            if (signature != null)
                purchaseDataJson.put(KEY_SIGNATURE, signature);
        }
        return purchaseDataJson;
    }

    /**
     * Convert to json object
     */
    @NonNull
    public JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();

        if (purchaseData != null)
            json.put(KEY_PURCHASE_DATA, purchaseData);

        if (signature != null)
            json.put(KEY_SIGNATURE, signature);

        // getString throws when orderId is missing, so toJson fails on such records; the synthetic
        // inactive record passes because it holds an empty string.
        json.put(KEY_ORDER_ID, getPurchaseDataJson().getString(KEY_ORDER_ID));
        return json;
    }


    /**
     * Convert to a short json object
     */
    @NonNull
    public JSONObject toShortJson() throws JSONException
    {
        JSONObject json = new JSONObject();

        JSONObject pData = getPurchaseDataJson();
        json.put(KEY_PRODUCT_ID, pData.getString(KEY_PRODUCT_ID));
        json.put(KEY_ORDER_ID, pData.getString(KEY_ORDER_ID));
        // getLong also accepts a numeric string, so the quoted purchaseTime from
        // CreateInactiveSubscriptionData still converts, e.g. "1500000000000" to 1500000000000.
        json.put(KEY_PURCHASE_TIME, pData.getLong(KEY_PURCHASE_TIME));
        json.put(KEY_PURCHASE_STATE, pData.getInt(KEY_PURCHASE_STATE));
        json.put(KEY_PURCHASE_TOKEN, pData.getString(KEY_PURCHASE_TOKEN));
        // autoRenewing is optional here and defaults to false, unlike the other keys, which throw
        // if absent.
        json.put(KEY_AUTO_RENEWING, pData.optBoolean(KEY_AUTO_RENEWING, false));

        return json;
    }


    private String getJsonString(String key)
    {
        String val = null;
        try
        {
            // Any parse or lookup failure is printed and yields null to the caller.
            val = getPurchaseDataJson().getString(key);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return val;
    }

    private int getJsonInt(String key)
    {
        int val = 0;
        try
        {
            // Any parse or lookup failure is printed and yields 0.
            val = getPurchaseDataJson().getInt(key);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return val;
    }

    @NonNull
    public String getProductId()
    {
        return getJsonString(KEY_PRODUCT_ID);
    }

    @NonNull
    public String getPurchaseToken()
    {
        return getJsonString(KEY_PURCHASE_TOKEN);
    }

    public int getPurchaseState()
    {
        return getJsonInt(KEY_PURCHASE_STATE);
    }

    public String getPurchaseTime()
    {
        // getString converts a numeric purchaseTime to its decimal text, so both real and
        // synthetic records return a string.
        return getJsonString(KEY_PURCHASE_TIME);
    }
}
