/*
 * Abstract lifecycle listener whose subclasses must supply handlers for a missing network and for
 * a ready activity, while onCreate2 only defers to ActivityLifeCycleListener.
 */
package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.os.Bundle;

public abstract class ActivityLifeCycleHandler extends ActivityLifeCycleListener
{
    public abstract void onNetworkUnavailable(final Activity activity);
    
    public abstract void onActivityReady(final Bundle bundle, final Activity activity);
    
    /**
     * Declared final so subclasses cannot replace the parent's creation step.
     */
    @Override
    public final void onCreate2(final Bundle bundle, final Activity activity) {
        super.onCreate2(bundle, activity);
    }
}
