/*
 * Reads the request code and a PendingIntent from the intent that launched it, and starts the
 * intent sender for a result. It forwards whatever result comes back to IapService's active
 * service and then finishes. A launch failure is reported through the same path, as
 * RESULT_CANCELED with null data.
 */
package org.galvivo.iap.googleplay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import org.galvivo.foundation.Log;

/**
 * See-through activity that launches the store's buy intent and hands its answer to the active
 * IapService.
 */
public class IapActivity extends Activity {

    private int requestCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestCode = getIntent().getIntExtra("requestCode", 0);
        // Skipped when the activity is recreated from saved state, so the buy flow is not launched
        // twice. The request code is still read again from the intent on recreation.
        if (savedInstanceState == null) {
            PendingIntent pendingIntent = getIntent().getParcelableExtra("pendingIntent");
            try {
                startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                Log.e(IapService.TAG, "failed to launch the buy intent: " + e.getLocalizedMessage());
                onActivityResult(requestCode, RESULT_CANCELED, null);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        IapService service = IapService.getActiveService();
        // When there is no active service the result is dropped, but the activity still finishes.
        if (service != null) {
            service.handleActivityResult(requestCode, resultCode, data);
        }
        finish();
    }
}
