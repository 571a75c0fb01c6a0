/*
 * Handles a tap on one credit cell: it reports interest, asks the purchase coordinator to buy the
 * item, and reacts to the outcome with dialogs. Error and cancel each show a message that only
 * closes itself, leaving the bank open. Success reports to analytics, reloads the balance and
 * offers a confirm dialog whose choices dismiss the bank dialog, which starts the shard's close
 * sequence through DismissListener. Users with a grade below 2 also get a sign-up choice, which
 * waits through ShardResultReceiver for a broadcast tagged with the shard's responseId before
 * starting the user upgrade. Each outcome shows nothing while the host activity is finishing.
 */
package com.ralnevan.ww.android.bank.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.ralnevan.global.android.DialogInstance;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.bank.BankCreditItem;
import com.ralnevan.global.android.bank.ICreditPurchaseCoordinator;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.social.common.Auth;
import com.ralnevan.us.android.data.MBUUser;

final class PurchaseClickListener implements View.OnClickListener
{
    final BankShard shard;
    final BankCreditItem item;
    /**
     * Context for the purchase and its dialogs; finishing checks use shard.activity instead.
     */
    final Activity activity;

    PurchaseClickListener(final BankShard shard, final BankCreditItem item, final Activity activity)
    {
        this.shard = shard;
        this.item = item;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v)
    {
        // Recorded before the purchase starts, whatever its outcome.
        shard.analytics.reportIapInterest(item);
        // The listener's three callbacks cover error, success and cancel. The button handlers
        // below do their dismissals through runOnUiThread, which runs them at once if already on
        // the UI thread.
        this.shard.purchaseCoordinator.purchaseItem(activity, item,
         new ICreditPurchaseCoordinator.PurchaseListener()
        {
            @Override
            public final void onError(Error error)
            {
                // While the host is finishing, the error is dropped without any message.
                if (!shard.activity.isFinishing())
                {
                    // The OK button closes only this alert; the bank dialog and its grid stay
                    // open.
                    new AlertDialog.Builder(activity).setMessage(error.getLocalizedDescription())
                            .setPositiveButton(shard.activity.getString(Ralnevan.__private.getStringId("ok")),
                                    new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(final DialogInterface dialog, int which)
                                        {
                                            shard.activity.runOnUiThread(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    dialog.dismiss();
                                                }
                                            });
                                        }
                                    }).show();
                }
            }

