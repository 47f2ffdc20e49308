package com.beldavel.LLIronSourceManager;

import android.app.Activity;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.chartboost.sdk.Chartboost;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.ActivityListenerImpl;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;
import com.tapjoy.Tapjoy;
import com.unity3d.ads.metadata.MetaData;

/**
 * Helper for LLIronSourceManager
 *
 */
public class LLIronSourceManager {
    // Tag
    private static final String TAG = LLIronSourceManager.class.getSimpleName();
    private static final String IRON_SOURCE_SDK_VERSION = "6.7.8";

    // Callbacks
    // Interstitial
    private BeldaVelCallbackProxy callbackInterstitialDidPresent;
    private BeldaVelCallbackProxy callbackInterstitialDidDismiss;
    private BeldaVelCallbackProxy callbackInterstitialClicked;
    private BeldaVelCallbackProxy callbackInterstitialLoaded;

    // Video
    private BeldaVelCallbackProxy callbackVideoDidPresent;
    private BeldaVelCallbackProxy callbackVideoDidDismiss;

    // Offerwall
    private BeldaVelCallbackProxy callbackOfferwallIsInitialized;
    private BeldaVelCallbackProxy callbackOfferwallCreditsReceived;
    private BeldaVelCallbackProxy callbackOfferwallDidPresent;

    // Flags for interstitial
    private boolean isInterstitialAvailable;

    // Flags for video
    private boolean videoStarted;
    private boolean videoCompleted;
    private boolean isVideoAvailable;

    // Flags for offerwall
    private boolean isOfferwallAvailable;

    // InterstitialListener
    private InterstitialListener interstitialListener = new InterstitialListener() {
        @Override
        public void onInterstitialAdReady() {
            // The method will be called when the interstitial is ready to be shown by the showInterstitial method
            LLCustomDebug.logDebug(TAG, "onInterstitialAdReady");
            // Null checks are not needed here as the constructor creates every proxy;
            // setInterstitialCallbacks only rebinds the target.
            isInterstitialAvailable = true;
            callbackInterstitialLoaded.OnCallback();
        }

        // No reload here; the next availability check or fetch starts a new load.
        @Override
        public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
            // This method will be called when there has been a failure trying to load an interstitial ad
            isInterstitialAvailable = false;
        }

        @Override
        public void onInterstitialAdOpened() {
            // The method will be called just before the app goes into the background

        }

        @Override
        public void onInterstitialAdShowSucceeded() {
            // This method will be called immediately after a successful call to showInterstitial
            callbackInterstitialDidPresent.OnCallback(true);
        }

