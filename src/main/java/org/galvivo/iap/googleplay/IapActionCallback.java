/*
 * Receives the IapResult of one billing action.
 */
package org.galvivo.iap.googleplay;

public interface IapActionCallback {
    void onResult(IapResult result);
}
