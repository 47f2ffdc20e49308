/*
 * Exercises LLTapjoyManager's placement, currency and event calls against the Tapjoy class. Before
 * each test the static balance is reset to 0 by reflection, so currency awarded in one test can't
 * leak into the next. Five recorders are registered and the manager is initialised with the
 * Offerwall placement, so every test starts from the same state. Currency moves through
 * Tapjoy.awardCurrency and the manager's spend and balance calls, and results are read from the
 * recorders after GameTestSupport.idle().
 */
package com.beldavel.LLTapjoyManager;

import com.beldavel.GameTestSupport;
import com.beldavel.GameTestSupport.RecordingCallback;
import com.tapjoy.Tapjoy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LLTapjoyManagerTest {

    private final RecordingCallback initialised = new RecordingCallback();
    private final RecordingCallback shown = new RecordingCallback();
    private final RecordingCallback dismissed = new RecordingCallback();
    private final RecordingCallback earned = new RecordingCallback();
    private final RecordingCallback spent = new RecordingCallback();

    @Before
    public void startGame() {
        GameTestSupport.startGame();
        ReflectionHelpers.setStaticField(Tapjoy.class, "balance", 0);
        LLTapjoyManager.LLTapjoySetContentForPlacementCallbacks(initialised, shown, dismissed, earned, spent);
        LLTapjoyManager.LLTapjoyInit("sdk-key", true, "Offerwall");
    }

    @Test
    public void offerwallShowsAfterLoadOrAtOnceAndDismissReportsTheBalance() {
        LLTapjoyManager.LLTapjoySetUserConsent(true);
        // The logged trackEvent line puts the second argument before the first, then the
        // parameter, the null and the value 100.
        LLTapjoyManager.LLTapjoyLogEvent("level_up", "progress", "3", null, 100);
        // The first show has no content loaded yet, so it is shown once loading finishes;
        // dismissing reports the balance, which is 0 at this point.
        LLTapjoyManager.LLTapjoyShowContentForPlacement();
        GameTestSupport.idle();
        assertEquals("[(true)]", initialised.calls.toString());
        assertEquals("[(Offerwall, true)]", shown.calls.toString());
        assertEquals("[(0)]", dismissed.calls.toString());

        // After 40 is awarded, the second show displays straight away, its dismiss reports 40, and
        // the earned callback is called once with 40.
        Tapjoy.awardCurrency(40);
        LLTapjoyManager.LLTapjoyShowContentForPlacement();
        GameTestSupport.idle();
        assertEquals("[(Offerwall, true), (Offerwall, true)]", shown.calls.toString());
        assertEquals("[(0), (40)]", dismissed.calls.toString());
        assertEquals("[(40)]", earned.calls.toString());
        assertTrue(GameTestSupport.logs("Tapjoy").containsAll(java.util.Arrays.asList(
                "setUserConsent 1", "trackEvent progress level_up 3 null 100")));
    }

    @Test
    public void spendingReportsTheAmountTakenAndTheDismissIsReportedOnce() {
        Tapjoy.awardCurrency(100);
        // Reading the balance first gives the manager 100 to compare against: spending 30 reports
        // 30 taken, and asking for 500 reports 0 because the balance can't cover it.
        LLTapjoyManager.LLTapjoyGetCurrencyBalance();
        GameTestSupport.idle();
        LLTapjoyManager.LLTapjoySpendCurrency(30);
        LLTapjoyManager.LLTapjoySpendCurrency(500);
        // The show and the later balance read together produce a single dismiss carrying 70, so
        // the extra balance read does not report the dismiss a second time.
        LLTapjoyManager.LLTapjoyShowContentForPlacement();
        GameTestSupport.idle();
        LLTapjoyManager.LLTapjoyGetCurrencyBalance();
        GameTestSupport.idle();
        assertEquals("[(30), (0)]", spent.calls.toString());
        assertEquals("[(70)]", dismissed.calls.toString());
    }

    @Test
    public void spendingBeforeAnyBalanceIsReadReportsTheAmountTaken() {
        // Even with no earlier balance read, spending 30 out of the awarded 100 reports 30 taken.
        Tapjoy.awardCurrency(100);
        GameTestSupport.idle();
        LLTapjoyManager.LLTapjoySpendCurrency(30);
        GameTestSupport.idle();
        assertEquals("[(30)]", spent.calls.toString());
    }
}
