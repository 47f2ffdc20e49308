/*
 * Drives LLTenjinManager through consent, init, events and both transaction forms, then checks the
 * whole Tenjin log in one ordered comparison. Consent set before Init decides whether connect logs
 * opted in or opted out, and a later change followed by a second Init logs optOut and reconnects
 * opted out. The six-argument transaction logs the same line as the four-argument one, followed by
 * its purchase data and its signature.
 */
package com.beldavel.LLTenjinManager;

import com.beldavel.GameTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LLTenjinManagerTest {

    @Test
    public void consentDecidesTheOptInThenEventsAndTransactionsReachTenjin() {
        GameTestSupport.startGame();
        LLTenjinManager.LLTenjinManagerSetUserConsent(true);
        LLTenjinManager.LLTenjinManagerInit("tenjin-key");
        LLTenjinManager.LLTenjinManagerLogEvent("tutorial_done");
        LLTenjinManager.LLTenjinManagerLogEventWithParam("level", "3");
        LLTenjinManager.LLTenjinManagerCompleteTransaction("coins", "USD", 2, "0.99");
        LLTenjinManager.LLTenjinManagerCompleteTransaction("coins", "USD", 1, "0.99", "{}", "signature");
        LLTenjinManager.LLTenjinManagerSetUserConsent(false);
        LLTenjinManager.LLTenjinManagerInit("tenjin-key");
        assertEquals("[optIn, connect tenjin-key opted in, event tutorial_done, event level = 3, transaction coins 2 x 0.99 USD,"
                + " transaction coins 1 x 0.99 USD, purchaseData {}, signature signature, optOut, connect tenjin-key opted out]",
                GameTestSupport.logs("Tenjin").toString());
    }
}
