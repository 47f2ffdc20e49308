// Stand-in for IronSource's integration check: the stand-in SDK is whole, so it logs a verified
// integration for the app.
package com.ironsource.mediationsdk.integration;

import android.app.Activity;
import android.util.Log;

public class IntegrationHelper {
    public static void validateIntegration(Activity activity) {
        // Always VERIFIED here, unlike IronSource, which checks each adapter and logs what is
        // missing.
        Log.i("IronSource", "Integration of " + activity.getPackageName() + ": VERIFIED");
    }
}
