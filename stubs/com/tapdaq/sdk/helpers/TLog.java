// Stand-in for Tapdaq's logger: the level is logged.
package com.tapdaq.sdk.helpers;

import android.util.Log;

public class TLog {
    public static void setLoggingLevel(TLogLevel level) {
        // Only logged here, unlike Tapdaq, which sets its log level.
        Log.i("Tapdaq", "setLoggingLevel " + level);
    }
}
