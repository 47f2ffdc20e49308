/*
 * Drives LLIronSourceManager through its static entry points under Robolectric and checks what
 * reaches the game's callbacks and the log tags of the IronSource SDK and each mediated network.
 * Before each test the game is started and RecordingCallback instances are registered for
 * interstitial, video and offerwall events. Each assertion compares a recorder's captured calls as
 * a string such as "[(true)]". Recorder checks come after GameTestSupport.idle(), which lets the
 * posted callbacks run.
 */
package com.beldavel.LLIronSourceManager;

import com.beldavel.GameTestSupport;
import com.beldavel.GameTestSupport.RecordingCallback;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LLIronSourceManagerTest {

    /**
     * Recorders are instance fields, so each test begins with empty call lists; the third
     * interstitial callback handed over in startGame is a fresh recorder that no test inspects.
     */
    private final RecordingCallback interstitialPresent = new RecordingCallback();
    private final RecordingCallback interstitialDismiss = new RecordingCallback();
    private final RecordingCallback interstitialLoaded = new RecordingCallback();
    private final RecordingCallback videoPresent = new RecordingCallback();
    private final RecordingCallback videoDismiss = new RecordingCallback();
    private final RecordingCallback offerwallReady = new RecordingCallback();
    private final RecordingCallback credits = new RecordingCallback();
    private final RecordingCallback offerwallPresent = new RecordingCallback();

    @Before
    public void startGame() {
        GameTestSupport.startGame();
        // Callbacks are registered before any test calls Init, so events raised while initialising
        // already have a receiver to record them.
        LLIronSourceManager.LLIronSourceSetInterstitialCallbacks(interstitialPresent, interstitialDismiss, new RecordingCallback(), interstitialLoaded);
        LLIronSourceManager.LLIronSourceSetVideoCallbacks(videoPresent, videoDismiss);
        LLIronSourceManager.LLIronSourceSetOfferwallCallbacks(offerwallReady, credits, offerwallPresent);
    }

    @Test
    public void consentInitAdsCreditsAndIntegration() {
        // Refusing consent fans out once per tag, each in that network's own form: a boolean
        // false, restricted data collection set to true, a 0, or a gdpr.consent metadata entry.
        LLIronSourceManager.LLIronSourceSetUserConsent(false);
        assertEquals("[setConsent false]", GameTestSupport.logs("IronSource").toString());
        assertEquals("[setHasUserConsent false]", GameTestSupport.logs("AppLovin").toString());
        assertEquals("[restrictDataCollection true]", GameTestSupport.logs("Chartboost").toString());
        assertEquals("[setUserConsent 0]", GameTestSupport.logs("Tapjoy").toString());
        assertEquals("[MetaData {gdpr.consent=false}]", GameTestSupport.logs("UnityAds").toString());

        LLIronSourceManager.LLIronSourceInit("app-key");
        // Init queues the first loads; after idling there is exactly one interstitial-loaded call
        // and one offerwall-ready call with true, and both ad kinds report available.
        GameTestSupport.idle();
        assertEquals("[()]", interstitialLoaded.calls.toString());
        assertEquals("[(true)]", offerwallReady.calls.toString());
        assertTrue(LLIronSourceManager.LLIronSourceIsInterstitialAvailable());
        assertTrue(LLIronSourceManager.LLIronSourceIsVideoAvailable());

        // Showing the interstitial presents it, dismisses it and loads the next one, which is why
        // interstitialLoaded grows from one call to two and availability is still true afterwards.
        LLIronSourceManager.LLIronSourceShowInterstitial();
        LLIronSourceManager.LLIronSourceShowVideoAd();
        LLIronSourceManager.LLIronSourceShowOfferwall();
        // Five credits are awarded before ReceiveCredits is asked for them, and the credits
        // callback receives (5, false).
        IronSource.awardOfferwallCredits(5);
        LLIronSourceManager.LLIronSourceReceiveCredits();
        GameTestSupport.idle();
        assertEquals("[(true)]", interstitialPresent.calls.toString());
        assertEquals("[()]", interstitialDismiss.calls.toString());
        assertEquals("[(), ()]", interstitialLoaded.calls.toString());
        assertTrue(LLIronSourceManager.LLIronSourceIsInterstitialAvailable());
        assertEquals("[(true)]", videoPresent.calls.toString());
        assertEquals("[(true)]", videoDismiss.calls.toString());
        assertEquals("[(true)]", offerwallPresent.calls.toString());
        assertEquals("[(5, false)]", credits.calls.toString());

        // Validation logs a VERIFIED line naming the game's activity class; GetVersion returns
        // what the IronSource class reports, asserted here as 6.7.8.
        LLIronSourceManager.LLIronSourceValidateIntegration();
        assertTrue(GameTestSupport.logs("IronSource").contains("Integration of com.beldavel.LLActivity: VERIFIED"));
        assertEquals("6.7.8", LLIronSourceManager.LLIronSourceGetVersion());
    }

    @Test
    public void aSkippedVideoEarnsNoReward() {
        LLIronSourceManager.LLIronSourceInit("app-key");
        // The listener the manager gave to IronSource is read back from that class's static
        // rewardedVideoListener field, so the test can raise SDK events itself.
        RewardedVideoListener sdk = ReflectionHelpers.getStaticField(IronSource.class, "rewardedVideoListener");
        // Opening and closing with no reward event in between makes the dismiss callback carry
        // false, whereas the full show in the other test reports true.
        sdk.onRewardedVideoAdOpened();
        sdk.onRewardedVideoAdClosed();
        GameTestSupport.idle();
        assertEquals("[(false)]", videoDismiss.calls.toString());
    }
}
