/*
 * Runs LLPromoFetchManager against a local HTTPS PromoConfigServer set up with CONFIG for token-1,
 * then reads the active promo unit of a placement as JSON. fetch() sends the request and waits
 * until one more "ServerPromoConfig received" line has been logged, because the answer arrives
 * asynchronously. The tests cover which unit starts out active, how visiting with 0 moves a
 * placement on while visiting with 1 does not, a repeat fetch answered as not modified, preferring
 * an app URL that some activity can open, and a wrong token leaving the current state unchanged.
 */
package com.beldavel.LLPromoFetchManager;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.beldavel.GameTestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import javax.net.ssl.HttpsURLConnection;

import promoserver.PromoConfigServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LLPromoFetchManagerTest {

    /**
     * Two menu units: priority 1 of type comment with both an app URL and a browser URL, and
     * priority 2 of type subscription with an empty app URL; the tests expect these types as
     * promoType 1 and 2.
     */
    private static final String CONFIG = "{\"id\":\"promo-1\",\"applicationType\":\"android\",\"version\":3,\"promoUnit\":["
            + "{\"promoType\":\"comment\",\"placement\":\"menu\",\"urlApp\":\"game://review\",\"urlBrowser\":\"https://example.org/review\",\"priority\":1},"
            + "{\"promoType\":\"subscription\",\"placement\":\"menu\",\"urlApp\":\"\",\"urlBrowser\":\"https://example.org/follow\",\"priority\":2}]}";

    private PromoConfigServer server;

    @Before
    public void startGame() throws Exception {
        GameTestSupport.startGame();
        // Each test builds its own server; installing its SSL context as the process-wide default
        // factory lets new HttpsURLConnection instances accept the server's certificate.
        server = new PromoConfigServer("token-1", CONFIG);
        HttpsURLConnection.setDefaultSSLSocketFactory(server.sslContext().getSocketFactory());
    }

    @After
    public void stopServer() {
        server.close();
    }

    private void fetch(String token) throws Exception {
        // Counting before the request means a line left over from an earlier fetch can't end the
        // wait; idleUntil keeps running until the count has risen.
        final int answered = received();
        LLPromoFetchManager.LLPromoFetcherLinksRequest(server.url(), token);
        GameTestSupport.idleUntil(() -> received() > answered);
    }

    private static int received() {
        int count = 0;
        for (String line : GameTestSupport.logs(LLPromoFetchManager.TAG)) {
            // Any line with this prefix counts, including the "received: null" line logged when
            // the token is rejected, so a failed fetch also ends the wait.
            count += line.startsWith("ServerPromoConfig received") ? 1 : 0;
        }
        return count;
    }

    private static String activeUrl(String placement) throws Exception {
        return new JSONObject(LLPromoFetchManager.LLPromoFetcherActiveUnit(placement)).getString("promoURL");
    }

    @Test
    public void activeUnitsComeFromTheServerAndAnOpenedOneStaysAway() throws Exception {
        fetch("token-1");
        JSONObject unit = new JSONObject(LLPromoFetchManager.LLPromoFetcherActiveUnit("menu"));
        // With no app able to open the game-scheme link, the browser URL is reported as promoURL;
        // a placement with no units returns an empty string rather than JSON.
        assertEquals("https://example.org/review", unit.getString("promoURL"));
        assertEquals(1, unit.getInt("promoType"));
        assertEquals("", LLPromoFetchManager.LLPromoFetcherActiveUnit("shop"));

        // Visiting with 1 leaves the review unit active, while visiting with 0 moves the menu
        // placement on to the priority-2 unit.
        LLPromoFetchManager.LLPromoFetcherVisitActiveUnit(1, "menu");
        assertEquals("https://example.org/review", activeUrl("menu"));
        LLPromoFetchManager.LLPromoFetcherVisitActiveUnit(0, "menu");
        unit = new JSONObject(LLPromoFetchManager.LLPromoFetcherActiveUnit("menu"));
        assertEquals("https://example.org/follow", unit.getString("promoURL"));
        assertEquals(2, unit.getInt("promoType"));

        // The same token again gets a not-modified answer and the cached response is used, and the
        // unit visited with 0 does not come back.
        fetch("token-1");
        assertTrue(GameTestSupport.logs(LLPromoFetchManager.TAG).contains("Data not modified, cached server response use."));
        assertEquals("https://example.org/follow", activeUrl("menu"));
    }

    @Test
    public void anAppThatResolvesTheAppUrlIsPreferred() throws Exception {
        // Registering an activity that handles VIEW intents for the game scheme makes the app URL
        // resolvable, so it is chosen over the browser URL.
        ComponentName reviews = new ComponentName("org.example.reviews", "org.example.reviews.ReviewActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("game");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(reviews);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(reviews, filter);
        fetch("token-1");
        assertEquals("game://review", activeUrl("menu"));
    }

    @Test
    public void aWrongTokenLeavesTheActiveUnitsAsTheyWere() throws Exception {
        fetch("token-1");
        LLPromoFetchManager.LLPromoFetcherVisitActiveUnit(0, "menu");
        // The wrong token yields a null config, and the unit chosen after the earlier visit stays
        // active instead of being reset.
        fetch("wrong-token");
        assertTrue(GameTestSupport.logs(LLPromoFetchManager.TAG).contains("ServerPromoConfig received: null"));
        assertEquals("https://example.org/follow", activeUrl("menu"));
    }
}
