package com.beldavel;

import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;

import org.galvivo.foundation.Foundation;
import org.galvivo.foundation.UnityThreadHandler;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in the tests: Android creates the game's activity, the game's scripts start
 * Foundation and receive callbacks.
 */
public final class GameTestSupport {

    private GameTestSupport() {
    }

    /**
     * Creates and resumes LLActivity and starts Foundation on it, as a fresh game does.
     */
    public static ActivityController<LLActivity> startGame() {
        // setup runs create, start and resume, so selfInstance is set before Foundation starts.
        ActivityController<LLActivity> controller = Robolectric.buildActivity(LLActivity.class).setup();
        // Clears static state left by a previous test's activity, which Foundation and the Unity
        // thread handler would otherwise keep using.
        ReflectionHelpers.setStaticField(Foundation.class, "fragment", null);
        ReflectionHelpers.setStaticField(UnityThreadHandler.class, "handler", null);
        // FileProvider keeps the roots of the first data folder; each test has a new one.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        Foundation.start();
        return controller;
    }

    /**
     * Runs the main looper, for callbacks that real threads post to it, until the condition holds.
     */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Gives up 10000 ms, that is 10 seconds, after the first check.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idles first so that tasks already queued run before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // A short sleep lets other threads post before the next idle.
            Thread.sleep(10);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static List<String> logs(String tag) {
        List<String> result = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            result.add(item.msg);
        }
        return result;
    }

    /**
     * The game's script callback: records each call's values, and the thread when it is not the
     * main one.
     */
    public static class RecordingCallback implements ILLLibSetCallback {
        public final List<String> calls = new ArrayList<>();

        private void record(String call) {
            // Main-thread calls get no suffix. For example, a call on a thread named Unity records
            // "(true) on Unity".
            calls.add(call + (Looper.myLooper() == Looper.getMainLooper() ? "" : " on " + Thread.currentThread().getName()));
        }

        @Override public void OnCallback() { record("()"); }
        @Override public void OnCallback(boolean value) { record("(" + value + ")"); }
        @Override public void OnCallback(int value) { record("(" + value + ")"); }
        @Override public void OnCallback(int value, boolean flag) { record("(" + value + ", " + flag + ")"); }
        @Override public void OnCallback(String value, boolean flag) { record("(" + value + ", " + flag + ")"); }
    }
}
