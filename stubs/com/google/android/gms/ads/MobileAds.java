// Stand-in for Google Mobile Ads' MobileAds: initialization is only logged.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
        // Only logged here, unlike Google's call, which starts the SDK.
        Log.i("MobileAds", "initialize " + applicationId);
    }
}
