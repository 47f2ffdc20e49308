/*
 * Static facade over one retained FoundationFragment. start creates the fragment and binds it to a
 * given activity or to Unity's current activity, and most other calls reach the activity, context
 * or fragment through it, so start must run first. Listener registration, activity launches and
 * permission requests all go through the fragment, and permission results reach a listener
 * registered here with a fresh request code. It also decodes a split application public key,
 * resolves storage paths and shared-file URIs, and forwards messages to Unity only when start
 * found a Unity activity.
 */
package org.galvivo.foundation;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;

import com.google.gson.JsonObject;
import com.unity3d.player.UnityPlayer;

import java.io.File;

public final class Foundation
{
    /**
     * Permission state values; the code here produces only GRANTED and UNAUTHORIZED itself.
     */
    public static final int PERMISSION_STATE_UNAUTHORIZED = 0;
    public static final int PERMISSION_STATE_GRANTED = 1;
    public static final int PERMISSION_STATE_DENIED = 2;

    /**
     * Null until start; isStarted tests it, and every accessor that dereferences it needs start to
     * have run first.
     */
    private static FoundationFragment fragment = null;
    /**
     * True only when start fell back to Unity's current activity and found one; it gates
     * forwarding in unitySendMessage.
     */
    private static boolean unityPlayer = false;

    /**
     * Counter behind getNextRequestCode, starting at 0x400.
     */
    private static int requestCodeCounter = 0x400;

    /**
     * Encoded key set by setEncodedApplicationPublicKey and decoded again on each
     * getApplicationPublicKey call.
     */
    @Nullable
    private static String encodedPublicKey = null;

    /**
     * Authority passed to FileProvider in getUriForSharedFile, so it must be set before that call.
     */
    @Nullable
    private static String sharedFileProviderAuthorities = null;

    public static void setEncodedApplicationPublicKey(@Nullable final String data)
    {
        encodedPublicKey = data;
    }


    /**
     * Decodes a two-digit part count, then for each part a two-digit index and a two-digit length,
     * then the part texts in header order, and joins the parts by index. Example: header 02 0103
     * 0002 puts the texts at offset 2 + 2*4 = 10; the first 3 characters become part 1, the next 2
     * become part 0, and the result is part 0 followed by part 1. A parse or range failure is
     * caught and null is returned.
     */
    @Nullable
    public static String getApplicationPublicKey()
    {
        String result = null;
        if ((encodedPublicKey == null) || (encodedPublicKey.isEmpty() == true))
        {
            Log.d("Foundation", "application public key is not specified");
        }
        else
        {
            try
            {
                int index = 0;
                int partIndex = 0;
                int partLength = 0;
                // index += 2 inside substring advances the read cursor past each two-digit field.
                final int partCount = Integer.parseInt(encodedPublicKey.substring(index, index += 2));
                final int[] partOrder = new int[partCount + 1];
                final String[] partValues = new String[partCount];
                // Part texts begin after the header: 2 digits for the count plus 4 for each part.
                int offset = 2 + partCount * 4;
                for (int i = 0; i < partCount; ++i)
                {
                    partIndex = Integer.parseInt(encodedPublicKey.substring(index, index += 2));
                    partOrder[i] = partIndex;
                    partLength = Integer.parseInt(encodedPublicKey.substring(index, index += 2));
                    // offset advances by each length, so the texts must be stored in the same
                    // order as their header entries.
                    partValues[partIndex] = encodedPublicKey.substring(offset, offset += partLength);
                }
                result = "";
                for (int i = 0; i < partCount; ++i)
                {
                    result += partValues[i];
                }
            }
            catch (final Throwable throwable)
            {
                Log.e("Foundation", "failed to get the application public key");
            }
        }

        return result;
    }

	public static void start()
    {
        Foundation.start(null);
    }

    /**
     * Only the first call has effect, because isStarted turns true once the fragment exists. A
     * null rootActivity falls back to Unity's current activity; passing an explicit activity
     * leaves unityPlayer false.
     */
    public static void start(@Nullable final Activity rootActivity)
	{
        if (Foundation.isStarted() == false)
        {
            // The check comes before any state change, so a thread without a Looper gets an
            // exception and Foundation stays unstarted.
            if (Looper.myLooper() == null)
            {
                throw new RuntimeException("Failed to start Foundation module because unity thread Looper is not defined");
            }

            UnityThreadHandler.setLooper(Looper.myLooper());

            Foundation.unityPlayer = false;

            Activity activity = rootActivity;

            if (activity == null)
            {
                try
                {
                    activity = UnityPlayer.currentActivity;
                    if (activity != null)
                    {
                        Foundation.unityPlayer = true;
                    }
                }
                catch (final Throwable throwable)
                {
                    throwable.printStackTrace();
                    // A failure reading Unity's activity is rethrown wrapped, before any fragment
                    // is created.
                    throw new RuntimeException(throwable);
                }
            }

            // If no activity was found, the fragment is still created and isStarted turns true,
            // but getActivity returns null until it is attached.
            fragment = new FoundationFragment();
            fragment.bindToActivity(activity);
        }
	}

