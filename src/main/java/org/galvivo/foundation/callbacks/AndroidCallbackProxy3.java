/*
 * Callback taking three values, delivered in order by UnityThreadHandler.post.
 */
package org.galvivo.foundation.callbacks;

public interface AndroidCallbackProxy3<T1, T2, T3> {
    void onComplete(T1 val1, T2 val2, T3 val3);
}
