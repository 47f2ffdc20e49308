/*
 * An instance serves one request code, and every callback except onRequestPermissionsResult is
 * empty. Before any mapping, a matching result unregisters the listener from Foundation. Each
 * state is then chosen from the grant result and Foundation's rationale check.
 */
package org.galvivo.foundation;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Waits for the result of one permissions request, then removes itself and hands the handler the
 * grant results with a permission state for each.
 */
final class RequestPermissionsListener implements ActivityLifecycleListener {

    private final int requestCode;
    @Nullable
    private final RequestPermissionsHandler handler;

    RequestPermissionsListener(int requestCode, @Nullable RequestPermissionsHandler handler) {
        this.requestCode = requestCode;
        this.handler = handler;
    }

    @Override public void onCreate() { }
    @Override public void onStart() { }
    @Override public void onResume() { }
    @Override public void onPause() { }
    @Override public void onStop() { }
    @Override public void onDestroy() { }
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) { }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A result for another request code leaves this listener registered, waiting for its own
        // code.
        if (requestCode != this.requestCode) {
            return;
        }

        // Removed before the handler runs, and even when there is no handler, so a later result
        // with the same code no longer reaches it.
        Foundation.removeActivityLifecycleListener(this);
        if (handler != null) {
            final int[] states = new int[permissions.length];
            // Indexes grantResults by the position in permissions, so the two arrays are read as
            // parallel.
            for (int i = 0; i < permissions.length; ++i) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    states[i] = Foundation.PERMISSION_STATE_GRANTED;
                } else if (Foundation.shouldShowRequestPermissionRationale(permissions[i])) {
                    states[i] = Foundation.PERMISSION_STATE_UNAUTHORIZED;
                } else {
                    states[i] = Foundation.PERMISSION_STATE_DENIED;
                }
            }
            handler.onComplete(permissions, grantResults, states);
        }
    }
}
