package com.ralnevan.ww.android.social.ui;

import android.content.Intent;
import android.os.Bundle;

import com.ralnevan.global.android.activity.RalnevanActivity;

/**
 * Hosts a FriendPickerLauncher when the calling activity has no ActivityLifeCycleEmitter. It starts
 * the picker from here and finishes once the launcher hears the picker's result.
 */
public class USFriendPickerIntermediateActivity extends RalnevanActivity
{
    private FriendPickerLauncher launcher;

    @Override
    protected void onActivityReady(Bundle savedInstanceState)
    {
        super.onActivityReady(savedInstanceState);
        Intent intent = this.getIntent();
        this.launcher = new FriendPickerLauncher(this, intent.getStringExtra("userid"), intent.getIntExtra("maxfriends", 10),
                intent.getStringExtra("responseid"), new FriendPickerLauncher.FriendPickerCallback()
                {
                    @Override
                    public void onFinished()
                    {
                        USFriendPickerIntermediateActivity.this.finish();
                    }
                });
        this.launcher.start();
    }

    @Override
    protected void onDestroy()
    {
        if (this.launcher != null)
        {
            this.launcher.onDestroy();
        }
        super.onDestroy();
    }
}
