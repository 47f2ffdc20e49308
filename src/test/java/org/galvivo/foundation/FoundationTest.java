/*
 * Tests Foundation, the static bridge between the game's activity and Unity. It covers binding to
 * the activity through FoundationFragment, fanning lifecycle and result events out to listeners,
 * permission requests, message delivery to Unity, posting callbacks onto the Unity thread, storage
 * paths, shared-file URIs and the application key. Each test starts the game through
 * GameTestSupport. fragment() and Recorder let a test drive the fragment's callbacks directly and
 * write each listener's steps into the shared events list. Several tests clear Foundation's static
 * fragment field by reflection so start() runs again from an unbound state.
 */
package org.galvivo.foundation;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;

import com.beldavel.GameTestSupport;
import com.beldavel.LLActivity.LLActivity;
import com.google.gson.JsonObject;

import org.galvivo.foundation.callbacks.AndroidCallbackProxy0;
import org.galvivo.foundation.callbacks.AndroidCallbackProxy1;
import org.galvivo.foundation.callbacks.AndroidCallbackProxy2;
import org.galvivo.foundation.callbacks.AndroidCallbackProxy3;
import org.galvivo.foundation.callbacks.AndroidCallbackProxy4;
import org.galvivo.foundation.callbacks.AndroidCallbackProxy5;
import org.galvivo.foundation.callbacks.AndroidCallbackProxy6;
import org.galvivo.foundation.callbacks.AndroidCallbackProxy7;
import org.galvivo.foundation.callbacks.AndroidCallbackProxy8;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    /**
     * Controller from startGame, used both to reach the activity and to push it through pause,
     * resume, stop and destroy.
     */
    private ActivityController<LLActivity> game;
    /**
     * Shared by every Recorder, so the order of its entries shows how a dispatch to several
     * listeners interleaves.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void startGame() {
        game = GameTestSupport.startGame();
    }

    private FoundationFragment fragment() {
        // Found by the tag FoundationFragment in the activity's fragment manager; tests call its
        // result methods to stand in for Android delivering them.
        return (FoundationFragment) game.get().getFragmentManager().findFragmentByTag("FoundationFragment");
    }

    /**
     * Appends "name:step" for each callback, with the request code for results and permission
     * results, so a whole run compares as one flat string.
     */
    private class Recorder implements ActivityLifecycleListener {
        private final String name;

        Recorder(String name) {
            this.name = name;
        }

        @Override public void onCreate() { events.add(name + ":create"); }
        @Override public void onStart() { events.add(name + ":start"); }
        @Override public void onResume() { events.add(name + ":resume"); }
        @Override public void onPause() { events.add(name + ":pause"); }
        @Override public void onStop() { events.add(name + ":stop"); }
        @Override public void onDestroy() { events.add(name + ":destroy"); }
        @Override public void onActivityResult(int requestCode, int resultCode, Intent data) { events.add(name + ":result " + requestCode); }
        @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { events.add(name + ":permissions " + requestCode); }
    }

    @Test
    public void startBindsToUnitysPlayerActivity() {
        // After startGame, Foundation is started and bound to the launched activity, and its
        // package name, application and application context all come from that activity.
        assertTrue(Foundation.isStarted());
        assertTrue(Foundation.isUnityPlayer());
        assertSame(game.get(), Foundation.getRootActivity());
        assertSame(game.get(), fragment().getActivity());
        assertEquals(game.get().getPackageName(), Foundation.getPackageName());
        assertSame(game.get().getApplication(), Foundation.getApplication());
        assertSame(game.get().getApplicationContext(), Foundation.getApplicationContext());
    }

    @Test
    public void startFromUnitysOwnThreadWaitsForTheBindAndPostsBackToThatThread() throws Exception {
        // Clearing the static fragment leaves Foundation unbound, so the start() below must bind
        // again, this time from another thread.
        ReflectionHelpers.setStaticField(Foundation.class, "fragment", null);
        final HandlerThread unity = new HandlerThread("UnityMain");
        unity.start();
        final Thread[] ranOn = new Thread[1];
        // start() runs on a HandlerThread named UnityMain; it waits for the bind to finish, and
        // afterwards UnityThreadHandler posts back to that same thread rather than to the main
        // thread.
        new Handler(unity.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                Foundation.start();
                UnityThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ranOn[0] = Thread.currentThread();
                    }
                });
            }
        });
        // idleUntil keeps running main-thread work until the posted runnable has recorded which
        // thread ran it.
        GameTestSupport.idleUntil(() -> ranOn[0] != null);
        assertSame(unity, ranOn[0]);
        assertSame(game.get(), Foundation.getRootActivity());
        // Quitting the looper ends the extra thread so it does not outlive the test.
        unity.quit();
    }

    @Test
    public void startNeedsAThreadWithALooper() throws Exception {
        ReflectionHelpers.setStaticField(Foundation.class, "fragment", null);
        final Throwable[] thrown = new Throwable[1];
        // A plain Thread has no Looper, so start() throws a RuntimeException whose message
        // mentions Looper, and Foundation stays unstarted.
        Thread plain = new Thread(() -> {
            try {
                Foundation.start();
            } catch (RuntimeException e) {
                thrown[0] = e;
            }
        });
        plain.start();
        plain.join();
        assertTrue(thrown[0].getMessage().contains("Looper"));
        assertFalse(Foundation.isStarted());
    }

    @Test
    public void lifecycleStepsAndResultsReachEveryListener() {
        Foundation.addActivityLifecycleListener(new Recorder("a"));
        Foundation.addActivityLifecycleListener(new Recorder("b"));
        // Both listeners get each result, permission result, pause, stop and destroy, always in
        // the order they were added, a before b.
        fragment().onActivityResult(7, Activity.RESULT_OK, null);
        fragment().onRequestPermissionsResult(8, new String[] {Manifest.permission.CAMERA}, new int[] {0});
        game.pause().stop().destroy();
        assertEquals("[a:result 7, b:result 7, a:permissions 8, b:permissions 8, a:pause, b:pause, a:stop, b:stop,"
                + " a:destroy, b:destroy]", events.toString());
    }

    @Test
    public void syncStateReplaysTheStepsALateListenerMissedAndWindsDownOneThatLeaves() {
        Recorder late = new Recorder("late");
        // Adding with true replays the steps the activity has already passed (create, start,
        // resume), and removing with true plays pause, stop and destroy, so the listener always
        // ends wound down.
        Foundation.addActivityLifecycleListener(late, true);
        Foundation.removeActivityLifecycleListener(late, true);
        assertEquals("[late:create, late:start, late:resume, late:pause, late:stop, late:destroy]", events.toString());
    }

    @Test
    public void listenersChangedDuringADispatchChangeAfterIt() {
        final Recorder next = new Recorder("next");
        // The first listener removes itself and adds next from inside onPause; the change only
        // takes effect after that dispatch, so next sees the following resume but not the pause.
        Foundation.addActivityLifecycleListener(new Recorder("first") {
            @Override
            public void onPause() {
                super.onPause();
                Foundation.removeActivityLifecycleListener(this);
                Foundation.addActivityLifecycleListener(next);
            }
        });
        game.pause().resume();
        assertEquals("[first:pause, next:resume]", events.toString());
    }

    @Test
    public void syncStateChangesDuringADispatchAreReplayedAfterIt() {
        final Recorder next = new Recorder("next");
        // Sync changes made inside onResume are deferred: first still gets its resume, then its
        // wind-down from pause to destroy is replayed, then next is brought up through create,
        // start and resume.
        Foundation.addActivityLifecycleListener(new Recorder("first") {
            @Override
            public void onResume() {
                super.onResume();
                Foundation.removeActivityLifecycleListener(this, true);
                Foundation.addActivityLifecycleListener(next, true);
            }
        });
        game.pause().resume();
        assertEquals("[first:pause, first:resume, first:pause, first:stop, first:destroy, next:create, next:start,"
                + " next:resume]", events.toString());
    }

    @Test
    public void permissionRequestReportsGrantsAndAStateForEachPermission() {
        // checkPermission gives UNAUTHORIZED until the shadow application grants the permission,
        // then GRANTED; the rationale flag for audio is set on the shadow package manager.
        assertEquals(Foundation.PERMISSION_STATE_UNAUTHORIZED, Foundation.checkPermission(Manifest.permission.CAMERA));
        shadowOf(game.get().getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(Foundation.PERMISSION_STATE_GRANTED, Foundation.checkPermission(Manifest.permission.CAMERA));
        shadowOf(game.get().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        assertTrue(Foundation.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO));

        final List<String> results = new ArrayList<>();
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS};
        // Each getNextRequestCode call hands out the next number, so the code requestPermissions
        // takes next is one more than the value read here.
        int requestCode = Foundation.getNextRequestCode() + 1;
        Foundation.requestPermissions(asked, (RequestPermissionsHandler) (permissions, grants, states) ->
                results.add(Arrays.toString(grants) + " " + Arrays.toString(states)));
        int[] answer = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // A result under a different request code is ignored and the handler is not called.
        fragment().onRequestPermissionsResult(requestCode + 100, asked, answer);
        assertTrue(results.isEmpty());

        // The handler fires once although the result arrives twice; grants are the raw answer (0,
        // -1, -1) and states are 1 for granted camera, 0 for denied audio flagged for a rationale
        // and 2 for denied contacts.
        fragment().onRequestPermissionsResult(requestCode, asked, answer);
        fragment().onRequestPermissionsResult(requestCode, asked, answer);
        assertEquals("[[0, -1, -1] [1, 0, 2]]", results.toString());
    }

    @Test
    public void permissionRequestForUnityPostsTheStatesAsJson() {
        final String[] message = new String[1];
        int requestCode = Foundation.getNextRequestCode() + 1;
        // A UnityMessageHandler receives the states as a JSON object keyed by permission name;
        // delivery is posted, so nothing arrives until idle runs it.
        Foundation.requestPermissions(new String[] {Manifest.permission.CAMERA}, (UnityMessageHandler) json -> message[0] = json);
        fragment().onRequestPermissionsResult(requestCode, new String[] {Manifest.permission.CAMERA}, new int[] {0});
        assertNull(message[0]);
        GameTestSupport.idle();
        assertEquals("{\"android.permission.CAMERA\":1}", message[0]);
    }

    @Test
    public void messagesReachUnityOnlyFromUnitysPlayer() {
        // Clearing ShadowLog leaves only this test's Unity lines to count.
        ShadowLog.clear();
        Foundation.unitySendMessage("Player", "OnScore", "10");
        Foundation.unitySendMessage(() -> "Hud", "OnShow");
        // A two-argument send delivers an empty string as the message, and a target supplier that
        // returns null drops the message entirely.
        Foundation.unitySendMessage(() -> null, "OnLost", "x");
        assertEquals("[Player.OnScore(\"10\"), Hud.OnShow(\"\")]", GameTestSupport.logs("Unity").toString());

        // Rebinding with start(activity) after clearing the fragment makes isUnityPlayer false, so
        // the next send is dropped and the count stays at 2.
        ReflectionHelpers.setStaticField(Foundation.class, "fragment", null);
        Foundation.start(game.get());
        assertFalse(Foundation.isUnityPlayer());
        Foundation.unitySendMessage("Player", "OnScore", "11");
        assertEquals(2, GameTestSupport.logs("Unity").size());
    }

    @Test
    public void everyKindOfCallbackIsQueuedForTheUnityThread() throws Exception {
        final List<String> got = new ArrayList<>();
        JsonObject gson = new JsonObject();
        gson.addProperty("b", 2);
        // Each overload of post queues its callback; a null String arrives as an empty string, and
        // JSONObject and Gson JsonObject values arrive as their JSON text.
        UnityThreadHandler.post((Runnable) () -> got.add("runnable"));
        UnityThreadHandler.post((UnityMessageHandler) got::add, (String) null);
        UnityThreadHandler.post((UnityMessageHandler) got::add, new JSONObject().put("a", 1));
        UnityThreadHandler.post((UnityMessageHandler) got::add, gson);
        UnityThreadHandler.post((AndroidCallbackProxy0) () -> got.add("0"));
        UnityThreadHandler.post((AndroidCallbackProxy1<Integer>) a -> got.add("" + a), 1);
        UnityThreadHandler.post((AndroidCallbackProxy2<Integer, Integer>) (a, b) -> got.add("" + a + b), 1, 2);
        UnityThreadHandler.post((AndroidCallbackProxy3<Integer, Integer, Integer>) (a, b, c) -> got.add("" + a + b + c), 1, 2, 3);
        UnityThreadHandler.post((AndroidCallbackProxy4<Integer, Integer, Integer, Integer>) (a, b, c, d) ->
                got.add("" + a + b + c + d), 1, 2, 3, 4);
        UnityThreadHandler.post((AndroidCallbackProxy5<Integer, Integer, Integer, Integer, Integer>) (a, b, c, d, e) ->
                got.add("" + a + b + c + d + e), 1, 2, 3, 4, 5);
        UnityThreadHandler.post((AndroidCallbackProxy6<Integer, Integer, Integer, Integer, Integer, Integer>) (a, b, c, d, e, f) ->
                got.add("" + a + b + c + d + e + f), 1, 2, 3, 4, 5, 6);
        UnityThreadHandler.post((AndroidCallbackProxy7<Integer, Integer, Integer, Integer, Integer, Integer, Integer>) (a, b, c, d, e, f, g) ->
                got.add("" + a + b + c + d + e + f + g), 1, 2, 3, 4, 5, 6, 7);
        UnityThreadHandler.post((AndroidCallbackProxy8<Integer, Integer, Integer, Integer, Integer, Integer, Integer, Integer>) (a, b, c, d, e, f, g, h) ->
                got.add("" + a + b + c + d + e + f + g + h), 1, 2, 3, 4, 5, 6, 7, 8);
        // Nothing runs at posting time; after idling, the callbacks run in the order they were
        // posted with their arguments in parameter order, so the proxy with eight parameters
        // yields 12345678.
        assertTrue(got.isEmpty());
        GameTestSupport.idle();
        assertEquals("[runnable, , {\"a\":1}, {\"b\":2}, 0, 1, 12, 123, 1234, 12345, 123456, 1234567, 12345678]", got.toString());
    }

    @Test
    public void pathsSettingsAndActivities() {
        // Internal storage is the files directory, with external storage set to mounted the
        // external path is the external storage directory, and shared storage is a shared folder
        // under the cache directory.
        assertEquals(game.get().getFilesDir().getAbsolutePath(), Foundation.getInternalStoragePath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), Foundation.getExternalStoragePath());
        assertEquals(new File(game.get().getCacheDir(), "shared").getAbsolutePath(), Foundation.getSharedStoragePath());

        // Opening application settings starts the app-details settings screen with a package: URI
        // naming this app.
        Foundation.openApplicationSettings();
        Intent settings = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + game.get().getPackageName(), settings.getDataString());

        int requestCode = Foundation.getNextRequestCode();
        assertEquals(requestCode + 1, Foundation.getNextRequestCode());
        // The intent is passed on to the activity's startActivityForResult unchanged, as the
        // recorded intent's action shows.
        Foundation.startActivityForResult(new Intent("game.PICK"), requestCode);
        assertEquals("game.PICK", shadowOf(game.get()).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void sharedFilesGetAContentUriFromTheManifestsProvider() {
        // Once the authority is set, a file inside shared storage maps to a content URI under that
        // authority, with shared as the first path segment.
        Foundation.setSharedFileProviderAuthorities("com.beldavel.LLActivity.fileprovider");
        File file = new File(Foundation.getSharedStorage(), "x.png");
        assertEquals("content://com.beldavel.LLActivity.fileprovider/shared/x.png", Foundation.getUriForSharedFile(file).toString());
    }

    @Test
    public void applicationKeyIsJoinedFromItsPartsInIndexOrder() {
        // The encoded string yields abcdxyz; an empty string and the malformed 0x both give null
        // rather than a partial key.
        Foundation.setEncodedApplicationPublicKey("0201030004xyzabcd");
        assertEquals("abcdxyz", Foundation.getApplicationPublicKey());
        Foundation.setEncodedApplicationPublicKey("");
        assertNull(Foundation.getApplicationPublicKey());
        Foundation.setEncodedApplicationPublicKey("0x");
        assertNull(Foundation.getApplicationPublicKey());
    }
}
