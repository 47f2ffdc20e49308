package org.galvivo.foundation.dialogs;

public interface GalleryPermissionsCallback {
    /**
     * Receives SHARE_DIALOG_RESULT_OK, SHARE_DIALOG_RESULT_UNDEFINED or
     * SHARE_DIALOG_RESULT_CANCELLED from the storage permission check.
     */
    void onComplete(int resultCode);
}