        @Override
        public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
            // This method will be called after a failed attempt to show and ad using showInterstitial
            isInterstitialAvailable = false;
            fetchInterstitial();
            callbackInterstitialDidPresent.OnCallback(false);
        }

        @Override
        public void onInterstitialAdClicked() {
            // This method will be called when the user taps on the interstitial
            LLCustomDebug.logDebug(TAG, "onInterstitialAdClicked");
            callbackInterstitialClicked.OnCallback();
        }

        @Override
        public void onInterstitialAdClosed() {
            // This method will be called when an interstitial ad is closed
            LLCustomDebug.logDebug(TAG, "onInterstitialAdClosed");
            // A shown interstitial cannot be reused, so the next one is requested straight after
            // close.
            isInterstitialAvailable = false;
            fetchInterstitial();
            callbackInterstitialDidDismiss.OnCallback();
        }
    };

    // RewardedVideoListener
    private RewardedVideoListener rewardedVideoListener = new RewardedVideoListener() {
        @Override
        public void onRewardedVideoAdOpened() {
            // The method will be called when a RewardedVideo ad was opened successfully
            LLCustomDebug.logDebug(TAG, "onRewardedVideoAdOpened");
            videoStarted = true;
            callbackVideoDidPresent.OnCallback(true);
        }

        @Override
        public void onRewardedVideoAdClosed() {
            // The method will be called when a RewardedVideo ad was closed
            LLCustomDebug.logDebug(TAG, "onRewardedVideoAdClosed");
            // Rewards only a video that opened and was watched to its reward; a skipped one gives
            // false.
            boolean isReward = videoCompleted && videoStarted;
            // Both flags are cleared so the next video starts unrewarded.
            videoCompleted = false;
            videoStarted = false;
            callbackVideoDidDismiss.OnCallback(isReward);
        }

        @Override
        public void onRewardedVideoAvailabilityChanged(boolean isAvailable) {
            // RewardedVideo Availability will be changed
            LLCustomDebug.logDebug(TAG, "onRewardedVideoAvailabilityChanged = " + isAvailable);
            isVideoAvailable = isAvailable;
        }

        @Override
        public void onRewardedVideoAdStarted() {
            // The method will be called when the video starts reproduction

        }

        @Override
        public void onRewardedVideoAdEnded() {
            // The method will be called when the video ended reproduction

        }

        @Override
        public void onRewardedVideoAdRewarded(Placement placement) {
            // The method will be called when the user has watched the entire video and gains a reward
            LLCustomDebug.logDebug(TAG, "onRewardedVideoAdRewarded");
            videoCompleted = true;
        }

        @Override
        public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
            // The method will be called when RewardedVideo fails to show
            LLCustomDebug.logDebug(TAG, "onRewardedVideoAdShowFailed");
            // Reports failure through the present callback; dismiss is not sent for a failed show.
            callbackVideoDidPresent.OnCallback(false);
        }

        @Override
        public void onRewardedVideoAdClicked(Placement placement) {
            // The method will be called when the user clicks on a RewardedVideo ad
            LLCustomDebug.logDebug(TAG, "onRewardedVideoAdClicked");
        }
    };

    // OfferwallListener
    private OfferwallListener offerwallListener = new OfferwallListener() {
        @Override
        public void onOfferwallAvailable(boolean isAvailable) {
            // This method will be called when the OfferWall ad has changed availability status
            LLCustomDebug.logDebug(TAG, "onOfferwallAvailable " + isAvailable);
            isOfferwallAvailable = isAvailable;
            callbackOfferwallIsInitialized.OnCallback(isAvailable);
        }

        @Override
        public void onOfferwallOpened() {
            // This method will be called when the OfferWall ad was opened successfully
            LLCustomDebug.logDebug(TAG, "onOfferwallOpened");
            sendOfferwallPresentCallback(true);
        }

        @Override
        public void onOfferwallClosed() {
            // This method will be called when the OfferWall ad was closed
        }

        @Override
        public void onOfferwallShowFailed(IronSourceError ironSourceError) {
            // This method will be called when the OfferWall ad fails to show
            LLCustomDebug.logDebug(TAG, "onOfferwallShowFailed: " + ironSourceError);
            sendOfferwallPresentCallback(false);
        }

        @Override
        public boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag) {
            // This method will be called each time the user collects virtual credits from the OfferWall
            LLCustomDebug.logDebug(TAG, "onOfferwallAdCredited with credits " + credits + ", totalCredits " + totalCredits + ", totalCreditsFlag " + totalCreditsFlag);
            callbackOfferwallCreditsReceived.OnCallback(totalCredits, totalCreditsFlag);

            // Returning true tells the SDK these credits are handled.
            return true;
        }

        @Override
        public void onGetOfferwallCreditsFailed(IronSourceError ironSourceError) {
            // This method will be called when there is a failure trying to retrieve the user's credits balance with your server
            LLCustomDebug.logDebug(TAG, "onGetOfferwallCreditsFailed: " + ironSourceError);
        }
    };

    /*
    Methods
     */
    private LLIronSourceManager() {
        LLCustomDebug.logDebug(TAG, "Create LLIronSourceManager");
        // Creating the singleton requires LLActivity to exist already; IronSource has to see pause
        // and resume to follow the activity lifecycle.
        LLActivity.getSelfInstance().AddHandler(new ActivityListenerImpl() {
            @Override
            public void onPause() {
                IronSource.onPause(LLActivity.selfInstance);
            }

            @Override
            public void onResume() {
                IronSource.onResume(LLActivity.selfInstance);
            }
        });

        // Every proxy exists from construction, so listener events that come before callbacks are
        // set do not hit null.
        callbackInterstitialDidPresent = new BeldaVelCallbackProxy();
        callbackInterstitialDidDismiss = new BeldaVelCallbackProxy();
        callbackInterstitialClicked = new BeldaVelCallbackProxy();
        callbackInterstitialLoaded = new BeldaVelCallbackProxy();
        callbackVideoDidPresent = new BeldaVelCallbackProxy();
        callbackVideoDidDismiss = new BeldaVelCallbackProxy();
        callbackOfferwallIsInitialized = new BeldaVelCallbackProxy();
        callbackOfferwallCreditsReceived = new BeldaVelCallbackProxy();
        callbackOfferwallDidPresent = new BeldaVelCallbackProxy();
    }

    private static LLIronSourceManager getInstance() {
        return LLIronSourceManager.Singleton.getInstance();
    }

    /**
     * Listeners are set before init so that no early event is lost.
     */
    private void initialize(String supersonicAppId) {
        LLCustomDebug.logDebug(TAG, "Initialize");

        // Set the InterstitialListener listener for receiving the events from the Interstitial Listener
        IronSource.setInterstitialListener(interstitialListener);

        // Set the RewardedVideoListener listener for receiving the events from the RewardedVideo Listener
        IronSource.setRewardedVideoListener(rewardedVideoListener);

        // Set the OfferwallListener listener for receiving the events from the OfferwallListener
        IronSource.setOfferwallListener(offerwallListener);

        // Turn off IronSource adapter debug
        IronSource.setAdaptersDebug(false);

        // Track network state changes
        IronSource.shouldTrackNetworkState(getCurrentActivity(), true);

        // Initialize the SDK for interstitial, rewarded video and offerwall
        IronSource.init(getCurrentActivity(), supersonicAppId, IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.REWARDED_VIDEO, IronSource.AD_UNIT.OFFERWALL);

        // Load the first interstitial
        IronSource.loadInterstitial();
    }

    /**
     * Sends the same consent flag to each mediated network as well as IronSource; for Chartboost
     * the flag is inverted, as it takes a restrict value.
     */
    private void setConsent(boolean isConsentAvailable) {
        LLCustomDebug.logDebug(TAG, "setConsent " + isConsentAvailable);
        IronSource.setConsent(isConsentAvailable);

        // Send GDPR consent information to AppLovin
        AppLovinPrivacySettings.setHasUserConsent(isConsentAvailable, getCurrentActivity());

        // Send GDPR consent information to Chartboost: data collection is restricted without consent
        Chartboost.restrictDataCollection(getCurrentActivity(), !isConsentAvailable);

        // Send GDPR consent information to Tapjoy: The first param should be "1", if the user consents to data upload and collection, and "0" if he does not
        Tapjoy.setUserConsent(isConsentAvailable ? "1": "0");

        // Send GDPR consent information to Unity
        MetaData gdprMetaData = new MetaData(getCurrentActivity());
        // Unity reads this key only after commit.
        gdprMetaData.set("gdpr.consent", isConsentAvailable);
        gdprMetaData.commit();
    }

    private void setInterstitialCallbacks(ILLLibSetCallback callbackInterstitialDidPresent, ILLLibSetCallback callbackInterstitialDidDismiss,
                                          ILLLibSetCallback callbackInterstitialClicked, ILLLibSetCallback callbackInterstitialLoaded) {
        this.callbackInterstitialDidPresent.setCallback(callbackInterstitialDidPresent, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        this.callbackInterstitialDidDismiss.setCallback(callbackInterstitialDidDismiss, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        this.callbackInterstitialClicked.setCallback(callbackInterstitialClicked, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        this.callbackInterstitialLoaded.setCallback(callbackInterstitialLoaded, BeldaVelCallbackProxy.HandlerMode.SaveThread);
    }

    private void setVideoCallbacks(ILLLibSetCallback callbackVideoDidPresent, ILLLibSetCallback callbackVideoDidDismiss) {
        this.callbackVideoDidPresent.setCallback(callbackVideoDidPresent, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        this.callbackVideoDidDismiss.setCallback(callbackVideoDidDismiss, BeldaVelCallbackProxy.HandlerMode.SaveThread);
    }

    private void setOfferwallCallbacks(ILLLibSetCallback callbackOfferwallIsInitialized, ILLLibSetCallback callbackOfferwallCreditsReceived,
                                       ILLLibSetCallback callbackOfferwallDidPresent) {
        this.callbackOfferwallIsInitialized.setCallback(callbackOfferwallIsInitialized, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        this.callbackOfferwallCreditsReceived.setCallback(callbackOfferwallCreditsReceived, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        this.callbackOfferwallDidPresent.setCallback(callbackOfferwallDidPresent, BeldaVelCallbackProxy.HandlerMode.SaveThread);
    }

    private void validateIntegration() {
        IntegrationHelper.validateIntegration(getCurrentActivity());
    }

    private String getVersion() {
        return IRON_SOURCE_SDK_VERSION;
    }

    private Activity getCurrentActivity() {
        return LLActivity.getSelfInstance();
    }

    /**
     * Querying also starts a load when nothing is ready, so a false result is usually followed
     * later by onInterstitialAdReady.
     */
    private boolean isInterstitialAvailable() {
        if (!isInterstitialAvailable) {
            fetchInterstitial();
        }
        return isInterstitialAvailable;
    }

    private void fetchInterstitial() {
        // Skips the load while an ad is ready, so repeated fetches do not replace a loaded ad.
        if (!isInterstitialAvailable) {
            IronSource.loadInterstitial();
        }
    }

    private void showInterstitial() {
        if (isInterstitialAvailable) {
            // Clears the flag before showing so a second show call before close does nothing.
            isInterstitialAvailable = false;
            IronSource.showInterstitial();
        }
    }

    private boolean isOfferwallAvailable() {
        return isOfferwallAvailable;
    }

    private void showOfferwall() {
        LLCustomDebug.logDebug(TAG, "Show offerwall. Availability: " + isOfferwallAvailable());
        if (isOfferwallAvailable()) {
            IronSource.showOfferwall();
        }
    }

    /**
     * The callback is never null after construction, so this check always passes.
     */
    private void sendOfferwallPresentCallback(boolean isSuccess) {
        if (callbackOfferwallDidPresent != null) {
            callbackOfferwallDidPresent.OnCallback(isSuccess);
        }
    }

    private boolean isVideoAvailable() {
        return isVideoAvailable;
    }

    /**
     * Does nothing when unavailable; the caller gets no present callback.
     */
    private void showVideoAd() {
        if (isVideoAvailable) {
            IronSource.showRewardedVideo();
        }
    }

    /**
     * Helper for IronSource SDK
     *
     * @param supersonicAppId Current Game Identifier
     */
    public static void LLIronSourceInit(String supersonicAppId) {
        LLIronSourceManager.getInstance().initialize(supersonicAppId);
    }

    /**
     * Set GDPR
     *
     * @param isConsentAvailable GDPR, bool about approve of using data
     */
    public static void LLIronSourceSetUserConsent(boolean isConsentAvailable) {
        LLIronSourceManager.getInstance().setConsent(isConsentAvailable);
    }

    /**
     * Interstitial callbacks setup
     *
     * @param callbackInterstitialDidPresent Callback(bool)
     * @param callbackInterstitialDidDismiss Callback()
     * @param callbackInterstitialClicked    Callback()
     * @param callbackInterstitialLoaded     Callback()
     */
    public static void LLIronSourceSetInterstitialCallbacks(ILLLibSetCallback callbackInterstitialDidPresent, ILLLibSetCallback callbackInterstitialDidDismiss,
                                                            ILLLibSetCallback callbackInterstitialClicked, ILLLibSetCallback callbackInterstitialLoaded) {
        LLIronSourceManager.getInstance().setInterstitialCallbacks(callbackInterstitialDidPresent, callbackInterstitialDidDismiss, callbackInterstitialClicked, callbackInterstitialLoaded);
    }

    /**
     * Video Ad callbacks setup
     *
     * @param callbackVideoDidPresent Callback(bool)
     * @param callbackVideoDidDismiss Callback(bool)
     */
    public static void LLIronSourceSetVideoCallbacks(ILLLibSetCallback callbackVideoDidPresent, ILLLibSetCallback callbackVideoDidDismiss) {
        LLIronSourceManager.getInstance().setVideoCallbacks(callbackVideoDidPresent, callbackVideoDidDismiss);
    }

    /**
     * Offerwall callbacks setup
     *
     * @param callbackOfferwallIsInitialized Callback(bool)
     * @param callbackOfferwallCreditsReceived Callback(int, bool)
     * @param callbackOfferwallDidPresent    Callback(bool)
     */
    public static void LLIronSourceSetOfferwallCallbacks(ILLLibSetCallback callbackOfferwallIsInitialized, ILLLibSetCallback callbackOfferwallCreditsReceived,
                                                         ILLLibSetCallback callbackOfferwallDidPresent) {
        LLIronSourceManager.getInstance().setOfferwallCallbacks(callbackOfferwallIsInitialized, callbackOfferwallCreditsReceived, callbackOfferwallDidPresent);
    }

    /**
     * Interstitial Ad load
     */
    public static void LLIronSourceFetchInterstitial() {
        LLIronSourceManager.getInstance().fetchInterstitial();
    }

    /**
     * Interstitial Ad show
     */
    public static void LLIronSourceShowInterstitial() {
        LLIronSourceManager.getInstance().showInterstitial();
    }

    /**
     * Interstitial Ad check available
     *
     * @return bool, Ad available
     */
    public static boolean LLIronSourceIsInterstitialAvailable() {
        return LLIronSourceManager.getInstance().isInterstitialAvailable();
    }

    /**
     * Video Ad show
     */
    public static void LLIronSourceShowVideoAd() {
        LLIronSourceManager.getInstance().showVideoAd();
    }

    /**
     * Offerwall show
     */
    public static void LLIronSourceShowOfferwall() {
        LLIronSourceManager.getInstance().showOfferwall();
    }

    /**
     * Video Ad check available
     * @return bool, Ad available
     */
    public static boolean LLIronSourceIsVideoAvailable() {
        return LLIronSourceManager.getInstance().isVideoAvailable();
    }

    /**
     * Validate integration
     */
    public static void LLIronSourceValidateIntegration() {
        LLIronSourceManager.getInstance().validateIntegration();
    }

    /**
     * Return IronSource SDK version
     */
    public static String LLIronSourceGetVersion() {
        return LLIronSourceManager.getInstance().getVersion();
    }

    /**
     * Receive credits for Offerwall
     */
    public static void LLIronSourceReceiveCredits() {
        // Credits arrive asynchronously through onOfferwallAdCredited.
        IronSource.getOfferwallCredits();
    }

    /**
     * Singleton
     */
    private static class Singleton {
        private static final LLIronSourceManager instance = new LLIronSourceManager();

        private static LLIronSourceManager getInstance() {
            return instance;
        }
    }
}
