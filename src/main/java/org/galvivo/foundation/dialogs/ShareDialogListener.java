/*
 * Only onActivityResult does any work; the other lifecycle callbacks are empty. A result is
 * handled only when its request code matches, and the file is deleted only when cleanup was asked
 * and a file was given. The Activity result code is mapped to one of three share result codes:
 * RESULT_OK gives OK, RESULT_CANCELED gives CANCELLED, and anything else gives FAILED.
 */
package org.galvivo.foundation.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;

import org.galvivo.foundation.ActivityLifecycleListener;
import org.galvivo.foundation.Foundation;
import org.galvivo.foundation.UnityThreadHandler;
import org.galvivo.foundation.callbacks.AndroidCallbackProxy1;

/**
 * Waits for the share chooser's result, then removes itself, deletes a temporary file and posts
 * the SHARE_DIALOG_RESULT_* code to the callback.
 */
final class ShareDialogListener implements ActivityLifecycleListener {

    private final int requestCode;
    @Nullable
    private final File file;
    private final boolean cleanupAfterClose;
    @Nullable
    private final AndroidCallbackProxy1<Integer> callback;

    ShareDialogListener(int requestCode, @Nullable File file, boolean cleanupAfterClose,
                        @Nullable AndroidCallbackProxy1<Integer> callback) {
        this.requestCode = requestCode;
        this.file = file;
        this.cleanupAfterClose = cleanupAfterClose;
        this.callback = callback;
    }

    @Override public void onCreate() { }
    @Override public void onStart() { }
    @Override public void onResume() { }
    @Override public void onPause() { }
    @Override public void onStop() { }
    @Override public void onDestroy() { }
    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) { }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for another request code is ignored, and the listener stays registered.
        if (requestCode != this.requestCode) {
            return;
        }

        // Unregistered before any other work, so a later result with the same code no longer
        // reaches this listener.
        Foundation.removeActivityLifecycleListener(this);
        if (cleanupAfterClose && file != null) {
            // The boolean that delete returns is ignored, so a file that cannot be deleted is left
            // in place without notice.
            file.delete();
        }

        // FAILED is the fallback: RESULT_CANCELED (0) becomes CANCELLED, while a custom code such
        // as 5 stays FAILED.
        int result = ShareDialog.SHARE_DIALOG_RESULT_FAILED;
        if (resultCode == Activity.RESULT_OK) {
            result = ShareDialog.SHARE_DIALOG_RESULT_OK;
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = ShareDialog.SHARE_DIALOG_RESULT_CANCELLED;
        }
        // The callback is passed on even when it is null, and it runs through UnityThreadHandler
        // rather than inside this activity-result call.
        UnityThreadHandler.post(callback, result);
    }
}
