/*
 * Groups the callback interfaces through which social requests report their outcome, all nested in
 * one interface so they share a single namespace. Every nested interface declares onError(Error),
 * and most pair it with a success method whose parameter is the data that request yields. A few
 * add further paths, such as cancel, dismiss, invite or suggestion callbacks. The nested __private
 * class gathers interfaces that are mostly annotated @PrivateAPI, keeping them apart from the
 * @PublicAPI ones above.
 */
package com.ralnevan.global.android.social.util;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.Score;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

@PublicAPI
public interface IRalnevanHttpResponseHandler {
    
    @PublicAPI
    public static interface OnGetUserResponseHandler {
        public abstract void onComplete(User user);
        public abstract void onError(Error error);
    }

    @PublicAPI
    public static interface OnGetUsersResponseHandler {
        /**
         * The user list and a PageOptionsResult arrive in the same call, so a caller gets both
         * together.
         */
        public abstract void onComplete(List<User> users, PageOptionsResult options);
        public abstract void onError(Error error);
    }
    
    /**
     * Declares onCancel beside onError, so a cancel has its own path that carries no Error.
     */
    @PublicAPI
    public static interface OnLoginResponseHandler {
        public abstract void onComplete(User user);
        public abstract void onCancel();
        public abstract void onError(Error error);
    }
    
    /**
     * Dismissal carries no data; only onError has a payload.
     */
    @PublicAPI
    public static interface OnOpenUserProfileResponseHandler {
        public abstract void onDismiss();
        public abstract void onError(Error error);
    }
    
    @PublicAPI
    public static interface OnDialogResponseHandler {
        public abstract void onDismiss();
        public abstract void onError(Error error);
    }
    
    /**
     * Picked and invited friends arrive through separate methods, each as a list of String user
     * IDs, and onDismiss covers closing without data.
     */
    @PublicAPI
    public static interface OnFriendPickerResponseHandler {
        public abstract void onPicked(List<String> pickedFriendUserIds);
        public abstract void onInviteSent(List<String> invitedUserIds);
        public abstract void onDismiss();
        public abstract void onError(Error error);
    }

    /**
     * Declares only onError, so this handler has no success method to receive.
     */
    @PublicAPI
    public static interface OnShowBalanceButtonResponseHandler {		
        public abstract void onError(Error error);
    }
    
    @PublicAPI
    public static interface OnAuthorizeTokenResponseHandler {
        public abstract void onComplete(String response);
        public abstract void onError(Error error);
    }

    /**
     * The check result is a plain boolean passed to onComplete.
     */
    @PublicAPI
    public static interface OnCheckProfanityResponseHandler {
        public abstract void onComplete(boolean response);
        public abstract void onError(Error error);
    }

    /**
     * Unlike the profanity check, this result comes back as a PageOptionsResult rather than a
     * boolean.
     */
    @PublicAPI
    public static interface OnCheckBlacklistResponseHandler {
        public abstract void onComplete(PageOptionsResult result);
        public abstract void onError(Error error);
    }

    /**
     * App data arrives as a HashMap with String keys and String values.
     */
    @PublicAPI
    public static interface OnGetAppDataResponseHandler {
        public abstract void onComplete(HashMap<String, String> map);
        public abstract void onError(Error error);
    }

    /**
     * Update and delete both report back with an ArrayList of Strings.
     */
    @PublicAPI
    public static interface OnUpdateAppDataResponseHandler {
        public abstract void onComplete(ArrayList<String> response);
        public abstract void onError(Error error);
    }

    @PublicAPI
    public static interface OnDeleteAppDataResponseHandler {
        public abstract void onComplete(ArrayList<String> response);
        public abstract void onError(Error error);
    }

    /**
     * Declared as a class rather than an interface, and used only as a namespace for the
     * interfaces inside it. A class nested in an interface is implicitly public and static, so
     * callers reach it as IRalnevanHttpResponseHandler.__private.
     */
    @PrivateAPI
    public class __private {
        
        @PrivateAPI
        public static interface OnIsBlockedUserResponseHandler {
            public abstract void onComplete(boolean response);
            public abstract void onError(Error error);
        }
        
        /**
         * Sign-up success hands back the resulting User.
         */
        @PrivateAPI
        public static interface OnSignMeUpResponseHandler {
            public abstract void onComplete(User user);
            public abstract void onError(Error error);
        }

        /**
         * Linking reports completion without data.
         */
        @PrivateAPI
        public static interface OnLinkUserResponseHandler {
            public abstract void onComplete();
            public abstract void onError(Error error);
        }

        @PrivateAPI
        public static interface OnValidateEmailResponseHandler {
            public abstract void onSuccess();
            public abstract void onError(Error error);
        }

        /**
         * Besides success and error, declares a third outcome: onSuggestions, which receives a
         * Collection of String suggestions.
         */
        @PrivateAPI
        public static interface OnValidateGamerTagResponseHandler {
            public abstract void onSuccess();
            public abstract void onError(Error error);
            public abstract void onSuggestions(Collection<String> suggestions);
        }

        @PrivateAPI
        public static interface OnSendFriendInviteToEmailIfPossibleResponseHandler {
            public abstract void onComplete();
            public abstract void onError(Error error);
        }

        /**
         * Delete success carries no data, while the update handler below receives a Score.
         */
        @PrivateAPI
        public interface OnDeleteCurrentUserScoreResponseHandler  {
            public abstract void onSuccess();
            public abstract void onError(Error error);
        }

        @PrivateAPI
        public interface OnUpdateCurrentUserScoreResponseHandler {
            public abstract void onSuccess(Score score);
            public abstract void onError(Error error);
        }

        @PrivateAPI
        public interface OnGetScoreResponseHandler {
            public abstract void onSuccess(Score score);
            public abstract void onError(Error error);
        }

        /**
         * Friends' scores and top scores share the same List<Score> payload shape.
         */
        @PrivateAPI
        public interface OnGetFriendsScoresListResponseHandler {
            public abstract void onSuccess(List<Score> scores);
            public abstract void onError(Error error);
        }

        @PrivateAPI
        public interface OnGetTopScoresListResponseHandler {
            public abstract void onSuccess(List<Score> scores);
            public abstract void onError(Error error);
        }
        
        /**
         * Receives a list of GameLeaderboard objects, even though the parameter is named scores.
         */
        @PrivateAPI
        public interface OnGetLeaderboardsResponseHandler {
            public abstract void onSuccess(List<GameLeaderboard> scores);
            public abstract void onError(Error error);
        }

        /**
         * Receives a single GameLeaderboard.
         */
        @PrivateAPI
        public interface OnGetLeaderboardResponseHandler {
            public abstract void onSuccess(GameLeaderboard scores);
            public abstract void onError(Error error);
        }

        public static interface LeaderboardListCallback {
            public abstract void onLeaderboards(List<GameLeaderboard> leaderboard);
            public abstract void onError(Error error);
        }
    }

}
