/*
 * Static debug, warning and error wrappers that run the message through String.format only when
 * varargs are present, so a message holding a literal % is logged unchanged when no args are
 * passed.
 */
package org.galvivo.foundation;

import android.support.annotation.NonNull;

/**
 * Writes to android.util.Log; the message is a String.format pattern when args are given.
 */
public final class Log {

    private Log() { }

    @NonNull
    private static String format(@NonNull String message, Object... args) {
        // For example, ("%s failed", "x") gives "x failed", while "100%" with no args is returned
        // as it is.
        return (args == null || args.length == 0) ? message : String.format(message, args);
    }

    public static void d(@NonNull String tag, @NonNull String message, Object... args) {
        android.util.Log.d(tag, format(message, args));
    }

    public static void w(@NonNull String tag, @NonNull String message, Object... args) {
        android.util.Log.w(tag, format(message, args));
    }

    public static void e(@NonNull String tag, @NonNull String message, Object... args) {
        android.util.Log.e(tag, format(message, args));
    }
}
