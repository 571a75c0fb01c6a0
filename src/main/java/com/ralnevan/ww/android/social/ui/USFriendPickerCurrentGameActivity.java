/*
 * Supplies the friend picker's list by asking People.getFriendsWithGame for the given user's
 * friends with this game, passing a null options argument and handing the base activity's callback
 * straight through.
 */
package com.ralnevan.ww.android.social.ui;

import com.ralnevan.global.android.social.common.People;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;

public class USFriendPickerCurrentGameActivity extends USFriendPickerBaseActivity
{
    @SuppressWarnings("unused")
    final String TAG = "USFriendPickerCurrentGameActivity";

    @Override
    final protected void loadFriends(String userId, IRalnevanHttpResponseHandler.OnGetUsersResponseHandler callback)
    {
        People.getFriendsWithGame(userId, null, callback);
    }
}
