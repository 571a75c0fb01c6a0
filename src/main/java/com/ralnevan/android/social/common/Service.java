package com.ralnevan.android.social.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.widget.Toast;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.us.widgets.USBalanceButton;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.ww.android.util.MessageDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The Ralnevan Service API.
 *
 * The Ralnevan Service API is used to open friend picker and bank UIs.
 *
 */

@Deprecated
public final class Service {
    
    public static final int RESULT_CODE_SHOW_BANK_UI = 11000;
    private static final String TAG = "Service";

    /**
     * OnComplete interface for callback functions on simple actions.
     */
    @Deprecated
    public interface OnComplete {

        /**
         * Callback function on successful completion.
         */
        void onSuccess();

        /**
         * Callback function on error.
         *
         * @param error the error that caused the failure
         */
        void onError(com.ralnevan.android.Error error);
    }

    /**
     * OnDialogComplete interface for callback functions on dialogs.
     */
    @Deprecated
    public interface OnDialogComplete {

        /**
         * Callback function when the dialog is dismissed.
         */
        void onDismiss();
    }
    
    /**
     * OnFriendPickerComplete interface for callback functions on the friend picker.
     */
    @Deprecated
    public interface OnFriendPickerComplete {

        /**
         * Callback function on friend picked completion.
         * 
         * @param friendUserIds
         *            the list of friend user IDs the application picked
         */
        void onPicked(ArrayList<String> friendUserIds);

        /**
         * Callback function on invite sent completion.
         * 
         * @param friendUserIds
         *            the list of friend user IDs the application has invited
         */
        void onInviteSent(ArrayList<String> friendUserIds);

        /**
         * Callback function for UI dismiss
         */
        void onDismiss();
    }

    
    /**
     * Not implemented; logs an error and shows a toast.
     *
     * @param userId Id of the user whose profile page to show.
     * @param onComplete Not used.
     */
    public static void openUserProfile(String userId, final OnDialogComplete onComplete) {
        // onComplete is never called, so a caller waiting for onDismiss gets nothing.
        // Toast.makeText needs a thread with a Looper, normally the UI thread, and a non-null
        // activity.
        MLog.e(TAG, "openUserProfile not implemented");
        
        Toast.makeText(Ralnevan.currentActivity, "openUserProfile not implemented", Toast.LENGTH_LONG).show();
    }

    /**
     * This API displays a friend picker UI to the current user.
     *
     * @param maxFriendsToSelect Maximum number of friends that can be selected.
     * @param onComplete Callback function to call when picker completes.
     */
    public static void openFriendPicker(int maxFriendsToSelect, final OnFriendPickerComplete onComplete) {
        // The picker is attached to whatever Ralnevan.currentActivity holds at call time.
        com.ralnevan.global.android.social.common.Service.openFriendPicker(Ralnevan.currentActivity, maxFriendsToSelect, new IRalnevanHttpResponseHandler.OnFriendPickerResponseHandler() {

            @Override
            public void onPicked(List<String> friendUserIds) {
                // The cast only succeeds if the global layer delivers an ArrayList; any other List
                // type throws ClassCastException here.
                onComplete.onPicked((ArrayList<String>) friendUserIds);
                return;
            }

            @Override
            public void onInviteSent(List<String> friendUserIds) {
                onComplete.onInviteSent((ArrayList<String>) friendUserIds);
                return;
            }
            
            @Override
            public void onError(com.ralnevan.global.android.lang.Error error) {
                // OnFriendPickerComplete has no onError, so a failure is shown as a toast and then
                // reported as onDismiss. The caller cannot tell an error from the user closing the
                // picker.
                MessageDialog.create(Ralnevan.getCurrentActivity(), error.getDescription()).show();
                onComplete.onDismiss();
                return;
            }
            
            @Override
            public void onDismiss() {
                onComplete.onDismiss();
            }
        });
    }
    
    /**
     * This API displays the bank UI to the current user.
     *
     * @param onComplete Callback function to call when bank UI is closed.
     */
    public static void showBankUi(final OnDialogComplete onComplete) {
        IRalnevanHttpResponseHandler.OnDialogResponseHandler responseHandler = new IRalnevanHttpResponseHandler.OnDialogResponseHandler() {
            @Override
            public void onDismiss() {
                onComplete.onDismiss();
                return;
            }
            
            @Override
            public void onError(com.ralnevan.global.android.lang.Error error) {
                    // As with the friend picker, an error is shown as a toast and reported to the
                    // caller only as onDismiss.
                    MessageDialog.create(Ralnevan.getCurrentActivity(), error.getDescription()).show();
                    onComplete.onDismiss();
                return;
            }
        };
        // The activity is read when showBankUi is called, after the handler is built; the handler
        // itself does not depend on it.
        Activity activity = Ralnevan.getCurrentActivity();
        com.ralnevan.global.android.social.common.Service.openBankDialog(activity, responseHandler);
    }

    /**
     * This function returns a UI element which is a representation of your users current balance.
     *
     * @param width The width of the returned balance UI element.
     * @param height The height of the returned balance UI element.
     *
     * @return The generated View for the balance button.
     */
    public static BalanceButton getBalanceButton(int width, int height) {
        // initialize runs before the button is returned, so the caller always receives a button
        // already sized to width by height.
        USBalanceButton oldBalanceButton = new USBalanceButton(Ralnevan.getCurrentActivity());
        oldBalanceButton.initialize(width, height);
        return (BalanceButton) oldBalanceButton;
    }
    
    /**
     * This function returns a UI element which is a representation of your users current balance.
     *
     * @param rect A Rect with height and width of the returned button.
     *
     * @return The generated View for the button.
     */
    public static BalanceButton getBalanceButton(Rect rect) {
        USBalanceButton oldBalanceButton = new USBalanceButton(Ralnevan.getCurrentActivity());
        // Only the size of rect is used; its position is ignored.
        oldBalanceButton.initialize(rect.width(), rect.height());
        return (BalanceButton) oldBalanceButton;
    }
    
    /**
     * Not implemented; always throws a RuntimeException.
     *
     * @param rect A Rect with the height and width of the image.
     *
     * @return never returns normally
     */
    public static Bitmap getBalanceImage(Rect rect) {
        throw new RuntimeException("Not implemented: getBalanceImage");
    }
    
    /**
     * Not implemented; always throws a RuntimeException.
     *
     * @param onComplete Not used.
     */
    public static void launchPortalApp(final OnDialogComplete onComplete) {
        throw new RuntimeException("Not implemented: launchPortalApp");
    }
}
