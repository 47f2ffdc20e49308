package org.galvivo.foundation;

/**
 * Receives the result of a runtime permissions request.
 */
public interface RequestPermissionsHandler {
    /**
     * Called with the permissions asked for and their matching grant results.
     */
    void onComplete(String[] permissions, int[] grantResults, int[] completeOn);
}
