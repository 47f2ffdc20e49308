/*
 * Each test starts a fresh game and drives LLAdmobManager's static calls. It checks the banner
 * popup, what the click and load callbacks recorded, and the log that MobileAds wrote under its
 * tag.
 */
package com.beldavel.LLAdmobManager;

import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.beldavel.GameTestSupport;
import com.beldavel.GameTestSupport.RecordingCallback;
import com.beldavel.LLActivity.LLActivity;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LLAdmobManagerTest {

    private ActivityController<LLActivity> game;
    /**
     * clicks receives the no-argument call for each banner click, and loads receives the boolean
     * result of each load.
     */
    private final RecordingCallback clicks = new RecordingCallback();
    private final RecordingCallback loads = new RecordingCallback();

    @Before
    public void startGame() {
        game = GameTestSupport.startGame();
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void aBannerShownBeforeItLoadedAppearsOnLoadThenHidesResizesAndReportsToTheThreadThatSetItsCallbacks() throws Exception {
        // Marks this device as a test device by hashing ANDROID_ID with MD5 and formatting it as
        // 32 uppercase hex digits, with leading zeros kept by %032X.
        Settings.Secure.putString(game.get().getContentResolver(), Settings.Secure.ANDROID_ID, "game-device");
        byte[] digest = MessageDigest.getInstance("MD5").digest("game-device".getBytes("UTF-8"));
        LLAdmobManager.LLAdmobSetTestDevicesIDs(true, new String[] {String.format("%032X", new BigInteger(1, digest))});
        // Callbacks are registered from a thread named Unity so that its Looper is captured. The
        // latch makes the registration finish before Init, and later calls are recorded with "on
        // Unity".
        HandlerThread unity = new HandlerThread("Unity");
        unity.start();
        final CountDownLatch registered = new CountDownLatch(1);
        new Handler(unity.getLooper()).post(() -> {
            LLAdmobManager.LLAdmobRegisterCallbacks(clicks, loads);
            registered.countDown();
        });
        registered.await();

        LLAdmobManager.LLAdmobSetUserConsent(true);
        LLAdmobManager.LLAdmobInit("app-id", "unit-1", 0, 1);
        LLAdmobManager.LLAdmobShowBanner();
        // Right after ShowBanner the ad has not loaded yet, so there is neither an available
        // banner nor a popup.
        assertFalse(LLAdmobManager.LLAdmobIsBannerAvalaible());
        assertNull(popup());
        // The load completes through the main looper, so it is run repeatedly until the load
        // callback has fired.
        GameTestSupport.idleUntil(() -> !loads.calls.isEmpty());
        assertEquals("[(true) on Unity]", loads.calls.toString());
        assertTrue(LLAdmobManager.LLAdmobIsBannerAvalaible());
        assertTrue(GameTestSupport.logs("LLAdmobManager").contains("This device will receive test ads = true"));
        PopupWindow popup = popup();
        assertTrue(popup.isShowing());
        // The 320x50 dp banner is converted to pixels; at a density of 2 the popup would be
        // 640x100.
        float density = game.get().getResources().getDisplayMetrics().density;
        assertEquals(Math.round(320 * density), popup.getWidth());
        assertEquals(Math.round(50 * density), popup.getHeight());

        AdView banner = (AdView) popup.getContentView();
        banner.performClick();
        GameTestSupport.idleUntil(() -> !clicks.calls.isEmpty());
        assertEquals("[() on Unity]", clicks.calls.toString());

        // Position 5 places the banner at the bottom right while it stays visible.
        LLAdmobManager.LLAdmobSetPosition(5);
        assertTrue(popup.isShowing());
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, ((WindowManager.LayoutParams) banner.getRootView().getLayoutParams()).gravity);
        LLAdmobManager.LLAdmobHideBanner();
        assertFalse(popup.isShowing());
        assertEquals(View.GONE, banner.getVisibility());

        // Resizing makes the banner unavailable until a new ad loads. Changing the unit id loads
        // again, so the log then shows 300x250 under unit-1 and then under unit-2.
        LLAdmobManager.LLAdmobResize(2, 0);
        assertFalse(LLAdmobManager.LLAdmobIsBannerAvalaible());
        LLAdmobManager.LLAdmobChangeUnitId("unit-2");
        GameTestSupport.idleUntil(() -> loads.calls.size() == 2);
        assertTrue(LLAdmobManager.LLAdmobIsBannerAvalaible());
        // subList(1, 4) skips the first MobileAds line, which comes before the three loadAd
        // entries.
        assertEquals("[loadAd unit-1 320x50_as npa=null, loadAd unit-1 300x250_as npa=null, loadAd unit-2 300x250_as npa=null]",
                GameTestSupport.logs("MobileAds").subList(1, 4).toString());
        // Stops the Unity thread's looper so the test leaves no thread running.
        unity.quit();
    }

    @Test
    public void withoutConsentTheRequestAsksForNonPersonalizedAds() {
        // Consent is refused at Init, so the first request carries npa=1. Once consent is granted,
        // the resize to size 1 reloads at 320x100 with npa unset.
        LLAdmobManager.LLAdmobSetUserConsent(false);
        LLAdmobManager.LLAdmobInit("", "unit-1", 0, 0);
        LLAdmobManager.LLAdmobSetUserConsent(true);
        LLAdmobManager.LLAdmobResize(1, 0);
        assertEquals("[loadAd unit-1 320x50_as npa=1, loadAd unit-1 320x100_as npa=null]", GameTestSupport.logs("MobileAds").toString());
    }

    @Test
    public void aBannerWithoutAUnitIdFailsToLoad() {
        // Registered on the test's main thread, so the recorded calls carry no thread suffix.
        LLAdmobManager.LLAdmobRegisterCallbacks(clicks, loads);
        LLAdmobManager.LLAdmobInit("", "", 0, 0);
        LLAdmobManager.LLAdmobShowBanner();
        GameTestSupport.idle();
        // An empty unit id makes the load report false, and no banner appears.
        assertEquals("[(false)]", loads.calls.toString());
        assertFalse(LLAdmobManager.LLAdmobIsBannerAvalaible());
        assertNull(popup());
    }
}
