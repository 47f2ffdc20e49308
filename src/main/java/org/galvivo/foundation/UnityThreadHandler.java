/*
 * Moves work and results onto the thread of one stored Looper. setLooper stores the Looper,
 * getHandler wraps it in a single cached Handler on first use, and every post overload queues a
 * Runnable on that Handler, so the handler or callback runs later on that thread and never inside
 * the post call. Because this state is static and shared, setLooper must run before the first
 * post; once the Handler exists, a new Looper changes what isInThread compares against but not
 * where posts are delivered. Every overload queues nothing when given a null handler or callback,
 * and the string and JSON overloads turn a null payload into "".
 */
package org.galvivo.foundation;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonObject;

import org.galvivo.foundation.callbacks.AndroidCallbackProxy0;
import org.galvivo.foundation.callbacks.AndroidCallbackProxy1;
import org.galvivo.foundation.callbacks.AndroidCallbackProxy2;
import org.galvivo.foundation.callbacks.AndroidCallbackProxy3;
import org.galvivo.foundation.callbacks.AndroidCallbackProxy4;
import org.galvivo.foundation.callbacks.AndroidCallbackProxy5;
import org.galvivo.foundation.callbacks.AndroidCallbackProxy6;
import org.galvivo.foundation.callbacks.AndroidCallbackProxy7;
import org.galvivo.foundation.callbacks.AndroidCallbackProxy8;
import org.json.JSONObject;

public final class UnityThreadHandler {
    /**
     * Looper whose thread runs every posted Runnable; it stays null until setLooper is called.
     */
    private static Looper looper;
    /**
     * Built from looper on first use and reused for all later posts.
     */
    private static Handler handler;

    /**
     * Private constructor: the class holds only static members and is never instantiated.
     */
    private UnityThreadHandler() { }

    /**
     * Only affects where posts go if it runs before getHandler first builds the Handler, because
     * that Handler is cached and never rebuilt.
     */
    public static void setLooper(@NonNull Looper looper) {
        UnityThreadHandler.looper = looper;
    }

    /**
     * Compares the calling thread's Looper with the stored one. If setLooper was never called,
     * looper is null, so a thread with no Looper of its own also gets true, because
     * Looper.myLooper() returns null there (null == null).
     */
    public static boolean isInThread() {
        return Looper.myLooper() == looper;
    }

    /**
     * Uses the Looper stored at the moment of the first call; later calls return that same
     * instance even if looper has changed since.
     */
    @NonNull
    private static Handler getHandler() {
        if (handler == null) {
            handler = new Handler(looper);
        }
        return handler;
    }

    /**
     * The Runnable is queued behind any messages already waiting, even when the caller is already
     * on the looper's thread.
     */
    public static void post(@NonNull Runnable r) {
        getHandler().post(r);
    }

    /**
     * A null message reaches onComplete as "", so the receiver never has to check for null.
     */
    public static void post(final @Nullable UnityMessageHandler handler, final @Nullable String message) {
        if (handler != null) {
            getHandler().post(new Runnable() {
                @Override public void run() {
                    handler.onComplete(message != null ? message : "");
                }
            });
        }
    }

    public static void post(final @Nullable UnityMessageHandler handler, final @Nullable JSONObject json) {
        if (handler != null) {
            // Serialized now, on the caller's thread, so changes made to json after posting do not
            // reach the message; a null json is sent as "".
            final String text = json != null ? json.toString() : "";
            getHandler().post(new Runnable() {
                @Override public void run() {
                    handler.onComplete(text);
                }
            });
        }
    }

    /**
     * Same as the JSONObject overload but for a Gson JsonObject; the text is fixed at the time of
     * posting, not when the Runnable runs.
     */
    public static void post(final @Nullable UnityMessageHandler handler, final @Nullable JsonObject json) {
        if (handler != null) {
            final String text = json != null ? json.toString() : "";
            getHandler().post(new Runnable() {
                @Override public void run() {
                    handler.onComplete(text);
                }
            });
        }
    }

    /**
     * Calls the callback with no arguments on the looper's thread.
     */
    public static void post(final @Nullable AndroidCallbackProxy0 callback) {
        if (callback != null) {
            getHandler().post(new Runnable() {
                @Override public void run() {
                    callback.onComplete();
                }
            });
        }
    }

