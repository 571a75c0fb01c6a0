package com.ralnevan.ww.android.social;

import android.app.Activity;

import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import java.util.List;

/**
 * Social screens that report only whether they ran.
 */
public final class Service {

    public interface IOpenPlayerInviterCallback {
        void onComplete(SimpleAPIStatus status, Error error);
    }

    /**
     * Opens the friend picker, where the user invites friends to the game, with the picker's
     * default limit of 10. A dismissal counts as success; the picked and invited users are not
     * passed on.
     */
    public static void openPlayerInviter(Activity activity, final IOpenPlayerInviterCallback callback) {
        com.ralnevan.global.android.social.common.Service.openFriendPicker(activity, 10,
                new com.ralnevan.global.android.social.common.Service.IOpenFriendPickerCallback() {
                    @Override
                    public void onComplete(DismissableAPIStatus status, Error error, List<User> pickedFriends,
                            List<User> inviteFriends) {
                        callback.onComplete(status == DismissableAPIStatus.error ? SimpleAPIStatus.error
                                : SimpleAPIStatus.success, error);
                    }
                });
    }
}
