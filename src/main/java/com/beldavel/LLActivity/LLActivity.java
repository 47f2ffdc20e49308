/*
 * Keeps a static reference to the live activity and a list of handlers that managers add through
 * AddHandler. Pause, resume and stop run Unity's own step first and then the handlers in the order
 * they were added, while destroy runs the handlers first.
 */
package com.beldavel.LLActivity;

import android.os.Bundle;

import com.beldavel.LLActivity.util.ActivityListenerImpl;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's activity: Unity's player activity that also runs the managers' handlers on its
 * pause, resume, stop and destroy.
 */
public class LLActivity extends UnityPlayerActivity {

    public static LLActivity selfInstance;

    /**
     * Nothing in this class removes entries, so a handler added twice runs twice on each callback.
     */
    private final List<ActivityListenerImpl> handlers = new ArrayList<>();

    public static LLActivity getSelfInstance() {
        return selfInstance;
    }

    public void AddHandler(ActivityListenerImpl handler) {
        handlers.add(handler);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so code reached during Unity's startup can already find the
        // activity through getSelfInstance.
        selfInstance = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (ActivityListenerImpl handler : handlers) {
            handler.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (ActivityListenerImpl handler : handlers) {
            handler.onResume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (ActivityListenerImpl handler : handlers) {
            handler.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy, the reverse of the order used for pause, resume and stop.
        for (ActivityListenerImpl handler : handlers) {
            handler.onDestroy();
        }
        super.onDestroy();
    }
}