    /**
     * The value reference is captured, not copied, so the callback sees the object's state when it
     * runs, not when it was posted; a null value is passed through unchanged.
     */
    public static <T1> void post(final @Nullable AndroidCallbackProxy1<T1> callback,
                                 final T1 val1) {
        if (callback != null) {
            getHandler().post(new Runnable() {
                @Override public void run() {
                    callback.onComplete(val1);
                }
            });
        }
    }

    /**
     * Two-value form, with the same capture and null rules as the one-value overload.
     */
    public static <T1, T2> void post(final @Nullable AndroidCallbackProxy2<T1, T2> callback,
                                     final T1 val1,
                                     final T2 val2) {
        if (callback != null) {
            getHandler().post(new Runnable() {
                @Override public void run() {
                    callback.onComplete(val1, val2);
                }
            });
        }
    }

    /**
     * Three-value form; the values are handed over in the order given.
     */
    public static <T1, T2, T3> void post(final @Nullable AndroidCallbackProxy3<T1, T2, T3> callback,
                                         final T1 val1,
                                         final T2 val2,
                                         final T3 val3) {
        if (callback != null) {
            getHandler().post(new Runnable() {
                @Override public void run() {
                    callback.onComplete(val1, val2, val3);
                }
            });
        }
    }

    /**
     * Four-value form; each value keeps its position in the onComplete call.
     */
    public static <T1, T2, T3, T4> void post(final @Nullable AndroidCallbackProxy4<T1, T2, T3,
                                                    T4> callback,
                                             final T1 val1,
                                             final T2 val2,
                                             final T3 val3,
                                             final T4 val4) {
        if (callback != null) {
            getHandler().post(new Runnable() {
                @Override public void run() {
                    callback.onComplete(val1, val2, val3, val4);
                }
            });
        }
    }

    /**
     * Five-value form, with the same reference capture as the smaller forms.
     */
    public static <T1, T2, T3, T4, T5> void post(final @Nullable AndroidCallbackProxy5<T1, T2, T3,
                                                    T4, T5> callback,
                                                 final T1 val1,
                                                 final T2 val2,
                                                 final T3 val3,
                                                 final T4 val4,
                                                 final T5 val5) {
        if (callback != null) {
            getHandler().post(new Runnable() {
                @Override public void run() {
                    callback.onComplete(val1, val2, val3, val4, val5);
                }
            });
        }
    }

    /**
     * Six-value form; a null callback queues nothing.
     */
    public static <T1, T2, T3, T4, T5, T6> void post(final @Nullable AndroidCallbackProxy6<T1, T2,
                                                     T3, T4, T5, T6> callback,
                                                 final T1 val1,
                                                 final T2 val2,
                                                 final T3 val3,
                                                 final T4 val4,
                                                 final T5 val5,
                                                 final T6 val6) {
        if (callback != null) {
            getHandler().post(new Runnable() {
                @Override public void run() {
                    callback.onComplete(val1, val2, val3, val4, val5, val6);
                }
            });
        }
    }

    /**
     * Seven-value form; the values are forwarded unchanged on the looper's thread.
     */
    public static <T1, T2, T3, T4, T5, T6, T7> void post(final @Nullable AndroidCallbackProxy7<T1,
                                                    T2, T3, T4, T5, T6, T7> callback,
                                                     final T1 val1,
                                                     final T2 val2,
                                                     final T3 val3,
                                                     final T4 val4,
                                                     final T5 val5,
                                                     final T6 val6,
                                                     final T7 val7) {
        if (callback != null) {
            getHandler().post(new Runnable() {
                @Override public void run() {
                    callback.onComplete(val1, val2, val3, val4, val5, val6, val7);
                }
            });
        }
    }

    /**
     * Eight-value form, the largest arity the callbacks package provides.
     */
    public static <T1, T2, T3, T4, T5, T6, T7, T8> void post(final @Nullable AndroidCallbackProxy8<T1,
                                                     T2, T3, T4, T5, T6, T7, T8> callback,
                                                             final T1 val1,
                                                             final T2 val2,
                                                             final T3 val3,
                                                             final T4 val4,
                                                             final T5 val5,
                                                             final T6 val6,
                                                             final T7 val7,
                                                             final T8 val8) {
        if (callback != null) {
            getHandler().post(new Runnable() {
                @Override public void run() {
                    callback.onComplete(val1, val2, val3, val4, val5, val6, val7, val8);
                }
            });
        }
    }
}
