// Stand-in for Chartboost, mediated by IronSource: the data collection restriction is logged.
package com.chartboost.sdk;

import android.content.Context;
import android.util.Log;

public class Chartboost {
    public static void restrictDataCollection(Context context, boolean restrict) {
        // Only logged here, unlike Chartboost, which applies the restriction.
        Log.i("Chartboost", "restrictDataCollection " + restrict);
    }
}
