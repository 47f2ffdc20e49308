/*
 * Static entry points forward to one lazily created instance that drives Tapdaq interstitials for
 * a single placement tag, using the activity returned by LLActivity.getSelfInstance. LLTapdaqInit
 * must run first, because it sets the placement tag and starts the SDK. Once initialisation
 * succeeds, the init listener loads an interstitial. The ad listener then records readiness in
 * isLoadInterstitial, which LLTapdaqIsInterstitialAvailable returns. The show callback gets true
 * when an ad is displayed and false when a load fails. The finish callback fires on close, and
 * each close starts the next load.
 */
package com.beldavel.LLTapdaqManager;

import android.app.Activity;

import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;
import com.tapdaq.sdk.CreativeType;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.TapdaqConfig;
import com.tapdaq.sdk.ads.TapdaqPlacement;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.helpers.TLogLevel;
import com.tapdaq.sdk.listeners.TMAdListener;
import com.tapdaq.sdk.listeners.TMInitListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LLTapdaqManager {
    private static final String TAG = LLTapdaqManager.class.getSimpleName();
    /**
     * Set only by initialize; it stays null until then, and every load, show and readiness call
     * passes it on.
     */
    private String placementTag;
    /**
     * Written only by the ad listener: the readiness Tapdaq reports after a load, or false after a
     * failed load.
     */
    private boolean isLoadInterstitial;

    private TMInitListener tmInitListener = new TMInitListener() {
        @Override
        public void didInitialise() {
            super.didInitialise();
            LLCustomDebug.logDebug(TAG, "Tapdaq initialized");
            // The first load starts here, when initialisation finishes, so callers have no
            // separate load entry point.
            Tapdaq.getInstance().loadInterstitial(getCurrentActivity(), placementTag, tmInterstitialListener);
        }
    };

    private TMAdListener tmInterstitialListener = new TMAdListener() {
        @Override
        public void didLoad() {
            LLCustomDebug.logDebug(TAG, "Interstitial loaded");
            // Readiness is asked of the SDK again rather than assumed true just because the load
            // succeeded.
            isLoadInterstitial = Tapdaq.getInstance().isInterstitialReady(getCurrentActivity(), placementTag);
        }

        @Override
        public void didFailToLoad(TMAdError error) {
            LLCustomDebug.logDebug(TAG, "Interstitial error load, code " + error.getErrorCode() + ": " + error.getErrorMessage());
            isLoadInterstitial = false;
            // Load failures reach the caller through the show callback with false, so that
            // callback reports both display (true) and failed loads (false).
            if (callbackShow != null) {
                callbackShow.OnCallback(false);
            }
        }

        @Override
        public void didDisplay() {
            LLCustomDebug.logDebug(TAG, "Interstitial display");
            if (callbackShow != null) {
                callbackShow.OnCallback(true);
            }
        }

        @Override
        public void didClose() {
            LLCustomDebug.logDebug(TAG, "Interstitial close");
            if (callbackFinish != null) {
                callbackFinish.OnCallback();
            }
            // Reloads after every close, so an ad can be ready for the next show; "this" is the
            // same listener object as tmInterstitialListener.
            Tapdaq.getInstance().loadInterstitial(getCurrentActivity(), placementTag, this);
        }
    };

    private BeldaVelCallbackProxy callbackShow;
    private BeldaVelCallbackProxy callbackFinish;

    /**
     * Holder idiom: the instance is built by class initialisation on the first getInstance call,
     * which the JVM runs once.
     */
    private static class Singleton {
        private static final LLTapdaqManager instance = new LLTapdaqManager();

        private static LLTapdaqManager getInstance() {
            return instance;
        }
    }

    private static LLTapdaqManager getInstance() {
        return Singleton.getInstance();
    }

    private LLTapdaqManager() {
        LLCustomDebug.logDebug(TAG, "Create LLTapdaqManager");

        // The proxies are created once here and setCallbacks only changes what they forward to, so
        // the null checks in the listener always pass after construction.
        callbackShow = new BeldaVelCallbackProxy();
        callbackFinish = new BeldaVelCallbackProxy();
    }

    private void initialize(String appId, String clientKey, String placementTag, boolean isPortrait, boolean isTestMode) {
        // If the app id or client key is null or empty, the method returns silently: no tag is
        // stored, no config is built and no load starts.
        if (appId == null || appId.isEmpty() || clientKey == null || clientKey.isEmpty()) return;

        LLCustomDebug.logDebug(TAG, "Initialize with \n appId: " + appId + "\n clientKey: ***\n placementTag: " + placementTag);

        if (isTestMode) {
            TLog.setLoggingLevel(TLogLevel.DEBUG);
        }
        // Example: a null or "" tag becomes "default", and a tag of "menu" is kept as is.
        this.placementTag = placementTag == null || placementTag.isEmpty() ? "default" : placementTag;

        List<TapdaqPlacement> enabledPlacements = new ArrayList<>();
        // One placement is registered, accepting both portrait and landscape interstitial
        // creatives under the stored tag.
        enabledPlacements.add(TapdaqPlacement.createPlacement(Arrays.asList(CreativeType.INTERSTITIAL_PORTRAIT, CreativeType.INTERSTITIAL_LANDSCAPE), this.placementTag));

        TapdaqConfig config = new TapdaqConfig(getCurrentActivity());
        config.withPlacementTagSupport(enabledPlacements.toArray(new TapdaqPlacement[enabledPlacements.size()]));
        // Initialisation completes asynchronously, and tmInitListener.didInitialise then triggers
        // the first load.
        Tapdaq.getInstance().initialize(getCurrentActivity(), appId, clientKey, config, tmInitListener);
    }

    private void setConsent(boolean isConsentAvailable) {
        LLCustomDebug.logDebug(TAG, "setConsent " + isConsentAvailable);
        Tapdaq.getInstance().setContentGiven(getCurrentActivity(), isConsentAvailable);
    }

    private void setCallbacks(final ILLLibSetCallback callbackShow,
                              final ILLLibSetCallback callbackFinish) {
        this.callbackShow.setCallback(callbackShow, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        this.callbackFinish.setCallback(callbackFinish, BeldaVelCallbackProxy.HandlerMode.SaveThread);
    }

    private void showInterstitial() {
        // When nothing is ready, the call does nothing and neither callback fires.
        if (Tapdaq.getInstance().isInterstitialReady(getCurrentActivity(), placementTag)) {
            Tapdaq.getInstance().showInterstitial(getCurrentActivity(), placementTag, tmInterstitialListener);
        }
    }

    private Activity getCurrentActivity() {
        return LLActivity.getSelfInstance();
    }

    public static void LLTapdaqInit(String appId, String clientKey, String placementTag, boolean isPortrait, boolean isTestMode) {
        LLTapdaqManager.getInstance().initialize(appId, clientKey, placementTag, isPortrait, isTestMode);
    }

    public static void LLTapdaqSetUserConsent(boolean isConsentAvailable) {
        LLTapdaqManager.getInstance().setConsent(isConsentAvailable);
    }

    public static void LLTapdaqSetCallbacks(final ILLLibSetCallback callbackShow,
                                            final ILLLibSetCallback callbackFinish) {
        LLTapdaqManager.getInstance().setCallbacks(callbackShow, callbackFinish);
    }

    public static boolean LLTapdaqIsInterstitialAvailable() {
        return LLTapdaqManager.getInstance().isLoadInterstitial;
    }

    public static void LLTapdaqShowInterstitial() {
        LLTapdaqManager.getInstance().showInterstitial();
    }
}
