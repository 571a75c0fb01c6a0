/*
 * A plain AlertDialog subclass that adds nothing beyond taking a Context.
 */
package com.ralnevan.global.android.util;

import android.app.AlertDialog;
import android.content.Context;

public final class AppAlertDialog extends AlertDialog {
  public AppAlertDialog(Context context) {
    super(context);
  }
}
