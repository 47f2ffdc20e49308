/*
 * Receives one string reply; UnityThreadHandler's post overloads always pass it a non-null string.
 */
package org.galvivo.foundation;

import android.support.annotation.NonNull;

public interface UnityMessageHandler {
    void onComplete(@NonNull String message);
}
