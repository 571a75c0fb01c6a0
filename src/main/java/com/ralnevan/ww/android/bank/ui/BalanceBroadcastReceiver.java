/*
 * Redraws the owning balance button whenever a balance broadcast arrives.
 */
package com.ralnevan.ww.android.bank.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class BalanceBroadcastReceiver extends BroadcastReceiver {
    final USBalanceButton2 balanceButton;
    
    BalanceBroadcastReceiver(final USBalanceButton2 balanceButton) {
        super();
        this.balanceButton = balanceButton;
    }
    
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        // A missing extra defaults to -1, so missing or negative balances draw the ---
        // placeholder, while 0 and above are drawn as plain decimal text.
        final int intExtra = intent.getIntExtra("balance", -1);
        if (intExtra >= 0) {
            this.balanceButton.drawBalance(Integer.toString(intExtra));
            return;
        }
        this.balanceButton.drawBalance("---");
    }
}
