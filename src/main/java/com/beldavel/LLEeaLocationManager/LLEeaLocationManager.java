/*
 * Answers whether the device is in the EEA, or its location is unknown, for GDPR setup, through
 * one lazily created instance. A request queues its callback, asks the Google consent SDK for
 * fresh consent info and starts a timeout; whichever of the answer, the failure or the timeout
 * comes first drains the queue with the current flag. The flags are shared across requests and
 * reset at each one, so the two public getters reflect only the latest request.
 */
package com.beldavel.LLEeaLocationManager;

import android.app.Activity;
import android.os.Handler;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Helper for EEA location
 */
public class LLEeaLocationManager {
    private final static String TAG = LLEeaLocationManager.class.getSimpleName();

    // Variables
    private Queue<BeldaVelCallbackProxy> receiveCallbacks;
    /**
     * Defaults to true, so a timeout, failure or pending request reports "in EEA or unknown".
     */
    private boolean isLocationInEeaOrUnknown;
    private boolean isConsentInfoUpdated;

    /*
    Methods
     */
    private static LLEeaLocationManager getInstance() {
        return LLEeaLocationManager.Singleton.getInstance();
    }

    private LLEeaLocationManager() {
        LLCustomDebug.logDebug(TAG, "Create LLEeaLocationManager");
        receiveCallbacks = new LinkedList<>();
    }

    /**
     * Several overlapping requests share one queue, so the first answer or timeout to fire serves
     * every caller still waiting.
     */
    private void requestLocation(String publisherId, float maxDelay, final ILLLibSetCallback receiveCallback) {
        LLCustomDebug.logDebug(TAG, "Location request start");
        receiveCallbacks.add(new BeldaVelCallbackProxy(receiveCallback, BeldaVelCallbackProxy.HandlerMode.SaveThread));
        // Resetting here makes the getters fall back to true until this request is answered.
        isLocationInEeaOrUnknown = true;
        isConsentInfoUpdated = false;

        //Waiting timeout
        final Handler delayResult = new Handler();
        // maxDelay is in seconds and the cast truncates, e.g. 2.5 gives 2500 ms. Firing before an
        // answer invokes callbacks with the reset value true.
        delayResult.postDelayed(new Runnable() {
            @Override
            public void run() {
                invokeCallbacks();
            }

        }, (int) (maxDelay * 1000));

        //Request location
        final ConsentInformation consentInformation = ConsentInformation.getInstance(getCurrentActivity());
        String[] publisherIds = {publisherId};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated
                isConsentInfoUpdated = true;
                // This request is answered, so its timeout must not answer a later request early.
                delayResult.removeCallbacksAndMessages(null);
                isLocationInEeaOrUnknown = consentInformation.isRequestLocationInEeaOrUnknown();
                LLCustomDebug.logDebug(TAG, "Location in EEA or unknown is " + isLocationInEeaOrUnknown);
                invokeCallbacks();
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // A failed update counts as unknown location, which is treated like being in the
                // EEA.
                isConsentInfoUpdated = false;
                isLocationInEeaOrUnknown = true;
                delayResult.removeCallbacksAndMessages(null);
                // User's consent status failed to update.
                LLCustomDebug.logDebug(TAG, "Update location failed: " + errorDescription);
                invokeCallbacks();
            }
        });
    }

    /**
     * Only a successful update can make this false; before any request, or after a failure, it
     * returns true.
     */
    private boolean isLocationInEeaOrUnknown() {
        boolean result = true;
        if (isConsentInfoUpdated()) {
            result = isLocationInEeaOrUnknown;
        }

        return result;
    }

    private boolean isConsentInfoUpdated() {
        return isConsentInfoUpdated;
    }

    /**
     * Polling empties the queue, so each callback fires once, and a later trigger finds nothing to
     * invoke. Synchronized because the timeout and the SDK listener both call it.
     */
    private synchronized void invokeCallbacks() {
        while (!receiveCallbacks.isEmpty()) {
            receiveCallbacks.poll().OnCallback(isLocationInEeaOrUnknown);
        }
    }

    private Activity getCurrentActivity() {
        return LLActivity.getSelfInstance();
    }

    //Public interface
    /**
     * Request EEA status for setup GDPR
     */
    public static void LLEEALocationManagerRequestLocation(String publisherId, float maxDelay, final ILLLibSetCallback receiveCallback) {
        LLEeaLocationManager.getInstance().requestLocation(publisherId, maxDelay, receiveCallback);
    }

    public static boolean LLEEALocationManagerIsLocationInEEAOrUknown() {
        return LLEeaLocationManager.getInstance().isLocationInEeaOrUnknown();
    }

    /**
     * True only after the latest request succeeded; stays false during a request and after a
     * timeout or failure.
     */
    public static boolean LLEEALocationManagerIsLocationReceived() {
        return LLEeaLocationManager.getInstance().isConsentInfoUpdated();
    }

    /**
     * Singleton
     */
    private static class Singleton {
        /**
         * Created when the holder class is first loaded, on the first getInstance call.
         */
        private static final LLEeaLocationManager instance = new LLEeaLocationManager();

        private static LLEeaLocationManager getInstance() {
            return instance;
        }
    }
}
