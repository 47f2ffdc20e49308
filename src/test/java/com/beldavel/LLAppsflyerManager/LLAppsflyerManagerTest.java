/*
 * Starts the game, grants consent and initializes AppsFlyer with a dev key and debug logging. It
 * then logs a rich event and a purchase and checks the SDK calls recorded under the AppsFlyer tag,
 * in order. It also checks the manager's validation-failure log and that the user id is stable.
 */
package com.beldavel.LLAppsflyerManager;

import com.beldavel.GameTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LLAppsflyerManagerTest {

    @Test
    public void trackingWithConsentEventsPurchaseValidationAndUserId() {
        GameTestSupport.startGame();
        LLAppsflyerManager.LLAppsflyerSetUserConsent(true);
        LLAppsflyerManager.LLAppsflyerInit("dev-key", true);
        LLAppsflyerManager.LLAppsflyerLogRichEvent("level_up", 1, new String[] {"level"}, new String[] {"3"});
        LLAppsflyerManager.LLAppsflyerLogPurchase("public-key", "signature", "{}", "USD", "0.99");
        List<String> sdk = GameTestSupport.logs("AppsFlyer");
        // The event's parallel key and value arrays become the map {level=3}, and the purchase is
        // logged as price then currency.
        assertEquals("[startTracking dev-key, deviceTrackingDisabled false, collectAndroidId true, setDebugLog true,"
                + " trackEvent level_up {level=3}, validateAndTrackInAppPurchase 0.99 USD]", sdk.toString());

        // The validation failure is delivered through the main looper, so it is logged only after
        // idling.
        GameTestSupport.idle();
        assertTrue(GameTestSupport.logs("LLAppsflyerManager").contains("onValidateInAppFailure Validation server unreachable"));

        // The user id is not empty, and a second call returns the same value.
        String userId = LLAppsflyerManager.LLAppsflyerGetUserID();
        assertFalse(userId.isEmpty());
        assertEquals(userId, LLAppsflyerManager.LLAppsflyerGetUserID());
    }
}
