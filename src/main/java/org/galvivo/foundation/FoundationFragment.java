/*
 * Retained headless fragment added to the host activity so that its lifecycle, activity-result and
 * permission-result callbacks fan out to registered ActivityLifecycleListener objects. Each
 * callback records the new activity state, sets dispatching while it walks the listener list, then
 * applies the adds and removes queued during the walk, removals first. Changes made outside a
 * dispatch can ask for syncState, which replays the callbacks needed to bring a listener up to, or
 * down from, the recorded state. bindToActivity moves the fragment between activities on the main
 * thread and blocks a caller on any other thread until the move is done.
 */
package org.galvivo.foundation;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public final class FoundationFragment extends Fragment
{
	/**
	 * Ordered, so the >= and < comparisons below decide which catch-up or wind-down callbacks to
	 * replay.
	 */
	public static final int ACTIVITY_STATE_NONE = 0;
	public static final int ACTIVITY_STATE_CREATED = 1;
	public static final int ACTIVITY_STATE_STARTED = 2;
	public static final int ACTIVITY_STATE_RESUMED = 3;
	public static final int ACTIVITY_STATE_PAUSED = 4;
	public static final int ACTIVITY_STATE_STOPPED = 5;
	public static final int ACTIVITY_STATE_DESTROYED = 6;

	private final Object syncLock = new Object();
	/**
	 * Changed only when no dispatch is running; changes made during a dispatch wait in the pending
	 * lists, which keeps the for-each loops free of ConcurrentModificationException.
	 */
	private List<ActivityLifecycleListener> listeners = new ArrayList<>();
	private List<ActivityLifecycleListener> pendingAdds = new ArrayList<>();
    private List<ActivityLifecycleListener> pendingRemoves = new ArrayList<>();
	// The queued changes that asked for syncState, so that it is honoured when they are applied.
	private List<ActivityLifecycleListener> pendingSyncAdds = new ArrayList<>();
	private List<ActivityLifecycleListener> pendingSyncRemoves = new ArrayList<>();

	private int activityState = FoundationFragment.ACTIVITY_STATE_NONE;
	/**
	 * True only while a callback loop runs; add and remove consult it to choose queueing over
	 * direct change.
	 */
	private boolean dispatching = false;

    public FoundationFragment()
	{
		// Retained, so the instance and its listeners outlive activity recreation.
		this.setRetainInstance(true);
	}

	public void bindToActivity(@Nullable final Activity activity)
	{
		// On the main thread the attach runs directly, since posting and then waiting here would
		// block the thread that has to run the post.
		if (MainThreadHandler.isInThread() == true)
		{
			this.attachToActivity(activity);
        }
        else
		{
			try
			{
				synchronized (this.syncLock)
				{
					// Posted while the lock is held, so the attach cannot notify before wait has
					// released it.
					MainThreadHandler.post(new Runnable()
					{

						@Override
						public void run()
						{
							FoundationFragment.this.attachToActivity(activity);
							synchronized (FoundationFragment.this.syncLock)
							{
								FoundationFragment.this.syncLock.notify();
							}
						}
					});
					// Blocks the calling thread until the posted attach notifies; an interrupt
					// ends the wait early, and the catch restores the thread's interrupt flag.
					FoundationFragment.this.syncLock.wait();
				}
			}
			catch (final InterruptedException e)
			{
				Log.e(FoundationFragment.class.getSimpleName(), "Failed to bind to root activity");
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
		}
	}

	private void attachToActivity(@Nullable final Activity activity)
	{
		final Activity origin = this.getActivity();
		// Binding to the current host does nothing; otherwise the fragment is removed from its old
		// host before being added to the new one, and a null activity only detaches it.
		if (origin != activity)
		{
			if (origin != null)
			{
				final FragmentManager manager = origin.getFragmentManager();
				manager.beginTransaction().remove(this).commit();
				// executePendingTransactions runs the commit at once, so getActivity reflects the
				// change when this method returns.
				manager.executePendingTransactions();
			}

			if (activity != null)
			{
				final FragmentManager manager = activity.getFragmentManager();
				manager.beginTransaction().add(this, "FoundationFragment").commit();
				manager.executePendingTransactions();
			}
		}
	}

	public void addActivityLifecycleListener(@NonNull final ActivityLifecycleListener listener)
    {
        this.addActivityLifecycleListener(listener, false);
    }

    /**
     * Outside a dispatch with syncState, replays the steps already passed: at RESUMED (3) the
     * listener gets onCreate, onStart and onResume, at STARTED (2) only the first two, at NONE
     * nothing; states above RESUMED also pass all three checks.
     */
    public void addActivityLifecycleListener(@NonNull final ActivityLifecycleListener listener, final boolean syncState)
	{
		synchronized (this)
		{
			if (this.dispatching == true)
			{
				this.pendingAdds.add(listener);
				if (syncState == true)
				{
					this.pendingSyncAdds.add(listener);
				}
			}
			else
			{
				this.listeners.add(listener);
				if (syncState == true)
                {
                    if (this.activityState >= FoundationFragment.ACTIVITY_STATE_CREATED)
                    {
                        listener.onCreate();
                    }
                    if (this.activityState >= FoundationFragment.ACTIVITY_STATE_STARTED)
                    {
                        listener.onStart();
                    }
                    if (this.activityState >= FoundationFragment.ACTIVITY_STATE_RESUMED)
                    {
                        listener.onResume();
                    }
                }
			}
		}
	}
	
	public void removeActivityLifecycleListener(@NonNull final ActivityLifecycleListener listener)
    {
        this.removeActivityLifecycleListener(listener, false);
    }

	/**
	 * Outside a dispatch with syncState, sends the ending callbacks not yet reached: at RESUMED
	 * (3) onPause, onStop and onDestroy, at STOPPED (5) only onDestroy, at DESTROYED none.
	 * ArrayList.remove drops only the first matching entry.
	 */
	public void removeActivityLifecycleListener(@NonNull final ActivityLifecycleListener listener, final boolean syncState)
	{
		synchronized (this)
		{
			if (this.dispatching == true)
			{
                this.pendingRemoves.add(listener);
                if (syncState == true)
                {
                    this.pendingSyncRemoves.add(listener);
                }
			}
			else
			{
				this.listeners.remove(listener);
                if (syncState == true)
                {
                    if (this.activityState < FoundationFragment.ACTIVITY_STATE_PAUSED)
                    {
                        listener.onPause();
                    }
                    if (this.activityState <FoundationFragment.ACTIVITY_STATE_STOPPED)
                    {
                        listener.onStop();
                    }
                    if (this.activityState < FoundationFragment.ACTIVITY_STATE_DESTROYED)
                    {
                        listener.onDestroy();
                    }
                }
			}
		}
	}

	/**
	 * Runs after dispatching is reset, so the add and remove calls it makes apply directly instead
	 * of queueing again. Removals go first, so a listener queued for both removal and addition in
	 * one dispatch ends up registered.
	 */
	private void applyPendingChanges()
    {
        if (this.pendingRemoves.size() > 0)
        {
            for (final ActivityLifecycleListener listener : this.pendingRemoves)
            {
                // remove answers whether the listener was queued with syncState.
                this.removeActivityLifecycleListener(listener, this.pendingSyncRemoves.remove(listener));
            }
            this.pendingRemoves.clear();
        }

        if (this.pendingAdds.size() > 0)
        {
            for (final ActivityLifecycleListener listener : this.pendingAdds)
            {
                this.addActivityLifecycleListener(listener, this.pendingSyncAdds.remove(listener));
            }
            this.pendingAdds.clear();
        }
    }

    @Override
    public void onCreate(final Bundle savedState)
	{
	    super.onCreate(savedState);

	    // The state is set before the loop, so a syncState add queued during it replays up to this
	    // state when applied.
	    this.activityState = FoundationFragment.ACTIVITY_STATE_CREATED;

        this.dispatching = true;
        Log.d("FoundationFragment", "send 'onCreate' to %d listeners", this.listeners.size());
        for (final ActivityLifecycleListener listener : this.listeners)
        {
            listener.onCreate();
        }
        this.dispatching = false;

        this.applyPendingChanges();
    }

	@Override
	public void onStart()
	{
		super.onStart();

        this.activityState = FoundationFragment.ACTIVITY_STATE_STARTED;

		this.dispatching = true;
        Log.d("FoundationFragment", "send 'onStart' to %d listeners", this.listeners.size());
		for (final ActivityLifecycleListener listener : this.listeners)
		{
			listener.onStart();
		}
        this.dispatching = false;

        this.applyPendingChanges();
	}

	@Override
	public void onResume()
	{
		super.onResume();

        this.activityState = FoundationFragment.ACTIVITY_STATE_RESUMED;

        this.dispatching = true;
        Log.d("FoundationFragment", "send 'onResume' to %d listeners", this.listeners.size());
        for (final ActivityLifecycleListener listener : this.listeners)
        {
            listener.onResume();
        }
        this.dispatching = false;

        this.applyPendingChanges();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		this.activityState = FoundationFragment.ACTIVITY_STATE_PAUSED;

		this.dispatching = true;
		Log.d("FoundationFragment", "send 'onPause' to %d listeners", this.listeners.size());
		for (final ActivityLifecycleListener listener : this.listeners)
		{
			listener.onPause();
		}
        this.dispatching = false;

        this.applyPendingChanges();
	}

	@Override
	public void onStop()
	{
        super.onStop();

        this.activityState = FoundationFragment.ACTIVITY_STATE_STOPPED;

        this.dispatching = true;
        Log.d("FoundationFragment", "send 'onStop' to %d listeners", this.listeners.size());
        for (final ActivityLifecycleListener listener : this.listeners)
        {
            listener.onStop();
        }
        this.dispatching = false;

        this.applyPendingChanges();
	}

	@Override
	public void onDestroy()
	{
        // Unlike the other callbacks, this one records the state and notifies listeners before
        // calling super.
        this.activityState = FoundationFragment.ACTIVITY_STATE_DESTROYED;

        this.dispatching = true;
        Log.d("FoundationFragment", "send 'onDestroy' to %d listeners", this.listeners.size());
        for (final ActivityLifecycleListener listener : this.listeners)
        {
            listener.onDestroy();
        }
        this.dispatching = false;

        this.applyPendingChanges();
		
		super.onDestroy();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
        super.onActivityResult(requestCode, resultCode, data);

		// A result is not a lifecycle step, so activityState is left unchanged, and each listener
		// receives the result whatever its request code.
		this.dispatching = true;
		Log.d("FoundationFragment", "send 'onActivityResult' to %d listeners", this.listeners.size());
		for (final ActivityLifecycleListener listener : this.listeners)
		{
			listener.onActivityResult(requestCode, resultCode, data);
		}
        this.dispatching = false;

        this.applyPendingChanges();
	}

	@Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults)
	{
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Each listener receives each permission result, including the listener that
		// requestPermissionsWithHandler added for this request.
		this.dispatching = true;
		Log.d("FoundationFragment", "send 'onRequestPermissionsResult' to %d listeners", this.listeners.size());
		for (final ActivityLifecycleListener listener : this.listeners)
		{
			listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
        this.dispatching = false;

        this.applyPendingChanges();
	}

}
