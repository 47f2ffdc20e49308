/*
 * Turns alert dialog button presses and the back key into integer result codes chosen by the
 * creator, and delivers them to an optional AlertDialogCallback. onClick maps the three standard
 * buttons to their configured codes and any other `which` value to 0. onKey handles only the back
 * key, and only when a nonzero cancel code was given; in that case it dismisses the dialog itself.
 * Both paths end in reportResult, which wraps the callback in a Runnable handed to
 * UnityThreadHandler.post, so onResult is never invoked inside the dialog's own listener call.
 */
package org.galvivo.foundation.dialogs;

import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.view.KeyEvent;

import org.galvivo.foundation.UnityThreadHandler;

class AlertDialogListener implements DialogInterface.OnClickListener, DialogInterface.OnKeyListener {

    private final int positiveResult;
    private final int negativeResult;
    private final int neutralResult;
    /**
     * Zero switches off back-key handling in onKey, leaving the key unconsumed.
     */
    private final int cancelResult;
    /**
     * May be null; results are then computed but dropped.
     */
    private final AlertDialogCallback callback;

    public AlertDialogListener(int positiveResult, int negativeResult, int neutralResult, int cancelResult, @Nullable AlertDialogCallback callback) {
        this.positiveResult = positiveResult;
        this.negativeResult = negativeResult;
        this.neutralResult = neutralResult;
        this.cancelResult = cancelResult;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch(which){
            case DialogInterface.BUTTON_POSITIVE:
                reportResult(positiveResult);
                break;

            case DialogInterface.BUTTON_NEUTRAL:
                reportResult(neutralResult);
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                reportResult(negativeResult);
                break;

            default:
                // Any other `which`, such as a list item index, reports 0 instead of a configured
                // code.
                reportResult(0);
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && cancelResult != 0) {
            dialog.dismiss();
            reportResult(cancelResult);
            // Returning true marks the key as consumed.
            return true;
        }

        return false;
    }

    private void reportResult(final int result) {
        if (callback != null) {
            UnityThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(result);
                }
            });
        }
    }

}
