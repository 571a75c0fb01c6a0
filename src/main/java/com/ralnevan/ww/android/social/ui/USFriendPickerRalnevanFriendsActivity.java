package com.ralnevan.ww.android.social.ui;

import com.ralnevan.global.android.social.common.People;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;

public class USFriendPickerRalnevanFriendsActivity extends USFriendPickerBaseActivity
{
    @SuppressWarnings("unused")
    final String TAG = "USFriendPickerRalnevanFriendsActivity";

    /**
     * Loads the friends of the given Ralnevan user. The null options argument is passed through
     * unchanged.
     */
    @Override
    final protected void loadFriends(String userId, IRalnevanHttpResponseHandler.OnGetUsersResponseHandler callback)
    {
        People.getFriends(userId, null, callback);

    }
}
