/*
 * Gives every ActivityLifecycleListener method an empty body, so a manager's subclass overrides
 * only the callbacks it needs. LLActivity itself calls only onPause, onResume, onStop and
 * onDestroy on the handlers added to it.
 */
package com.beldavel.LLActivity.util;

import android.content.Intent;
import android.support.annotation.NonNull;

import org.galvivo.foundation.ActivityLifecycleListener;

/**
 * A handler for LLActivity's lifecycle whose callbacks do nothing until a manager overrides them.
 */
public class ActivityListenerImpl implements ActivityLifecycleListener {
    @Override public void onCreate() { }
    @Override public void onStart() { }
    @Override public void onResume() { }
    @Override public void onPause() { }
    @Override public void onStop() { }
    @Override public void onDestroy() { }
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) { }
    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) { }
}
