package com.beldavel.LLActivity.util;

import android.os.Handler;
import android.os.Looper;

import com.beldavel.LLActivity.ILLLibSetCallback;

/**
 * Hands a manager's callback values on to the game's ILLLibSetCallback; with no callback set it
 * does nothing.
 */
public class BeldaVelCallbackProxy {

    public enum HandlerMode {
        /**
         * Delivers each call, in order, on the Looper of the thread that set the callback; a
         * thread with no Looper gets the call directly.
         */
        SaveThread
    }

    /**
     * Null until setCallback is called. While it is null, every OnCallback is dropped.
     */
    private ILLLibSetCallback callback;
    private Handler handler;

    public BeldaVelCallbackProxy() {
    }

    public BeldaVelCallbackProxy(ILLLibSetCallback callback, HandlerMode mode) {
        setCallback(callback, mode);
    }

    public void setCallback(ILLLibSetCallback callback, HandlerMode mode) {
        this.callback = callback;
        Looper looper = Looper.myLooper();
        // Takes the Looper of the thread calling setCallback, not of the thread that later calls
        // OnCallback. A null mode, like a thread without a Looper, delivers directly on the
        // caller's thread.
        handler = (mode == HandlerMode.SaveThread && looper != null) ? new Handler(looper) : null;
    }

    private void deliver(final Runnable call) {
        // Checked when the call is handed on. A posted call reads the field again when it runs.
        if (callback == null) {
            return;
        }
        if (handler != null) {
            // Posting keeps the calls in order and returns before the callback runs.
            handler.post(call);
        } else {
            call.run();
        }
    }

    public void OnCallback() {
        deliver(new Runnable() {
            @Override public void run() { callback.OnCallback(); }
        });
    }

    public void OnCallback(final boolean value) {
        deliver(new Runnable() {
            @Override public void run() { callback.OnCallback(value); }
        });
    }

    public void OnCallback(final int value) {
        deliver(new Runnable() {
            @Override public void run() { callback.OnCallback(value); }
        });
    }

    public void OnCallback(final int value, final boolean flag) {
        deliver(new Runnable() {
            @Override public void run() { callback.OnCallback(value, flag); }
        });
    }

    public void OnCallback(final String value, final boolean flag) {
        deliver(new Runnable() {
            @Override public void run() { callback.OnCallback(value, flag); }
        });
    }
}
