/*
 * Each test starts the game with the US locale as the default, then sends location requests from
 * two recording callers and idles the main looper. It checks what each caller received and the
 * manager's stored state. The default locale decides the reply: US counts as outside the EEA and
 * Germany as inside.
 */
package com.beldavel.LLEeaLocationManager;

import com.beldavel.GameTestSupport;
import com.beldavel.GameTestSupport.RecordingCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LLEeaLocationManagerTest {

    private final RecordingCallback first = new RecordingCallback();
    private final RecordingCallback second = new RecordingCallback();

    @Before
    public void startGame() {
        GameTestSupport.startGame();
        // The default locale is what the consent reply is checked against here, so it is fixed
        // before each test.
        Locale.setDefault(Locale.US);
    }

    @Test
    public void theConsentReplyAnswersEveryWaitingCaller() {
        // Two callers wait on the same request, and each receives exactly one answer.
        LLEeaLocationManager.LLEEALocationManagerRequestLocation("pub-1", 5, first);
        LLEeaLocationManager.LLEEALocationManagerRequestLocation("pub-1", 5, second);
        assertFalse(LLEeaLocationManager.LLEEALocationManagerIsLocationReceived());
        // Before any reply, an unknown location counts as in the EEA.
        assertTrue(LLEeaLocationManager.LLEEALocationManagerIsLocationInEEAOrUknown());
        GameTestSupport.idle();
        assertEquals("[(false)]", first.calls.toString());
        assertEquals("[(false)]", second.calls.toString());
        assertTrue(LLEeaLocationManager.LLEEALocationManagerIsLocationReceived());
        assertFalse(LLEeaLocationManager.LLEEALocationManagerIsLocationInEEAOrUknown());

        // After switching the locale to Germany, a new request is answered true, and the earlier
        // answer remains in the list.
        Locale.setDefault(Locale.GERMANY);
        LLEeaLocationManager.LLEEALocationManagerRequestLocation("pub-1", 5, first);
        GameTestSupport.idle();
        assertEquals("[(false), (true)]", first.calls.toString());
    }

    @Test
    public void theTimeoutAnswersFirstWhenTheReplyIsLate() {
        // With a timeout of 0 the timeout fires first and answers every caller true. The later
        // reply still updates the stored location to outside the EEA.
        LLEeaLocationManager.LLEEALocationManagerRequestLocation("pub-1", 0, first);
        LLEeaLocationManager.LLEEALocationManagerRequestLocation("pub-1", 0, second);
        GameTestSupport.idle();
        assertEquals("[(true)]", first.calls.toString());
        assertEquals("[(true)]", second.calls.toString());
        assertFalse(LLEeaLocationManager.LLEEALocationManagerIsLocationInEEAOrUknown());
    }

    @Test
    public void aFailedUpdateCountsAsInTheEea() {
        // An empty publisher id makes the update fail. The caller gets true, the location counts
        // as not received, and it is treated as in the EEA.
        LLEeaLocationManager.LLEEALocationManagerRequestLocation("", 5, first);
        GameTestSupport.idle();
        assertEquals("[(true)]", first.calls.toString());
        assertFalse(LLEeaLocationManager.LLEEALocationManagerIsLocationReceived());
        assertTrue(LLEeaLocationManager.LLEEALocationManagerIsLocationInEEAOrUknown());
    }
}
