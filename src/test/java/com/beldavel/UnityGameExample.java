/*
 * Starts the game's activity, then Foundation, sends a message to the GameController object, and
 * initialises and shows an AdMob banner. After running the queued work it prints every
 * Unity-tagged log line and whether a banner is available. Nothing is asserted; all output goes to
 * standard out.
 */
package com.beldavel;

import android.os.Looper;

import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLAdmobManager.LLAdmobManager;

import org.galvivo.foundation.Foundation;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Android creates the game's activity, then the game's scripts call the plug-ins.
 * Run with `mvn -B test -Dtest=UnityGameExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    @Test
    public void playTheGame() {
        // setup() takes the activity through create, start and resume before Foundation.start()
        // and the plug-in calls run.
        Robolectric.buildActivity(LLActivity.class).setup();

        Foundation.start();
        Foundation.unitySendMessage("GameController", "OnPluginsReady", "Foundation started");
        LLAdmobManager.LLAdmobInit("ca-app-pub-3940256099942544~3347511713", "ca-app-pub-3940256099942544/6300978111", 0, 1);
        LLAdmobManager.LLAdmobShowBanner();
        // Idling the main looper runs the posted message and banner work, so the Unity log lines
        // exist before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("Reached Unity: " + item.msg);
        }
        System.out.println("Banner available: " + LLAdmobManager.LLAdmobIsBannerAvalaible());
    }
}
