/*
 * Callback taking one value, delivered by UnityThreadHandler on its looper thread.
 */
package org.galvivo.foundation.callbacks;

public interface AndroidCallbackProxy1<T1> {
    void onComplete(T1 val1);
}
