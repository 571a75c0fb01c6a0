package com.ralnevan.ww.android.util;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

public final class FragmentHelper {

    /**
     * The SDK's dialog fragments need a support FragmentActivity as their host.
     */
    public static FragmentManager getFragmentManagerForActivity(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager();
    }
}
