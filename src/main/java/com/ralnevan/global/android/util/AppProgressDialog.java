/*
 * A plain ProgressDialog subclass that adds nothing beyond taking a Context.
 */
package com.ralnevan.global.android.util;

import android.app.ProgressDialog;
import android.content.Context;

public final class AppProgressDialog extends ProgressDialog {
  public AppProgressDialog(Context context) {
    super(context);
  }
}
