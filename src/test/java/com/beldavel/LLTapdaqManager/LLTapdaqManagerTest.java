/*
 * Checks that LLTapdaqManager's init loads an interstitial that can be shown and then reloads, and
 * that init with missing credentials starts nothing. Results are read from the Tapdaq log tag and
 * from the shown and finished recorders after GameTestSupport.idle().
 */
package com.beldavel.LLTapdaqManager;

import com.beldavel.GameTestSupport;
import com.beldavel.GameTestSupport.RecordingCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LLTapdaqManagerTest {

    private final RecordingCallback shown = new RecordingCallback();
    private final RecordingCallback finished = new RecordingCallback();

    @Before
    public void startGame() {
        GameTestSupport.startGame();
        LLTapdaqManager.LLTapdaqSetCallbacks(shown, finished);
    }

    @Test
    public void initLoadsAnInterstitialThatShowsClosesAndReloads() {
        LLTapdaqManager.LLTapdaqSetUserConsent(true);
        // With consent set to true first, init logs content given, a DEBUG logging level and
        // initialize with the app id, in that order; the empty third argument does not stop an
        // interstitial from loading.
        LLTapdaqManager.LLTapdaqInit("app-id", "client-key", "", true, true);
        GameTestSupport.idle();
        assertTrue(LLTapdaqManager.LLTapdaqIsInterstitialAvailable());
        // Showing reports shown(true) and then finished(), and a new interstitial is loaded, so
        // one is available again afterwards.
        LLTapdaqManager.LLTapdaqShowInterstitial();
        GameTestSupport.idle();
        assertEquals("[(true)]", shown.calls.toString());
        assertEquals("[()]", finished.calls.toString());
        assertTrue(LLTapdaqManager.LLTapdaqIsInterstitialAvailable());
        assertEquals("[setContentGiven true, setLoggingLevel DEBUG, initialize app-id]", GameTestSupport.logs("Tapdaq").toString());
    }

    @Test
    public void missingCredentialsStartNothing() {
        // An empty client key or a null app id makes init return before any Tapdaq call is logged,
        // so a later show reports nothing.
        LLTapdaqManager.LLTapdaqInit("app-id", "", "level_end", true, false);
        LLTapdaqManager.LLTapdaqInit(null, "client-key", "level_end", true, false);
        GameTestSupport.idle();
        assertEquals("[]", GameTestSupport.logs("Tapdaq").toString());
        LLTapdaqManager.LLTapdaqShowInterstitial();
        GameTestSupport.idle();
        assertEquals("[]", shown.calls.toString());
    }
}
