package com.ralnevan.ww.android.util;

import android.content.Context;

/**
 * Finds the SDK's resources by name in the host app's package, so no code refers to R. Each
 * method returns 0 when the resource is absent.
 */
public final class ResourceLookup {

    public static int getStringId(Context context, String name) {
        return getId(context, name, "string");
    }

    public static int getDrawableId(Context context, String name) {
        return getId(context, name, "drawable");
    }

    public static int getLayoutId(Context context, String name) {
        return getId(context, name, "layout");
    }

    public static int getStyleId(Context context, String name) {
        return getId(context, name, "style");
    }

    public static int getColorId(Context context, String name) {
        return getId(context, name, "color");
    }

    public static int getDimenId(Context context, String name) {
        return getId(context, name, "dimen");
    }

    public static int getViewId(Context context, String name) {
        return getId(context, name, "id");
    }

    public static int getBoolResourceId(Context context, String name) {
        return getId(context, name, "bool");
    }

    private static int getId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
