/*
 * Bridges static calls into the Tenjin SDK: each public static entry point fetches one lazily
 * created instance and forwards to a private method, which gets the SDK object for the current
 * LLActivity and the stored API key. Consent is held in a static flag until initialization reads
 * it to opt in or out before connecting, so the consent call must come before the init call to
 * take effect. Creating the instance also registers a resume handler on LLActivity that reconnects
 * on each resume, using the key last passed to initialization.
 */
package com.beldavel.LLTenjinManager;

import android.app.Activity;

import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.ActivityListenerImpl;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.tenjin.android.TenjinSDK;

public class LLTenjinManager {
    private static final String TAG = LLTenjinManager.class.getSimpleName();

    /**
     * Every public entry point goes through here, so the first call of any kind builds the
     * instance and registers the resume handler.
     */
    private static LLTenjinManager getInstance()
    {
        return LLTenjinManager.Singleton.getInstance();
    }

    /**
     * Holder class: the instance is built when this class is first loaded, on the first
     * getInstance call, and the JVM's class initialization runs that construction once.
     */
    private static class Singleton
    {
        private static final LLTenjinManager instance = new LLTenjinManager();
        private static LLTenjinManager getInstance()
        {
            return instance;
        }
    }

    private LLTenjinManager()
    {
        LLCustomDebug.logDebug(TAG, "Create LLTenjinManager");
        // Registered once per instance; the handler reads the static apiKey when a resume happens,
        // not at registration, so it uses the key from the latest initialize.
        LLActivity.getSelfInstance().AddHandler(new ActivityListenerImpl() {
            @Override
            public void onResume()
            {
                TenjinSDK.getInstance(getCurrentActivity(), apiKey).connect();
            }
        });
    }

    private static String apiKey = "";

    /**
     * Stays false until setConsent runs, so initializing without a prior consent call opts the
     * user out.
     */
    private static boolean userConsent = false;

    private void initialize(String apiKey)
    {
        LLCustomDebug.logDebug(TAG, "Initialize");
        LLTenjinManager.apiKey = apiKey;
        // The consent choice is applied to this SDK object before connect, so the connection
        // starts with it.
        final TenjinSDK instance = TenjinSDK.getInstance(getCurrentActivity(), apiKey);
        if (userConsent)
        {
            instance.optIn();
        }
        else
        {
            instance.optOut();
        }
        instance.connect();
    }

    private void completeTransaction(String productName, String currencyCode, int quantity, String unitPrice)
    {
        // unitPrice arrives as text and is parsed here, so "1.99" becomes 1.99; text that is not a
        // number throws NumberFormatException back to the caller.
        TenjinSDK.getInstance(getCurrentActivity(), apiKey).transaction(productName, currencyCode, quantity, Double.parseDouble(unitPrice));
    }

    private void completeTransaction(String productId, String currencyCode, int quantity, String unitPrice, String purchaseData, String signature)
    {
        LLCustomDebug.logDebug(TAG, "completeTransaction " + productId + " " + unitPrice + " " + currencyCode + "\n" + "purchaseData: " + purchaseData + "\n" + "signature: " + signature);
        TenjinSDK.getInstance(getCurrentActivity(), apiKey).transaction(productId, currencyCode, quantity, Double.parseDouble(unitPrice), purchaseData, signature);
    }

    private void logEvent(String logName)
    {
        LLCustomDebug.logDebug(TAG, "logEvent " + logName);
        TenjinSDK.getInstance(getCurrentActivity(), apiKey).eventWithName(logName);
    }
    private void logEventWithParam(String logName, String logParam)
    {
        LLCustomDebug.logDebug(TAG, "logEvent " + logName + " with param " + logParam);
        TenjinSDK.getInstance(getCurrentActivity(), apiKey).eventWithNameAndValue(logName, logParam);
    }

    // ----------------------------------------------- util -----------------------------------------------
    private Activity getCurrentActivity()
    {
        // The LLActivity singleton serves as the activity for every SDK call in this class.
        return LLActivity.getSelfInstance();
    }

    private void setConsent(boolean consentFlag)
    {
        LLCustomDebug.logDebug(TAG, "Set user consent : " + consentFlag);
        // Only stored; it takes effect at the next initialize call, not on an already connected
        // SDK.
        userConsent = consentFlag;
    }

    // ----------------------------------------------- remote call -----------------------------------------------
    public static void LLTenjinManagerInit(String apiKey)
    {
        getInstance().initialize(apiKey);
    }

    public static void LLTenjinManagerSetUserConsent(boolean consentFlag)
    {
        getInstance().setConsent(consentFlag);
    }

    public static void LLTenjinManagerLogEvent(String logName)
    {
        getInstance().logEvent(logName);
    }

    public static void LLTenjinManagerLogEventWithParam(String logName, String logParam)
    {
        getInstance().logEventWithParam(logName, logParam);
    }

    public static void LLTenjinManagerCompleteTransaction(String productName, String currencyCode, int quantity, String unitPrice)
    {
        getInstance().completeTransaction(productName, currencyCode, quantity, unitPrice);
    }

    public static void LLTenjinManagerCompleteTransaction(String productId, String currencyCode, int quantity, String unitPrice, String purchaseData, String transactionId)
    {

        getInstance().completeTransaction(productId, currencyCode, quantity, unitPrice, purchaseData, transactionId);
    }
}
