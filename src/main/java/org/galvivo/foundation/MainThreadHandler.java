/*
 * isInThread compares the caller's Looper with the main one. post builds a new Handler on each
 * call and queues the runnable, even when the caller is already on the main thread.
 */
package org.galvivo.foundation;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

/**
 * Runs work on the main looper's thread.
 */
public final class MainThreadHandler {

    private MainThreadHandler() { }

    public static boolean isInThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void post(@NonNull Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
