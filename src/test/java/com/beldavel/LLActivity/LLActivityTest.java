/*
 * Starts the game, initializes four managers with test keys and shows an AdMob banner. It then
 * drives LLActivity through pause, resume, stop and destroy, and checks that each manager's
 * handler reacted. The checks read the logs that Robolectric captured under each SDK's tag and the
 * state of the banner popup.
 */
package com.beldavel.LLActivity;

import android.widget.PopupWindow;

import com.beldavel.GameTestSupport;
import com.beldavel.LLAdmobManager.LLAdmobManager;
import com.beldavel.LLIronSourceManager.LLIronSourceManager;
import com.beldavel.LLTapjoyManager.LLTapjoyManager;
import com.beldavel.LLTenjinManager.LLTenjinManager;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LLActivityTest {

    @Test
    public void theGameActivityRunsTheManagersHandlersOnItsLifecycle() {
        ActivityController<LLActivity> game = GameTestSupport.startGame();
        // The activity's own static and Unity's currentActivity must both point at the created
        // activity.
        assertSame(game.get(), LLActivity.getSelfInstance());
        assertSame(game.get(), UnityPlayer.currentActivity);

        LLTenjinManager.LLTenjinManagerInit("tenjin-key");
        LLIronSourceManager.LLIronSourceInit("iron-key");
        LLTapjoyManager.LLTapjoyInit("tapjoy-key", false, "Offerwall");
        LLAdmobManager.LLAdmobInit("", "banner-unit", 0, 0);
        LLAdmobManager.LLAdmobShowBanner();
        // Runs the work queued on the main looper, so the banner popup exists before it is read.
        GameTestSupport.idle();
        PopupWindow banner = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(banner.isShowing());

        // Cleared so that only log lines from the following pause and resume are compared.
        ShadowLog.clear();
        game.pause().resume();
        assertEquals("[onPause, onResume]", GameTestSupport.logs("IronSource").toString());
        // On resume the Tenjin handler connects with its key; no consent was given, and the log
        // marks it as opted out.
        assertEquals("[connect tenjin-key opted out]", GameTestSupport.logs("Tenjin").toString());

        // Paused before stopping, following Android's order for an activity that is resumed.
        game.pause().stop();
        assertTrue(GameTestSupport.logs("Tapjoy").contains("onActivityStop"));
        game.destroy();
        // Destroying the activity must also dismiss the banner popup.
        assertFalse(banner.isShowing());
    }
}
