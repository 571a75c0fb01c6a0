/*
 * Handles the reply to the PUT that getInitialUserInfoForUpgrade sends for a grade 1 user,
 * carrying that user and the values that were sent. Only a JSON object reply clears the stored
 * guest credentials and copies those values onto the local MBUUser. Array replies, error replies
 * and transport failures leave the user and the guest credentials untouched and report an error
 * status.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONObject;

final class UpgradeGuestUserResponseHandler extends JsonHttpResponseHandler
{
    final Auth.IUpgradeGuestUserWithFacebookCallback callback;
    final String firstName;
    final String lastName;
    final String username;
    final String email;
    final int optIn;
    final MBUUser user;

    UpgradeGuestUserResponseHandler(MBUUser user,
            String firstName,
            String lastName,
            String username,
            String email,
            int optIn,
            Auth.IUpgradeGuestUserWithFacebookCallback callback)
    {
        this.user = user;
        this.firstName = firstName;
        this.lastName = lastName;
        this.username = username;
        this.email = email;
        this.optIn = optIn;
        this.callback = callback;
    }

    @Override
    public void onSuccessObject(JSONObject response)
    {
        Logger
                .debug(
                        "RalnevanJsonHttpResponseHandler",
                        ("UpgradeGuestUserWithFacebook Success: " + response
                                .toString()));

        // If we were successful, delete all guest credentials.
        MBUUser.clearGuestUser(Ralnevan.__private.getAppContext());

        Logger
                .debug(
                        "RalnevanJsonHttpResponseHandler",
                        "Deleted guest credentials.");

        // update the User with the captured data.
        user.setFirstName(firstName);
        user.setLastName(lastName);
        user.setGamertag(username);
        // username sets both the gamertag and the nickname.
        user.setNickname(username);
        user.setEmail(email);
        // optIn becomes a boolean: 0 gives false, and any other value, such as 1, gives true.
        user.setOptIn(optIn != 0);

        // Now, we're not a guest anymore.
        user.setGrade(2);

        // The callback runs only after the local user is updated, so it sees the new values.
        callback.onComplete(SimpleAPIStatus.success, null);
    }

    @Override
    public void onSuccessArray(JSONArray response)
    {
        // This is unexpected.
        callback.onComplete(SimpleAPIStatus.error,
                new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE));
    }

    @Override
    public void onError(Error error, JSONObject errObj)
    {
        // Server errors are passed through unchanged; errObj is not used.
        callback.onComplete(SimpleAPIStatus.error, error);
    }

    @Override
    public void onFailure(Throwable error, String message)
    {
        // Transport failures drop the throwable and message and report NETWORK_UNAVAILABLE.
        callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.NETWORK_UNAVAILABLE));
    }

}
