package org.galvivo.foundation.dialogs;

public interface GalleryPermissionsCallback {
    /**
     * Receives SHARE_DIALOG_RESULT_OK, SHARE_DIALOG_RESULT_UNDEFINED or 2 from the storage
     * permission check.
     */
    void onComplete(int resultCode);
}
