package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.ralnevan.global.android.util.AppAlertDialog;
import com.ralnevan.global.android.util.AppProgressDialog;
import com.ralnevan.global.android.bank.BillingItem;
import com.ralnevan.global.android.bank.ItemData;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;

/**
 * Builds the SDK's standard dialogs: confirm, message, purchase and wait dialogs, plus the bank
 * dialog.
 */
public interface DialogFactory {
  /* Creates and shows up a confirm dialog. */
  void showConfirmDialog(Context context, String title, String message, String ok, String cancel, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener);

  /* Creates a confirm dialog without showing it. */
  AppAlertDialog createConfirmDialog(Context context, String title, String message, String ok, String cancel, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener);

  /* Creates and shows up a simple message dialog with a single button. */
  void showMessageDialog(Context context, String message, String ok, DialogInterface.OnClickListener okListener);

  /* Opens the bank dialog. */
  void openBankDialog(Activity activity, IRalnevanHttpResponseHandler.OnDialogResponseHandler handler);

  /**
   * Builds a purchase confirmation for the billing item's quantity of the item against the given
   * balance. The listeners handle purchase and cancel.
   */
  AppAlertDialog createPurchaseDialog(Activity activity, BillingItem billingItem, ItemData item, int balance, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener);

  /**
   * Returns a progress dialog. DefaultDialogFactory shows it before returning, so callers only
   * dismiss it.
   */
  AppProgressDialog createWaitDialog(Activity activity);
}
