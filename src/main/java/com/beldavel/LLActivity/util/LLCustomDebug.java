/*
 * Passes a tag and a message straight to Android's debug log, and cannot be instantiated.
 */
package com.beldavel.LLActivity.util;

import android.util.Log;

public final class LLCustomDebug {

    private LLCustomDebug() {
    }

    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }
}
