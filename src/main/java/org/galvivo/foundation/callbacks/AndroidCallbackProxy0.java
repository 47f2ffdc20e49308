/*
 * Callback with no arguments, run by UnityThreadHandler on its looper thread.
 */
package org.galvivo.foundation.callbacks;

public interface AndroidCallbackProxy0 {
    void onComplete();
}
