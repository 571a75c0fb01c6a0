package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Emitter for Activity LifeCycle Events. Components can register as {@link ActivityLifeCycleListener}s to get
 * emitted events whenever one of the standard Android Activity functions is called in the Context of the given
 * Activity.<br>
 * <br>
 * Each instance registers itself for its host component and can be retrieved with
 * {@link com.ralnevan.global.android.ui.ActivityLifeCycleEmitter#getEmitterForHostActivity(Activity)}.<br>
 */
@PublicAPI
public class ActivityLifeCycleEmitter {

    /**
     * Registers this emitter in the static map under the activity's component name. A second
     * emitter for the same component replaces the first.
     */
    public ActivityLifeCycleEmitter(Activity hostActivity) {
        ActivityLifeCycleEmitter.registerEmitter(
                hostActivity.getComponentName(),
                this
        );
    }

    /**
     * Use this form when only the ComponentName is at hand. It registers in the same way.
     */
    public ActivityLifeCycleEmitter(ComponentName hostActivityComponentName) {
        ActivityLifeCycleEmitter.registerEmitter(hostActivityComponentName, this);
    }

    /**
     * Simulates the lifecycle method of the same name in {@link Activity}.
     * 
     * @param state
     *            If the activity is being re-initialized after previously being shut down then this Bundle contains
     *            the
     *            data it most recently supplied in {@link Activity#onSaveInstanceState Activity.onSaveInstanceState}.
     *            Note: Otherwise it is null.
     */
    public synchronized void onCreate(Bundle state, Activity activity) {
        // Dispatch holds this emitter's lock, so addListener or removeListener called from another
        // thread waits until every listener has been called.
        for (ActivityLifeCycleListener listener : this.listeners) {
            listener.onCreate(state, activity);
        }
    }

    /**
     * Simulates the lifecycle method of the same name in {@link Activity}.
     * 
     * @param outState
     *            Bundle in which to place your saved state.
     */
    public synchronized void onSaveInstanceState(Bundle outState) {
        for (ActivityLifeCycleListener listener : this.listeners) {
            listener.onSaveInstanceState(outState);
        }
    }

    /**
     * Simulates the lifecycle method of the same name in {@link Activity}.
     * 
     * @param state
     *            Bundle containing the saved state.
     */
    public synchronized void onRestoreInstanceState(Bundle state) {
        for (ActivityLifeCycleListener listener : this.listeners) {
            listener.onRestoreInstanceState(state);
        }
    }

    /**
     * Simulates the lifecycle method of the same name in {@link Activity}.
     * 
     * @param state
     *            Bundle containing the saved state.
     */
    public void onPostCreate(Bundle state) {
        // This dispatcher takes no lock. The copy-on-write list still gives it a fixed snapshot,
        // but it can interleave with listener changes made on another thread.
        for (ActivityLifeCycleListener listener : this.listeners) {
            listener.onPostCreate(state);
        }
    }

    /**
     * Simulates the lifecycle method of the same name in {@link Activity}.
     */
    public synchronized void onStart() {
        for (ActivityLifeCycleListener listener : this.listeners) {
            listener.onStart();
        }
    }

    /**
     * Simulates the lifecycle method of the same name in {@link Activity}.
     */
    public synchronized void onResume() {
        for (ActivityLifeCycleListener listener : this.listeners) {
            listener.onResume();
        }
    }

    /**
     * Simulates the lifecycle method of the same name in {@link android.support.v4.app.FragmentActivity}.
     */
    public synchronized void onResumeFragments() {
        for (ActivityLifeCycleListener listener : this.listeners) {
            listener.onResumeFragments();
        }
    }

    /**
     * Simulates the lifecycle method of the same name in {@link Activity}.
     */
    public synchronized void onPostResume() {
        for (ActivityLifeCycleListener listener : this.listeners) {
            listener.onPostResume();
        }
    }

    /**
     * Simulates the lifecycle method of the same name in {@link Activity}.
     */
    public synchronized void onRestart() {
        for (ActivityLifeCycleListener listener : this.listeners) {
            listener.onRestart();
        }
    }

    /**
     * Simulates the lifecycle method of the same name in {@link Activity}.
     */
    public synchronized void onPause() {
        for (ActivityLifeCycleListener listener : this.listeners) {
            listener.onPause();
        }
    }

    /**
     * Simulates the lifecycle method of the same name in {@link Activity}.
     */
    public synchronized void onStop() {
        for (ActivityLifeCycleListener listener : this.listeners) {
            listener.onStop();
        }
    }

    /**
     * Simulates the lifecycle method of the same name in {@link Activity}.
     */
    public synchronized void onDestroy() {
        for (ActivityLifeCycleListener listener : this.listeners) {
            listener.onDestroy();
        }
    }

    /**
     * Simulates the lifecycle method of the same name in {@link Activity}.
     */
    public synchronized void onUserLeaveHint() {
        for (ActivityLifeCycleListener listener : this.listeners) {
            listener.onUserLeaveHint();
        }
    }

    /**
     * Simulates the lifecycle method of the same name in {@link Activity}.
     * 
     * @param intent
     *            The new intent that was started for the activity.
     */
    public synchronized void onNewIntent(Intent intent) {
        for (ActivityLifeCycleListener listener : this.listeners) {
            listener.onNewIntent(intent);
        }
    }

    /**
     * Simulates the lifecycle method of the same name in {@link Activity}.
     * 
     * @param intent
     *            The data returned by the activity. You can use getData to retrieve this information.
     */
    public synchronized void onActivityResult(int requestCode, int resultCode, Intent intent) {
        for (ActivityLifeCycleListener listener : this.listeners) {
            // Every listener receives every result, so each one has to check requestCode itself.
            listener.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Simulates the lifecycle method of the same name in {@link Activity}.
     * 
     * @param newConfig
     *            The new device configuration.
     */
    public synchronized void onConfigurationChanged(Configuration newConfig) {
        for (ActivityLifeCycleListener listener : this.listeners) {
            listener.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Add given {@link ActivityLifeCycleListener} to the set of listeners
     */
    public synchronized void addListener(ActivityLifeCycleListener anl) {
        // A null listener throws NullPointerException here, before anything is added.
        Logger.info("ActivityLifeCycleEmitter", "Adding listener of class " + anl.getClass().getSimpleName());
        // Duplicates are kept. A listener added twice gets every event twice, and one
        // removeListener call removes only one copy.
        this.listeners.add(anl);
    }

    /**
     * Remove given {@link ActivityLifeCycleListener} from the set of listeners
     */
    public synchronized void removeListener(ActivityLifeCycleListener anl) {
        Logger.info("ActivityLifeCycleEmitter", "Removing listener of class " + anl.getClass().getSimpleName());
        this.listeners.remove(anl);
    }

    private static synchronized void registerEmitter(ComponentName componentName, ActivityLifeCycleEmitter instance) {
        // A second registration for the same component is logged as an error but still goes ahead
        // and overwrites the earlier emitter.
        if (ActivityLifeCycleEmitter.emitters.containsKey(componentName)) {
            Logger.error("ActivityLifeCycleEmitter", "Activity (" + componentName.flattenToString()
                    + ") already registered as host activity. Use getEmitter instead!");
        }
        ActivityLifeCycleEmitter.emitters.put(componentName, instance);
    }

    public static synchronized ActivityLifeCycleEmitter getEmitterForHostActivity(Activity hostActivity) {
        // Returns null if no emitter has been registered for this activity's component.
        return ActivityLifeCycleEmitter.emitters.get(hostActivity.getComponentName());
    }

    public static synchronized ActivityLifeCycleEmitter getEmitterForComponentName(ComponentName componentName) {
        return ActivityLifeCycleEmitter.emitters.get(componentName);
    }

    /**
     * Entries are only added or replaced, never removed. Each registered emitter, with its
     * listeners, stays reachable for the life of the process.
     */
    private static Map<ComponentName, ActivityLifeCycleEmitter> emitters = new HashMap<ComponentName, ActivityLifeCycleEmitter>();
    /**
     * Copy-on-write lets a listener add or remove listeners while a dispatch is running without a
     * ConcurrentModificationException. The change takes effect from the next dispatch, and
     * listeners are called in the order they were added.
     */
    private List<ActivityLifeCycleListener> listeners = new CopyOnWriteArrayList<ActivityLifeCycleListener>();
}
