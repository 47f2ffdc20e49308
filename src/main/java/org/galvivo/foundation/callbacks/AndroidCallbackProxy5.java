/*
 * Callback taking five values, delivered in order by UnityThreadHandler.post.
 */
package org.galvivo.foundation.callbacks;

public interface AndroidCallbackProxy5<T1, T2, T3, T4, T5> {
    void onComplete(T1 val1, T2 val2, T3 val3, T4 val4, T5 val5);
}
