/*
 * Static typed getters and setters over one private preferences file, each taking a Context to
 * open it. A getter returns the given default when the key is absent, and a setter commits its
 * single value with apply.
 */
package com.beldavel.LLActivity.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The managers' values, kept in one SharedPreferences file of the app.
 */
public final class LLCustomPreferences {

    /**
     * Every value from every manager shares this one file, so keys must not collide.
     */
    private static final String PREFERENCES_NAME = "LLCustomPreferences";

    private LLCustomPreferences() {
    }

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A key that was stored with another type makes the underlying getter throw
     * ClassCastException.
     */
    public static int getInt(Context context, String key, int defaultValue) {
        return get(context).getInt(key, defaultValue);
    }

    /**
     * apply updates the in-memory copy at once and writes to disk in the background, so a getInt
     * right after putInt already sees the new value.
     */
    public static void putInt(Context context, String key, int value) {
        get(context).edit().putInt(key, value).apply();
    }

    public static String getString(Context context, String key, String defaultValue) {
        return get(context).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        get(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return get(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        get(context).edit().putBoolean(key, value).apply();
    }
}
