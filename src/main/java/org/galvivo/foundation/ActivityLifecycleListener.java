/*
 * Declares the callbacks that FoundationFragment forwards from its host activity to each
 * registered listener: lifecycle steps, activity results and permission results.
 */
package org.galvivo.foundation;

import android.content.Intent;
import android.support.annotation.NonNull;

public interface ActivityLifecycleListener
{
	void onCreate();
	void onStart();
	void onResume();
	void onPause();
	void onStop();
	void onDestroy();
	void onActivityResult(int requestCode, int resultCode, Intent data);
    void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
}