            @Override
            public final void onPurchased()
            {
                // Reported before the finishing check, so the success is counted even when no
                // dialog appears.
                shard.analytics.reportIapSuccess(item);

                if (!shard.activity.isFinishing())
                {
                    // A grade below 2 picks the sign-up variant. This step requires a session
                    // whose current user is an MBUUser.
                    if (((MBUUser) Ralnevan.__private.getSession().getCurrentUser()).getGrade() < 2)
                    {
                        // The two listeners follow the "play_game" and "sign_up" labels in the
                        // order they are passed: the first only closes, the second also arranges
                        // the user upgrade.
                        DialogInstance.getProvider().showConfirmDialog(
                                PurchaseClickListener.this.activity,
                                shard.activity.getString(Ralnevan.__private
                                        .getStringId("bank_purchase_success_title")),
                                shard.activity.getString(Ralnevan.__private
                                        .getStringId("bank_purchase_success_tier1")),
                                shard.activity.getString(Ralnevan.__private
                                        .getStringId("play_game")),
                                shard.activity.getString(Ralnevan.__private
                                        .getStringId("sign_up")),
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(final DialogInterface dialog, int which)
                                    {
                                        shard.activity.runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                // Start game
                                                if (dialog != null)
                                                {
                                                    dialog.dismiss();
                                                }
                                                // Dismissing the bank dialog runs DismissListener,
                                                // which broadcasts the DISMISS result and unbinds
                                                // billing.
                                                shard.dialog.dismiss();
                                            }
                                        });
                                    }
                                }, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(final DialogInterface dialog, int which)
                                    {
                                        shard.activity.runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                // Start login once the bank result has been broadcast
                                                BankShard.LoginCallback callback = new BankShard.LoginCallback()
                                                {
                                                    @Override
                                                    public void onResult()
                                                    {
                                                        Auth.executeUserUpgrade(activity, new Auth.IExecuteUserUpgradeCallback()
                                                        {
                                                            @Override
                                                            public void onComplete(CancelableAPIStatus cback, Error error)
                                                            {
                                                                switch (cback)
                                                                {
                                                                case success:
                                                                    Logger.verbose("USBankActivityShard", "Login dialog successful");
                                                                    break;
                                                                case error:
                                                                    Logger.error("USBankActivityShard", "Login dialog error", error);
                                                                    break;
                                                                case cancel:
                                                                    Logger.verbose("USBankActivityShard", "Login dialog cancelled");
                                                                    break;
                                                                default:
                                                                    break;
                                                                }
                                                            }
                                                        });
                                                    }
                                                };
                                                if (callback != null)
                                                {
                                                    // Registered before shard.dialog.dismiss() below, so
                                                    // it is in place before the shard's result goes out.
                                                    // It then waits for a
                                                    // "USBankActivity.ShardResultReceived" broadcast
                                                    // carrying the same responseId.
                                                    IntentFilter filter = new IntentFilter();
                                                    filter.addAction("USBankActivity.ShardResultReceived");

                                                    ShardResultReceiver receiver = new ShardResultReceiver(shard.responseId, callback);
                                                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
                                                            .getInstance(Ralnevan.__private.getAppContext());
                                                    localBroadcastManager.registerReceiver(receiver, filter);
                                                }
                                                if (dialog != null)
                                                {
                                                    dialog.dismiss();
                                                }
                                                // Closing the bank here runs DismissListener, so the
                                                // DISMISS result carries the responseId the receiver
                                                // above is waiting for.
                                                shard.dialog.dismiss();
                                            }
                                        });
                                    }
                                });
                    }
                    else
                    {
                        // Non-sign-up variant: only the first label gets a listener that closes
                        // the bank; the second gets null, which leaves its behavior to the dialog
                        // provider.
                        DialogInstance.getProvider().showConfirmDialog(
                                PurchaseClickListener.this.activity,
                                shard.activity.getString(Ralnevan.__private
                                        .getStringId("bank_purchase_success_title")),
                                shard.activity.getString(Ralnevan.__private
                                        .getStringId("bank_purchase_success")),
                                shard.activity.getString(Ralnevan.__private
                                        .getStringId("back_to_game")),
                                shard.activity.getString(Ralnevan.__private
                                        .getStringId("dismiss")),
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(final DialogInterface dialog, int which)
                                    {
                                        shard.activity.runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                // Start game
                                                if (dialog != null)
                                                {
                                                    dialog.dismiss();
                                                }
                                                shard.dialog.dismiss();
                                            }
                                        });
                                    }
                                }, null);
                    }

                    // Runs as soon as the confirm dialog is shown, not after it closes, so the
                    // label updates while the bank may still be open.
                    shard.loadBalance();
                }
            }

            @Override
            public final void onCancel()
            {
                // Cancel only informs the user; the bank stays open and no analytics event is sent
                // here.
                if (!shard.activity.isFinishing())
                {
                    DialogInstance.getProvider().showMessageDialog(
                            activity,
                            activity.getString(Ralnevan.__private
                                    .getStringId("bank_purchase_cancelled")),
                            shard.activity.getString(Ralnevan.__private
                                    .getStringId("ok")),
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(final DialogInterface dialog, int which)
                                {
                                    shard.activity.runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            if (dialog != null)
                                            {
                                                dialog.dismiss();
                                            }
                                        }
                                    });
                                }
                            });
                }
            }
        });
    }
}
