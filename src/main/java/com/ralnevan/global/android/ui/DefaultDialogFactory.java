/*
 * Builds the SDK's standard dialogs: confirm and single-button message alerts, a purchase
 * confirmation and a wait spinner. The alert and wait dialogs built here are marked non-cancelable
 * and share one static key listener that swallows the search key. The purchase dialog fills
 * localized string templates with the item name, quantity, total price and balance. It then passes
 * that text to the registered provider's createConfirmDialog rather than calling this instance
 * directly.
 */
package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.ralnevan.global.android.DialogInstance;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.util.AppAlertDialog;
import com.ralnevan.global.android.util.AppProgressDialog;
import com.ralnevan.global.android.bank.BillingItem;
import com.ralnevan.global.android.bank.ItemData;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;

public final class DefaultDialogFactory implements DialogFactory {

  /**
   * This listener is shared by the dialogs of this factory. Returning true for the search key
   * consumes that event, so the dialog's default key handling never sees it. Every other key
   * returns false and is handled normally.
   */
  private final static DialogInterface.OnKeyListener searchKeyBlocker = new DialogInterface.OnKeyListener() {
    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
      return keyCode == KeyEvent.KEYCODE_SEARCH;
    }};

  @Override
  public final void showConfirmDialog(Context context, String title, String message, String ok, String cancel,
      DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
    // This builds through createConfirmDialog so both paths share the same setup. The shown dialog
    // is not returned, so a caller that needs to dismiss it later should call createConfirmDialog
    // and show it itself.
    this.createConfirmDialog(context, title, message, ok, cancel, okListener, cancelListener).show();
  }

  @Override
  public final AppAlertDialog createConfirmDialog(Context context, String title, String message, String ok, String cancel,
      DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
    final AppAlertDialog dialog = new AppAlertDialog(context);

    // A null title leaves the dialog untitled instead of passing null to setTitle.
    if (title != null)
      dialog.setTitle(title);

    dialog.setMessage(message);
    // The dialog is marked non-cancelable, so closing it is left to the two buttons.
    dialog.setCancelable(false);
    dialog.setButton(ok, okListener);
    dialog.setButton2(cancel, cancelListener);
    dialog.setOnKeyListener(searchKeyBlocker);
    return dialog;
  }

  @Override
  public final void showMessageDialog(Context context, String message, String ok, DialogInterface.OnClickListener okListener) {
    final AppAlertDialog dialog = new AppAlertDialog(context);
    dialog.setMessage(message);
    dialog.setButton(ok, okListener);
    dialog.setCancelable(false);
    dialog.setOnKeyListener(searchKeyBlocker);
    dialog.show();
  }

  @Override
  public final void openBankDialog(Activity activity, IRalnevanHttpResponseHandler.OnDialogResponseHandler handler) {
    Service.openBankDialog(activity, handler);
  }

  @Override
  public final AppAlertDialog createPurchaseDialog(Activity activity, BillingItem billingItem, ItemData item, int balance, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
    final int eachPrice = item.getPrice();
    // The total cost is quantity times unit price and fills __price__; for example, 3 items at 50
    // each gives 150.
    final int price = billingItem.getQuantity() * eachPrice;

    String title   = Ralnevan.__private.getStringResource(Ralnevan.__private.getStringId("purchase_item_title")).replace("__item__", item.getName());
    // The quantity placeholder becomes the count plus a space only when the count is above one,
    // for example "3 " for three items. For a single item the placeholder is removed entirely.
    String message = Ralnevan.__private.getStringResource(Ralnevan.__private.getStringId("purchase_item_message")).
        replace("__quantity__", billingItem.getQuantity()>1 ? (billingItem.getQuantity()+" ") : "").
        replace("__item__",     item.getName()).
        replace("__price__",    String.valueOf(price)).
        replace("__balance__",  String.valueOf(balance));

    // The dialog is built through DialogInstance's provider, so a replacement factory controls how
    // the purchase dialog looks. This method only supplies the text and the two listeners.
    return DialogInstance.getProvider().createConfirmDialog(
        activity,
        title,
        message,
        Ralnevan.__private.getStringResource(Ralnevan.__private.getStringId("purchase")),
        Ralnevan.__private.getStringResource(Ralnevan.__private.getStringId("cancel")),
        okListener,
        cancelListener);
  }

  @Override
  public final AppProgressDialog createWaitDialog(Activity activity) {
    final AppProgressDialog wait = new AppProgressDialog(activity);
    // The title is given the resource id directly, while the message resolves the same id to text
    // through the activity.
    wait.setTitle(Ralnevan.__private.getStringId("please_wait"));
    wait.setMessage(activity.getString(Ralnevan.__private.getStringId("please_wait")));
    wait.setCancelable(false);
    wait.setOnKeyListener(searchKeyBlocker);
    // The dialog is shown before it is returned, so the caller only has to keep the reference in
    // order to dismiss it.
    wait.show();
    return wait;
  }
}
