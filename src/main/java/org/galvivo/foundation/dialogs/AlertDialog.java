/*
 * Builds and shows the dialog inside a runnable posted to the main thread, so show may be called
 * from any thread and returns before the dialog exists. One AlertDialogListener, given all four
 * result codes and the callback, is attached as the key listener and as the listener of each
 * button that is present.
 */
package org.galvivo.foundation.dialogs;

import android.support.annotation.Nullable;

import org.galvivo.foundation.Foundation;
import org.galvivo.foundation.MainThreadHandler;

/**
 * Shows an alert dialog over the root activity; its buttons and Back key report the caller's
 * result codes through AlertDialogListener.
 */
public final class AlertDialog {

    private AlertDialog() {
    }

    /**
     * A null label leaves that button out.
     */
    public static void show(@Nullable final String title, @Nullable final String message,
                            @Nullable final String positiveLabel, final int positiveResult,
                            @Nullable final String negativeLabel, final int negativeResult,
                            @Nullable final String neutralLabel, final int neutralResult,
                            final int cancelResult, @Nullable final AlertDialogCallback callback) {
        // All arguments are final so that the runnable can capture them, and they are read only
        // when it runs.
        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialogListener listener = new AlertDialogListener(positiveResult, negativeResult, neutralResult, cancelResult, callback);
                // The root activity is looked up when the runnable runs, not when show is called.
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Foundation.getRootActivity())
                        .setTitle(title)
                        .setMessage(message)
                        .setOnKeyListener(listener);
                // For example, with only positive and negative labels the dialog has two buttons,
                // and neutralResult can never be reported by a button.
                if (positiveLabel != null) {
                    builder.setPositiveButton(positiveLabel, listener);
                }
                if (negativeLabel != null) {
                    builder.setNegativeButton(negativeLabel, listener);
                }
                if (neutralLabel != null) {
                    builder.setNeutralButton(neutralLabel, listener);
                }
                // Creates the dialog and displays it in one step.
                builder.show();
            }
        });
    }
}
