/*
 * Runs the bank's close sequence when its dialog is dismissed: stops analytics, broadcasts a
 * DISMISS result, unbinds billing, hides any spinner, then calls the optional CloseListener.
 */
package com.ralnevan.ww.android.bank.ui;

import android.content.DialogInterface;

import com.ralnevan.ww.android.social.ui.USFriendPickerActivity;

final class DismissListener implements DialogInterface.OnDismissListener
{

    final BankShard shard;

    DismissListener(BankShard shard2)
    {
        this.shard = shard2;
    }

    @Override
    public final void onDismiss(DialogInterface dialog)
    {
        this.shard.analytics.stop();
        this.shard.sendResult(USFriendPickerActivity.ResultType.DISMISS);

        this.shard.purchaseCoordinator.unbindFromBillingService();

        this.shard.dismissProgress();

        if (this.shard.closeListener != null)
        {
            this.shard.closeListener.onClose();
        }
    }

}
