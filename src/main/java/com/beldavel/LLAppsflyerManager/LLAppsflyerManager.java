package com.beldavel.LLAppsflyerManager;

import android.app.Activity;

import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper for AppsFlyer
 */
public class LLAppsflyerManager {
    private static final String TAG = LLAppsflyerManager.class.getSimpleName();

    // Variables
    private static boolean userConsent = false;

    /*
    Methods
     */
    private static LLAppsflyerManager getInstance() {
        return LLAppsflyerManager.Singleton.getInstance();
    }

    private LLAppsflyerManager() {
        LLCustomDebug.logDebug(TAG, "Create LLAppsflyerManager");
    }

    /**
     * Needs LLActivity.getSelfInstance() to be non-null, as the validator listener and tracking
     * both read the application from it.
     */
    private void initialize(String devKey, boolean debugAppsflyer) {
        LLCustomDebug.logDebug(TAG, "Initialize");

        // Reads userConsent as it stands now, so LLAppsflyerSetUserConsent must be called before
        // init; a later consent change does not reach the SDK until initialize runs again.
        AppsFlyerLib.getInstance().setDeviceTrackingDisabled(!userConsent);
        AppsFlyerLib.getInstance().setCollectAndroidID(userConsent);

        // Set up app validation for in-apps
        AppsFlyerLib.getInstance().registerValidatorListener(
                getCurrentActivity().getApplicationContext(), new AppsFlyerInAppPurchaseValidatorListener() {
            @Override
            public void onValidateInApp() {
                LLCustomDebug.logDebug(TAG, "onValidateInApp");
            }

            @Override
            public void onValidateInAppFailure(String error) {
                LLCustomDebug.logDebug(TAG, "onValidateInAppFailure " + error);
            }
        });

        // Start tracking
        AppsFlyerLib.getInstance().startTracking(getCurrentActivity().getApplication(), devKey);
        // Debug logging is switched only after startTracking, so output from the start call itself
        // follows the SDK default.
        AppsFlyerLib.getInstance().setDebugLog(debugAppsflyer);
    }

    /**
     * Only parameterKeys.length drives the loop and size is used just for the log line; a values
     * array shorter than the keys throws ArrayIndexOutOfBoundsException, and a repeated key keeps
     * its last value.
     */
    private void logRichEvent(String name, int size, String[] parameterKeys, String[] parameterValues) {
        LLCustomDebug.logDebug(TAG, "logEvent " + name + ", numParameters " + size);
        Map<String, Object> params = new HashMap<>();
        // If either array is null the event is still sent, with an empty parameter map.
        if (parameterKeys != null && parameterValues != null) {
            for (int i = 0; i < parameterKeys.length; i++) {
                params.put(parameterKeys[i], parameterValues[i]);
                LLCustomDebug.logDebug(TAG, "Key: " + parameterKeys[i] + "; value: " + parameterValues[i]);
            }
        }
        AppsFlyerLib.getInstance().trackEvent(getCurrentActivity(), name, params);
    }

    /**
     * The argument order here differs from the SDK call: price is passed before currency, so
     * callers must keep the two distinct.
     */
    private void logPurchase(String publicKey, String signature, String purchaseData,
                             String currency, String price) {
        LLCustomDebug.logDebug(TAG, "logPurchase " + price + " " + currency + "\n" +
                "publicKey: " + publicKey + "\n" +
                "dataSignature: " + signature + "\n" +
                "purchaseData: " + purchaseData);

        AppsFlyerLib.getInstance().validateAndTrackInAppPurchase(
                getCurrentActivity().getApplicationContext(),
                publicKey,
                signature,
                purchaseData,
                price,
                currency,
                null);
    }

    private String getUserID() {
        return AppsFlyerLib.getInstance().getAppsFlyerUID(getCurrentActivity());
    }

    private Activity getCurrentActivity() {
        return LLActivity.getSelfInstance();
    }

    /**
     * Only stores the flag; it takes effect at the next initialize.
     */
    private void setConsent(boolean consent) {
        LLCustomDebug.logDebug(TAG, "Set user consent : " + consent);
        userConsent = consent;
    }

    /**
     * Initialize Appsflyer SDK
     *
     * @param strApiKey             (String) - API key of your app
     * @param boolDebugAppsflyer    (boolean)- Enable/disable debug log
     */
    public static void LLAppsflyerInit(String strApiKey, boolean boolDebugAppsflyer) {
        LLAppsflyerManager.getInstance().initialize(strApiKey, boolDebugAppsflyer);
    }

    /**
     * Set GDPR
     *
     * @param isConsentAvailable    (boolean) - Configure info about user consent
     */
    public static void LLAppsflyerSetUserConsent(boolean isConsentAvailable) {
        LLAppsflyerManager.getInstance().setConsent(isConsentAvailable);
    }

    /**
     * Rich event logging
     *
     * @param strEventName          (String)    - Name of event
     * @param numParameters         (int)       - Number of parameters
     * @param arrParametersName     (String[])  - Array name of parameters's
     * @param arrParametersValue    (String[])  - Array of values of parameters
     */
    public static void LLAppsflyerLogRichEvent(String strEventName, int numParameters, String[] arrParametersName, String[] arrParametersValue) {
        LLAppsflyerManager.getInstance().logRichEvent(strEventName, numParameters, arrParametersName, arrParametersValue);
    }

    /**
     * Log purchase
     * NOTE: Helps analyze your revenue by segmenting it by various dimensions (such as Campaign or ad-set).
     *
     * @param strKey          (String) - Your app's public key
     * @param strSign         (String) - Purchase data signature
     * @param strPurchaseData (String) - Purchase data
     * @param strType         (String) - Currency code
     * @param strValue        (String) - Currency amount
     */
    public static void LLAppsflyerLogPurchase(String strKey, String strSign, String strPurchaseData, String strType, String strValue) {
        LLAppsflyerManager.getInstance().logPurchase(strKey, strSign, strPurchaseData, strType, strValue);
    }

    /**
     * Return AppsFlyer user id
     */
    public static String LLAppsflyerGetUserID() {
        return LLAppsflyerManager.getInstance().getUserID();
    }

    /**
     * Holder idiom: the instance is built lazily on first getInstance and thread-safely by class
     * initialization.
     */
    private static class Singleton {
        private static final LLAppsflyerManager instance = new LLAppsflyerManager();

        private static LLAppsflyerManager getInstance() {
            return instance;
        }
    }
}
