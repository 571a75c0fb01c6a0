/*
 * Waits for a local broadcast whose "responseId" extra matches one bank shard's id, then runs that
 * shard's LoginCallback once and unregisters itself.
 */
package com.ralnevan.ww.android.bank.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.global.android.Ralnevan;

final class ShardResultReceiver extends BroadcastReceiver
{

    final String responseId;
    final BankShard.LoginCallback callback;

    ShardResultReceiver(String responseId2, BankShard.LoginCallback callback2)
    {
        this.responseId = responseId2;
        this.callback = callback2;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        String receivedResponseId = intent.getStringExtra("responseId");
        // A broadcast with no id, or with another shard's id, is ignored and the receiver stays
        // registered, waiting for its own.
        if (receivedResponseId != null)
        {
            if (receivedResponseId.equals(this.responseId))
            {
                this.callback.onResult();
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(Ralnevan.__private.getAppContext());
                localBroadcastManager.unregisterReceiver(this);
            }
        }
    }

}
