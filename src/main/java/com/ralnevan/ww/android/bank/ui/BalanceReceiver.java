/*
 * Updates the bank's balance label from a local broadcast's int "balance" extra, finding the label
 * through the shard's current dialog.
 */
package com.ralnevan.ww.android.bank.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.ralnevan.global.android.Ralnevan;

final class BalanceReceiver extends BroadcastReceiver
{

    final BankShard shard;

    BalanceReceiver(BankShard shard2)
    {
        this.shard = shard2;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        int balance = intent.getIntExtra("balance", -1);
        TextView balanceAmtLabel = (TextView) this.shard.findView(Ralnevan.__private
                .getViewId("balanceAmtLabel"));
        // A missing extra defaults to -1, so any negative value shows "-"; a balance of 250 shows
        // "250".
        balanceAmtLabel.setText(balance >= 0 ? "" + balance : "-");
    }

}
