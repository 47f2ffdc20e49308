// Stand-in for the IronSource mediation SDK, an ad network with an ad always in stock. Its events
// come later on the main looper. Init with an app key makes the rewarded video and the offerwall
// available (without one, unavailable); an interstitial loads only after init; with no user, a
// shown ad opens and then closes. Consent, pause and resume are logged under "IronSource".
// Offerwall credits are earned only through a test's own awardOfferwallCredits call.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class IronSource {
    private static final String TAG = "IronSource";

    public enum AD_UNIT { INTERSTITIAL, REWARDED_VIDEO, OFFERWALL }

    private static InterstitialListener interstitialListener;
    private static RewardedVideoListener rewardedVideoListener;
    private static OfferwallListener offerwallListener;
    private static boolean initialized;
    private static boolean interstitialReady;
    private static int pendingCredits;
    private static int totalCredits;

    private static void later(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static void setOfferwallListener(OfferwallListener listener) {
        offerwallListener = listener;
    }

    public static void setAdaptersDebug(boolean enabled) {
        Log.i(TAG, "setAdaptersDebug " + enabled);
    }

    public static void shouldTrackNetworkState(Context context, boolean track) {
        Log.i(TAG, "shouldTrackNetworkState " + track);
    }

    public static void setConsent(boolean consent) {
        Log.i(TAG, "setConsent " + consent);
    }

    public static void onPause(Activity activity) {
        Log.i(TAG, "onPause");
    }

    public static void onResume(Activity activity) {
        Log.i(TAG, "onResume");
    }

    /**
     * The listed ad units are ignored, so both availability events fire whatever units are passed,
     * whereas IronSource sets up only the units named.
     */
    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
        Log.i(TAG, "init " + appKey);
        initialized = appKey != null && !appKey.isEmpty();
        later(new Runnable() {
            @Override
            public void run() {
                if (rewardedVideoListener != null) {
                    rewardedVideoListener.onRewardedVideoAvailabilityChanged(initialized);
                }
                if (offerwallListener != null) {
                    offerwallListener.onOfferwallAvailable(initialized);
                }
            }
        });
    }

    public static void loadInterstitial() {
        later(new Runnable() {
            @Override
            public void run() {
                interstitialReady = initialized;
                if (interstitialListener == null) {
                    return;
                }
                if (initialized) {
                    interstitialListener.onInterstitialAdReady();
                } else {
                    interstitialListener.onInterstitialAdLoadFailed(new IronSourceError(510, "Load before init"));
                }
            }
        });
    }

    public static void showInterstitial() {
        later(new Runnable() {
            @Override
            public void run() {
                if (interstitialListener == null) {
                    return;
                }
                if (!interstitialReady) {
                    interstitialListener.onInterstitialAdShowFailed(new IronSourceError(509, "No ads to show"));
                    return;
                }
                interstitialReady = false;
                interstitialListener.onInterstitialAdOpened();
                // No click event is ever sent, here or for the rewarded video, as no one taps the
                // ad. IronSource reports taps through onInterstitialAdClicked and
                // onRewardedVideoAdClicked.
                interstitialListener.onInterstitialAdShowSucceeded();
                interstitialListener.onInterstitialAdClosed();
            }
        });
    }

    public static void showRewardedVideo() {
        later(new Runnable() {
            @Override
            public void run() {
                if (rewardedVideoListener == null) {
                    return;
                }
                if (!initialized) {
                    rewardedVideoListener.onRewardedVideoAdShowFailed(new IronSourceError(509, "No ads to show"));
                    return;
                }
                rewardedVideoListener.onRewardedVideoAdOpened();
                rewardedVideoListener.onRewardedVideoAdStarted();
                rewardedVideoListener.onRewardedVideoAdEnded();
                // The reward always arrives, with a fixed placement, a fixed reward name and an
                // amount of 1, whereas IronSource takes these from the placement set up for the
                // app.
                rewardedVideoListener.onRewardedVideoAdRewarded(new Placement("DefaultRewardedVideo", "Virtual Item", 1));
                rewardedVideoListener.onRewardedVideoAdClosed();
            }
        });
    }

    public static void showOfferwall() {
        later(new Runnable() {
            @Override
            public void run() {
                if (offerwallListener == null) {
                    return;
                }
                if (!initialized) {
                    offerwallListener.onOfferwallShowFailed(new IronSourceError(509, "Offerwall is not available"));
                    return;
                }
                offerwallListener.onOfferwallOpened();
                offerwallListener.onOfferwallClosed();
            }
        });
    }

    /**
     * The user's completed offers: only a test's own call earns credits.
     */
    public static synchronized void awardOfferwallCredits(int credits) {
        pendingCredits += credits;
        totalCredits += credits;
    }

    public static void getOfferwallCredits() {
        later(new Runnable() {
            @Override
            public void run() {
                if (offerwallListener == null) {
                    return;
                }
                if (!initialized) {
                    offerwallListener.onGetOfferwallCreditsFailed(new IronSourceError(520, "Offerwall is not initialized"));
                    return;
                }
                int credits;
                int total;
                synchronized (IronSource.class) {
                    credits = pendingCredits;
                    total = totalCredits;
                    pendingCredits = 0;
                }
                if (credits > 0) {
                    // The listener's return value is ignored and the pending credits are already
                    // cleared, so returning false does not bring them back later as it does with
                    // IronSource.
                    offerwallListener.onOfferwallAdCredited(credits, total, false);
                }
            }
        });
    }
}
