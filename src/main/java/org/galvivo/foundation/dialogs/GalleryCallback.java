/*
 * Receives a gallery save result code and an optional text value.
 */
package org.galvivo.foundation.dialogs;

import android.support.annotation.Nullable;

public interface GalleryCallback {
    void onComplete(int resultCode, @Nullable String resultValue);
}
