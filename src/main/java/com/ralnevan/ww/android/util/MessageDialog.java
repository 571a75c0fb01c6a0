package com.ralnevan.ww.android.util;

import android.content.Context;
import android.widget.Toast;

/**
 * A short message shown over the current screen; works with any context, the application's
 * included.
 */
public final class MessageDialog {

    private final Toast toast;

    private MessageDialog(Toast toast) {
        this.toast = toast;
    }

    public static MessageDialog create(Context context, String message) {
        return new MessageDialog(Toast.makeText(context, message, Toast.LENGTH_LONG));
    }

    public static MessageDialog create(Context context, int messageResId) {
        return create(context, context.getString(messageResId));
    }

    public void show() {
        this.toast.show();
    }
}
