/*
 * Callback taking eight values, delivered in order by UnityThreadHandler.post.
 */
package org.galvivo.foundation.callbacks;

public interface AndroidCallbackProxy8<T1, T2, T3, T4, T5, T6, T7, T8> {
    void onComplete(T1 val1, T2 val2, T3 val3, T4 val4, T5 val5, T6 val6, T7 val7, T8 val8);
}