    public static boolean isStarted()
    {
        return Foundation.fragment != null;
    }

    public static boolean isUnityPlayer()
    {
        return Foundation.unityPlayer;
    }

	/**
	 * Throws NullPointerException before start, as fragment is null; getPackageName,
	 * getApplication and getApplicationContext below share this precondition and also need the
	 * fragment attached.
	 */
	public static Activity getRootActivity()
	{
		return Foundation.fragment.getActivity();
	}

    public static String getPackageName()
    {
        return Foundation.getRootActivity().getPackageName();
    }

    public static Application getApplication()
    {
        return Foundation.getRootActivity().getApplication();
    }

    public static Context getApplicationContext()
    {
        return Foundation.getRootActivity().getApplicationContext();
    }

    public static void addActivityLifecycleListener(@NonNull final ActivityLifecycleListener listener)
	{
        Foundation.fragment.addActivityLifecycleListener(listener);
	}

    public static void addActivityLifecycleListener(@NonNull final ActivityLifecycleListener listener, final boolean syncState)
    {
        Foundation.fragment.addActivityLifecycleListener(listener, syncState);
    }

    public static void removeActivityLifecycleListener(@NonNull final ActivityLifecycleListener listener)
	{
        Foundation.fragment.removeActivityLifecycleListener(listener);
	}

    public static void removeActivityLifecycleListener(@NonNull final ActivityLifecycleListener listener, final boolean syncState)
    {
        Foundation.fragment.removeActivityLifecycleListener(listener, syncState);
    }

	public static void startActivity(final Intent intent)
	{
        Foundation.fragment.startActivity(intent);
	}

	public static void startActivity(final Intent intent, final Bundle options)
	{
	    Foundation.fragment.startActivity(intent, options);
	}

