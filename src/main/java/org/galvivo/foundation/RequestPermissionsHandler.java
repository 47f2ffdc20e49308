package org.galvivo.foundation;

/**
 * Receives the result of a runtime permissions request.
 */
public interface RequestPermissionsHandler {
    /**
     * Called with the permissions asked for, their matching grant results and permission states.
     */
    void onComplete(String[] permissions, int[] grantResults, int[] permissionStates);
}
