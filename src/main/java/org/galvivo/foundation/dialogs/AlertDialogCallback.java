package org.galvivo.foundation.dialogs;

/**
 * Receives the result code of the alert dialog's button or Back key, on the Unity thread.
 */
public interface AlertDialogCallback {
    /**
     * result is one of the codes the caller passed to AlertDialog.show.
     */
    void onResult(int result);
}
