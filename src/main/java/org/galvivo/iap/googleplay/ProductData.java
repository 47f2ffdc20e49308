/*
 * Parses one store product given as a JSON string and exposes its fields through getters and two
 * JSON views. All parsing happens once, in the constructor. It reads the keys into fields and also
 * edits the parsed object, adding a currency symbol and a default product type, before keeping it
 * for toJson. toShortJson instead rebuilds a smaller object from the fields. isSubscription
 * decides whether subscription keys are read during parsing.
 */
package org.galvivo.iap.googleplay;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.Currency;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductData
{
    /**
     * Parsed product object, including the keys the constructor adds; it stays null if parsing
     * fails.
     */
    private JSONObject jsonObject;
    public static final String TAG = "HiveProductData";

    public static final String JSON_KEY_PRODUCT_TYPE = "type";

    public static final String JSON_KEY_PRODUCT_ID = "productId";
    public static final String JSON_KEY_PRODUCT_PRICE = "price";

    public static final String JSON_KEY_TITLE = "title";
    public static final String JSON_KEY_DESCRIPTION = "description";

    public static final String JSON_KEY_PRICE_VALUE = "price_amount_micros";
    public static final String JSON_KEY_CURRENCY_CODE = "price_currency_code";
    public static final String JSON_KEY_CURRENCY_SYMBOL = "price_currency_symbol";

    public static final String JSON_KEY_SUBSCRIPTION_PERIOD = "subscriptionPeriod";
    public static final String JSON_KEY_SUBSCRIPTION_TRIAL_PERIOD = "freeTrialPeriod";
    public static final String JSON_KEY_SUBSCRIPTION_INTRODUCTORY_PRICE = "introductoryPrice";
    public static final String JSON_KEY_SUBSCRIPTION_INTRODUCTORY_PRICE_VALUE = "introductoryPriceAmountMicros";
    public static final String JSON_KEY_SUBSCRIPTION_INTRODUCTORY_PRICE_PERIOD = "introductoryPricePeriod";
    public static final String JSON_KEY_SUBSCRIPTION_INTRODUCTORY_PRICE_CYCLES = "introductoryPriceCycles";

    private String sku = null;
    private String productType = null;
    private String price = null;

    private String title = null;
    private String description = null;

    private String currencyCode = null;
    private String currencySymbol = null;
    /**
     * Price in whole currency units, not micros; it stays 0.0 if parsing stops before the price is
     * read.
     */
    private Double priceValue = 0.0;

    private String subscriptionPeriod = null;
    private String freeTrialPeriod = null;

    private String introductoryPrice = null;
    private String introductoryPriceValue = null;
    private String introductoryPricePeriod = null;
    private String introductoryPriceCycles = null;

    /**
     * Required keys are read with getString and getDouble, so a missing productId, price, currency
     * code or micros value throws JSONException and ends parsing. Title and description use
     * optString and become empty strings when absent.
     */
    public ProductData(@NonNull String productJson)
    {
        try
        {
            JSONObject json = new JSONObject(productJson);
            sku = json.getString(JSON_KEY_PRODUCT_ID);
            price = json.getString(JSON_KEY_PRODUCT_PRICE);

            title = json.optString(JSON_KEY_TITLE);
            description = json.optString(JSON_KEY_DESCRIPTION);

            currencyCode = json.getString(JSON_KEY_CURRENCY_CODE);
            // Store prices come in micros, so dividing by one million turns, for example, 1990000
            // into 1.99.
            priceValue = json.getDouble(JSON_KEY_PRICE_VALUE) / 1000000;
            if (currencyCode != null)
            {
                // Currency.getInstance throws IllegalArgumentException for an unknown code, which
                // the JSONException handler below does not catch. getSymbol uses the default
                // locale, so the symbol can differ between devices.
                Currency currency = Currency.getInstance(currencyCode);
                currencySymbol = currency.getSymbol();
                json.put(JSON_KEY_CURRENCY_SYMBOL, currencySymbol);
            }
            productType = json.optString(JSON_KEY_PRODUCT_TYPE);
            // A missing type is treated as a one-time product and written back, so toJson and
            // isSubscription agree.
            if (productType == null || productType.isEmpty())
            {
                productType = "inapp";
                json.put(JSON_KEY_PRODUCT_TYPE, productType);
            }

            // Relies on productType having been set just above. Subscription fields stay null for
            // other types, and become empty strings when a key is absent.
            if (isSubscription())
            {
                subscriptionPeriod = json.optString(JSON_KEY_SUBSCRIPTION_PERIOD);
                freeTrialPeriod = json.optString(JSON_KEY_SUBSCRIPTION_TRIAL_PERIOD);

                introductoryPrice = json.optString(JSON_KEY_SUBSCRIPTION_INTRODUCTORY_PRICE);
                introductoryPriceValue = json.optString(JSON_KEY_SUBSCRIPTION_INTRODUCTORY_PRICE_VALUE);
                introductoryPricePeriod = json.optString(JSON_KEY_SUBSCRIPTION_INTRODUCTORY_PRICE_PERIOD);
                introductoryPriceCycles = json.optString(JSON_KEY_SUBSCRIPTION_INTRODUCTORY_PRICE_CYCLES);
            }
            // Assigned only after every step succeeds. After a failed parse, toJson returns null,
            // while fields read before the failure keep their values.
            jsonObject = json;
        } catch (JSONException e)
        {
            Log.e(TAG, "an error has occurred when parsing the product data: " + productJson);
            e.printStackTrace();
        }
    }

    @NonNull
    public JSONObject toJson() throws JSONException
    {
        return jsonObject;
    }

    @NonNull
    public JSONObject toShortJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put(JSON_KEY_PRODUCT_ID, sku);
        json.put(JSON_KEY_PRODUCT_PRICE, price);
        json.put(JSON_KEY_PRODUCT_TYPE, productType);
        // Stores the converted unit price under the micros key name, so a 1990000 micros price
        // appears here as 1.99.
        json.put(JSON_KEY_PRICE_VALUE, priceValue);

        if (currencyCode != null)
            json.put(JSON_KEY_CURRENCY_CODE, currencyCode);

        if (currencySymbol != null)
            json.put(JSON_KEY_CURRENCY_SYMBOL, currencySymbol);

        return json;
    }

    public boolean isSubscription()
    {
        // Exact, case-sensitive match; any other type, including the "inapp" default, counts as
        // not a subscription.
        return "subs".equals(productType);
    }

    @NonNull
    public String getSku()
    {
        return sku;
    }

    @NonNull
    public String getPrice()
    {
        return price;
    }

    @Nullable
    public String getTitle()
    {
        return title;
    }

    @Nullable
    public String getDescription()
    {
        return description;
    }

    @NonNull
    public String getCurrencyCode()
    {
        return currencyCode;
    }

    @NonNull
    public String getCurrencySymbol()
    {
        return currencySymbol;
    }

    public Double getPriceValue()
    {
        return priceValue;
    }
}
