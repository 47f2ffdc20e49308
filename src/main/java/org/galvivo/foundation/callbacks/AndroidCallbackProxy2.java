/*
 * Callback taking two values, delivered in order by UnityThreadHandler.post.
 */
package org.galvivo.foundation.callbacks;

public interface AndroidCallbackProxy2<T1, T2> {
    void onComplete(T1 val1, T2 val2);
}
