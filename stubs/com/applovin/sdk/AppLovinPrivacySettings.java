// Stand-in for AppLovin's privacy settings, mediated by IronSource: the consent is logged.
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

public class AppLovinPrivacySettings {
    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
        // Only logged here, unlike AppLovin, which records the consent.
        Log.i("AppLovin", "setHasUserConsent " + hasUserConsent);
    }
}