    public static void startActivityForResult(final Intent intent, final int requestCode)
    {
        Foundation.fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Post-increment returns the current value and then advances, so the first two calls return
     * 1024 and 1025.
     */
    public static int getNextRequestCode()
    {
        return Foundation.requestCodeCounter++;
    }

    /**
     * Returns null when there is no root activity or the files directory cannot be read.
     */
    @Nullable
    public static String getInternalStoragePath()
	{
	    String result = null;
	    final Activity activity = Foundation.getRootActivity();
	    if (activity != null)
        {
            try
            {
                result = activity.getApplicationContext().getFilesDir().getAbsolutePath();
            }
            catch (final Throwable throwable)
            {
                Log.e("Foundation", "Failed to get path to internal storage");
            }
        }
	    return result;
	}

    /**
     * Returns a path only when the external storage state is MEDIA_MOUNTED and the directory path
     * is non-empty, otherwise null.
     */
    @Nullable
    public static String getExternalStoragePath()
    {
        String result = null;
        try
        {
            final String state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_MOUNTED) == true)
            {
                result = Environment.getExternalStorageDirectory().getAbsolutePath();
                if ((result == null) || (result.length() == 0))
                {
                    result = null;
                    Log.e("Foundation", "Failed to get path to external storage");
                }
            }
        }
        catch (final Throwable throwable)
        {
            Log.e("Foundation", "Failed to get path to external storage");
        }
        return result;
    }

    /**
     * Opens the system details screen for this app through a package: URI built from the root
     * activity's package name.
     */
    public static void openApplicationSettings()
    {
        final Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        final Uri uri = Uri.fromParts("package", Foundation.getPackageName(), null);
        intent.setData(uri);
        Foundation.startActivity(intent);
    }

    public static int checkPermission(final String manifest)
    {
        // Answers a permission state: below API 23 every permission is granted at install; from
        // API 23 on one not granted yet is unauthorized, as it may still be requested.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Foundation.checkSelfPermissionInternal(manifest) == PackageManager.PERMISSION_GRANTED
                ? Foundation.PERMISSION_STATE_GRANTED : Foundation.PERMISSION_STATE_UNAUTHORIZED;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static int checkSelfPermissionInternal(final String manifest)
    {
        return Foundation.getApplicationContext().checkSelfPermission(manifest);
    }

    /**
     * Always false below API 23, where permissions have no runtime request.
     */
    public static boolean shouldShowRequestPermissionRationale(final String manifest)
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? false : Foundation.shouldShowRequestPermissionRationaleInternal(manifest);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean shouldShowRequestPermissionRationaleInternal(final String manifest)
    {
        return Foundation.getRootActivity().shouldShowRequestPermissionRationale(manifest);
    }

    /**
     * From API 23 the request goes through the fragment and the result arrives through its
     * permission result dispatch to listeners; below that, a non-null handler is called at once
     * with each entry granted, and a null handler means nothing happens.
     */
    public static void requestPermissions(@NonNull final String[] manifests, @Nullable final RequestPermissionsHandler handler)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            Foundation.requestPermissionsWithHandler(manifests, handler);
        }
        else if (handler != null)
        {
            final int[] grantResults = new int[manifests.length];
            final int[] permissionStates = new int[manifests.length];

            for (int i = 0; i < manifests.length; ++i)
            {
                grantResults[i] = PackageManager.PERMISSION_GRANTED;
                permissionStates[i] = PERMISSION_STATE_GRANTED;
            }

            handler.onComplete(manifests, grantResults, permissionStates);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static void requestPermissionsWithHandler(final String[] manifests, final RequestPermissionsHandler handler)
    {
        // The listener is added before the request is made, so it is registered when the fragment
        // dispatches the result for this code.
        final int requestCode = Foundation.getNextRequestCode();
        Foundation.addActivityLifecycleListener(new RequestPermissionsListener(requestCode, handler));
        Foundation.fragment.requestPermissions(manifests, requestCode);
    }

    /**
     * Turns the result into a JSON object that maps each permission name to its state number, such
     * as 1 for granted, and posts it to the Unity handler; a null or empty array posts an empty
     * object, and a name listed twice keeps the later state.
     */
    public static void requestPermissions(@NonNull final String[] manifests, @Nullable final UnityMessageHandler handler)
    {
        Foundation.requestPermissions(manifests, new RequestPermissionsHandler()
        {
            @Override
            public void onComplete(final String[] manifests, final int[] results, final int[] permissionStates)
            {
                final JsonObject message = new JsonObject();
                if ((manifests != null) && (manifests.length > 0))
                {
                    for (int i = 0; i < manifests.length; ++i)
                    {
                        message.addProperty(manifests[i], permissionStates[i]);
                    }
                }
                UnityThreadHandler.post(handler, message);
            }
        });
    }

    public static void setSharedFileProviderAuthorities(final String authorities)
    {
        Foundation.sharedFileProviderAuthorities = authorities;
    }

    /**
     * Creates the shared subfolder of the cache directory on demand; mkdirs returns false when the
     * folder already exists, and the File is returned either way.
     */
    @NonNull
    public static File getSharedStorage()
    {
        final File directory = new File(Foundation.getApplicationContext().getCacheDir(), "shared");
        directory.mkdirs();
        return directory;
    }

    @Nullable
    public static String getSharedStoragePath()
    {
        return Foundation.getSharedStorage().getAbsolutePath();
    }

    /**
     * Uses the authority from setSharedFileProviderAuthorities; FileProvider accepts only files
     * under paths configured for that authority.
     */
    @NonNull
    public static Uri getUriForSharedFile(final File file)
    {
        return FileProvider.getUriForFile(Foundation.getApplicationContext(), Foundation.sharedFileProviderAuthorities, file);
    }

    /**
     * A null message is sent as an empty string. Each call is logged, but it reaches Unity only
     * when start found a Unity activity.
     */
    public static void unitySendMessage(@NonNull final String obj, @NonNull final String method, @Nullable final String message)
    {
        final String text = message == null ? "" : message;
        Log.d("Foundation", "Call '%s.%s(\"%s\")'", obj, method, text);
        if (Foundation.unityPlayer)
        {
            UnityPlayer.UnitySendMessage(obj, method, text);
        }
    }

    public static void unitySendMessage(@NonNull final String obj, @NonNull final String method)
    {
        Foundation.unitySendMessage(obj, method, null);
    }

    /**
     * The sender must be linked to a GameObject name; otherwise only an error is logged and
     * nothing is sent.
     */
    public static void unitySendMessage(@NonNull final UnityMessageSender sender, @NonNull final String method, @Nullable final String message)
    {
        final String game_object = sender.getGameObjectName();
        if (game_object == null)
        {
            Log.e("Foundation", "Failed to call '%s.%s(\"%s\")'\nSender is not linked to Unity GameObject", sender.getClass().toString(), method, message);
        }
        else
        {
            Foundation.unitySendMessage(game_object, method, message);
        }
    }

    public static void unitySendMessage(@NonNull final UnityMessageSender sender, @NonNull final String method)
    {
        Foundation.unitySendMessage(sender, method, null);
    }

}
