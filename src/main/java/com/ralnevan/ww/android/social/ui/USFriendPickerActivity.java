/*
 * A tabbed activity in which the user picks friends, up to a limit given in the launch intent. It
 * reports the outcome through a local broadcast tagged with a responseId. openFriendPicker creates
 * that id and registers a receiver that acts only once. It then starts the picker through a
 * FriendPickerLauncher tied to the host's lifecycle emitter, or through an intermediate activity
 * when there is no emitter. Selection is held in three sets exposed by getters. On confirm, the
 * pending email addresses are sent invites, and the selected and invited ids are broadcast as
 * COMPLETE. The receiver resolves those ids to User objects for the caller's callback.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.android.analytics.internal.AnalyticsEvent;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.activity.RalnevanTabActivity;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.People;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.util.Ref;
import com.ralnevan.ww.android.social.FriendsApi;
import com.ralnevan.ww.android.util.MessageDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class USFriendPickerActivity extends RalnevanTabActivity {
    private static String logTag = "USFriendPickerActivity";

    /**
     * Ids of chosen friends. Together with invitedFriends they count toward maxFriendsToSelect,
     * and they are broadcast as selectedFriendUserIds on confirm.
     */
    private Set<String> selectedFriends;
    /**
     * Ids broadcast as invitedFriendUserIds. The receiver later files any returned user not in the
     * selected list as invited.
     */
    private Set<String> invitedFriends;
    /**
     * Email addresses that are sent invites on confirm. They are not counted toward the limit and
     * are not part of the broadcast result.
     */
    private Set<String> pendingFriends;
    /**
     * Read from the launch intent with a default of 10, and copied into each tab's intent by
     * addTab.
     */
    private int maxFriendsToSelect;
    /**
     * Put on every result broadcast, so only the receiver registered by the matching
     * openFriendPicker call acts on it.
     */
    private String responseId;
    private String userId;

    TextView friendsLeftText;

    Ralnevan ralnevanInstance;

    /**
     * The kinds of outcome carried in the resultType extra. The receiver in openFriendPicker
     * switches on them.
     */
    public enum ResultType {
        COMPLETE,
        ERROR,
        DISMISS
    }

    @Override
    protected final void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);

        // Android requires window features to be requested before setContentView. Calling this
        // after the content is added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(Ralnevan.__private.getLayoutId("ralnevan_friend_picker"));

        // Makes the window fill the screen in both directions and uses an animation style looked
        // up by name.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.windowAnimations = Ralnevan.__private.getStyleId("switchBackDialogAnimation");
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);

        ralnevanInstance = Ralnevan.getInstance();

        // The sets must exist before updateFriendsLeftText runs below, because it reads their
        // sizes.
        resetFriendLists();

        Intent mIntent = getIntent();
        // The limit and userId are read before any tab is added, because addTab copies both into
        // each tab's intent.
        maxFriendsToSelect = mIntent.getIntExtra("maxFriendsToSelect", 10);
        Logger.debug(logTag, "maxFriendsToSelect=" + maxFriendsToSelect);

        userId = mIntent.getStringExtra("userId");
        responseId = mIntent.getStringExtra("responseId");

        TextView chooseUpToText = (TextView) findViewById(Ralnevan.__private.getViewId("friendPickerChooseUpToTextView"));
        String chooseUpToString = Ralnevan.__private.getStringResource(Ralnevan.__private.getStringId("choose_up_to"));
        // __max__ has no regex metacharacters, so replaceAll works as a plain substitution. A max
        // of 10 puts 10 wherever __max__ appears in the template.
        chooseUpToText.setText(chooseUpToString.replaceAll("__max__", maxFriendsToSelect + ""));

        friendsLeftText = (TextView) findViewById(Ralnevan.__private.getViewId("friendPickerFriendsLeftTextView"));
        // Nothing is selected yet, so this shows the full limit, for example 10.
        updateFriendsLeftText();

        final TabHost tabHost = getTabHost();

        addTab(USFriendPickerRalnevanFriendsActivity.class, tabHost, "ralnevan_friends", getString(Ralnevan.__private.getStringId("ralnevan_friends")));
        addTab(USFriendPickerCurrentGameActivity.class, tabHost, "current_game", getString(Ralnevan.__private.getStringId("current_game")));

        // The listener restyles the indicators on every tab switch. The explicit call after
        // setCurrentTab(0) styles the first tab whether or not the listener fires.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                updateTabIndicators();
            }
        });

        tabHost.setCurrentTab(0);
        updateTabIndicators();

        // An analytics failure is only logged and never stops the picker from showing.
        try {
            AnalyticsEvent friendPickerEvent = new AnalyticsEvent("FRIENDPICKERSHOW");
            Ralnevan.__private.getEventReporter().report(friendPickerEvent);
        } catch (IEventReporter.EventReportException e) {
            Logger.error(logTag, "Error reporting FriendPickerEvent: " + e);
        }

        // Holds the activity so the dialogs created inside the nested anonymous handlers can use
        // it.
        final USFriendPickerActivity pickerActivity = this;

        Button confirmButton = (Button)findViewById(Ralnevan.__private.getViewId("friendPickerConfirmButton"));
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Copies the sets into ArrayLists, which the string-list broadcast extras require.
                // The lists stay intact after resetFriendLists swaps in new sets below.
                final ArrayList<String> selected = new ArrayList<String>();
                for(String id : selectedFriends) {
                    selected.add(id);
                }

                ArrayList<String> invited = new ArrayList<String>();
                for(String id : invitedFriends) {
                    invited.add(id);
                }

                // Invite friends via email
                for(String invitedEmailAddress : pendingFriends) {
                    // Each address gets its own request and handler, and each result shows its own
                    // dialog. An exception thrown for one address is logged and the loop continues
                    // with the rest.
                    try {
                        IRalnevanHttpResponseHandler.__private.OnSendFriendInviteToEmailIfPossibleResponseHandler responseHandler = new IRalnevanHttpResponseHandler.__private.OnSendFriendInviteToEmailIfPossibleResponseHandler() {
                            @Override
                            public void onComplete() {
                                MessageDialog dialog = MessageDialog.create(
                                        pickerActivity,
                                        Ralnevan.__private.getStringId("invite_sent")
                                );

                                dialog.show();
                            }

                            @Override
                            public void onError(com.ralnevan.global.android.lang.Error error) {
                                MessageDialog dialog = MessageDialog.create(
                                        pickerActivity,
                                        getString(Ralnevan.__private.getStringId("invite_error")) + error.getLocalizedDescription()
                                );

                                dialog.show();
                            }
                        };
                        FriendsApi.sendFriendInviteToEmail(
                                invitedEmailAddress,
                                Ralnevan.__private.createDefaultNetworkRequest(),
                                Ralnevan.__private.getSocialConsumerKey(),
                                Ralnevan.getInstance().getAppKey(),
                                responseHandler
                        );
                    } catch (Exception e) {
                        Logger.error(logTag, e.getMessage(), e);
                    }
                }

                try {
                    // The pick event carries the number of selected ids only; invited ids are not
                    // counted.
                    AnalyticsEvent friendPickerEvent = new AnalyticsEvent("FRIENDPICKERPICK", selected.size());
                    Ralnevan.__private.getEventReporter().report(friendPickerEvent);
                } catch (IEventReporter.EventReportException e) {
                    Logger.error(logTag, "Error reporting FriendPickerEvent: " + e);
                }
                HashMap resultBundle = new HashMap();
                resultBundle.put("selectedFriendUserIds", selected);
                resultBundle.put("invitedFriendUserIds", invited);
                // COMPLETE is broadcast before finish. The DISMISS that onDestroy sends later
                // carries the same responseId, but the receiver has already unregistered on this
                // first match.
                sendResult(USFriendPickerActivity.ResultType.COMPLETE, resultBundle);
                resetFriendLists();

                finish();
            }
        });
    }

    /**
     * Builds a tab whose content is a separate activity launched with maxFriendsToSelect and
     * userId. Both fields must be set before this method is called.
     */
    private void addTab(Class<?> cls, final TabHost tabHost, String tag, String tabName) {
        Intent intent = new Intent().setClass(this, cls);

        /* Embed maxFriendsToSelect param for each tab */
        intent.putExtra("maxFriendsToSelect", maxFriendsToSelect);
        intent.putExtra("userId", userId);

        /* Inflate tab indicator view and set text */
        View tabIndicator = getLayoutInflater().inflate(Ralnevan.__private.getLayoutId("ralnevan_friend_picker_tab_indicator"), getTabWidget(), false);
        // The cast requires the indicator layout's root view to be a TextView, and
        // updateTabIndicators depends on the same thing.
        TextView title = (TextView) tabIndicator;
        title.setText(tabName);
        title.setTextColor(Color.parseColor("#ffffff"));

        tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(tabIndicator).setContent(intent));
    }

    /**
     * Sets every indicator to grey, normal text, then makes the current tab white and bold. Each
     * child of the tab widget is cast to TextView.
     */
    final void updateTabIndicators() {
        TabHost tabHost = getTabHost();
        for(int i = 0; i < tabHost.getTabWidget().getChildCount(); i++){
            TextView tabIndicatorViewText = (TextView)tabHost.getTabWidget().getChildAt(i);
            tabIndicatorViewText.setTextColor(Color.parseColor("#DDDDDD")); //unselected
            tabIndicatorViewText.setTypeface(null, Typeface.NORMAL);
        }
        TextView tab = (TextView)tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab());
        tab.setTextColor(Color.parseColor("#ffffff")); //selected
        tab.setTypeface(null, Typeface.BOLD);
    }

    @Override
    protected void onDestroy() {
        try {
            AnalyticsEvent friendPickerEvent = new AnalyticsEvent("FRIENDPICKERHIDE");
            Ralnevan.__private.getEventReporter().report(friendPickerEvent);
        } catch (IEventReporter.EventReportException e) {
            Logger.error(logTag, "Error reporting FriendPickerEvent: " + e);
        }
        // Always DISMISS. After a confirm the receiver is already gone, so this broadcast only has
        // an effect when the picker closes without confirming.
        ResultType resultType = ResultType.DISMISS;

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(Ralnevan.__private.getAppContext());
        lbm.sendBroadcast(
                new Intent("com.ralnevan.ww.android.social.ui.USFriendPickerActivity.Result")
                        .putExtra("responseId", responseId)
                        .putExtra("resultType", resultType)
        );

        super.onDestroy();
    }

    /**
     * Returns the live set, not a copy. Changes made by the caller change the picker's state, and
     * a reference kept across resetFriendLists points to the set that was replaced.
     */
    public final Set<String> getSelectedFriends() {
        return selectedFriends;
    }

    public final void updateFriendsLeftText() {
        // The remaining count is the limit minus selected and invited ids, and pending emails are
        // excluded. For example, a limit of 10 with 3 selected and 2 invited shows 5. The result
        // is not clamped at zero.
        int numSelected = selectedFriends.size() + invitedFriends.size();
        int numAvailable = maxFriendsToSelect - numSelected;
        String friendsLeftString = Ralnevan.__private.getStringResource(Ralnevan.__private.getStringId("friends_left"));
        friendsLeftText.setText(friendsLeftString.replaceAll("__numFriends__", numAvailable + ""));
    }

    public final Set<String> getInvitedFriends() {
        return invitedFriends;
    }

    /**
     * Replaces all three sets with new empty sets rather than clearing the existing ones.
     */
    public final void resetFriendLists() {
        selectedFriends = new HashSet<String>();
        invitedFriends = new HashSet<String>();
        pendingFriends = new HashSet<String>();
    }

    public final Set<String> getPendingFriends() {
        return pendingFriends;
    }

    public static String getResultAction() {
        return "com.ralnevan.ww.android.social.ui.USFriendPickerActivity";
    }

    /**
     * Each map entry becomes a string-list extra under its own key. A null map sends only
     * responseId and resultType.
     */
    public final void sendResult(ResultType resultType, HashMap<String, ArrayList<String>> result) {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(Ralnevan.__private.getAppContext());
        Intent intent = new Intent("com.ralnevan.ww.android.social.ui.USFriendPickerActivity.Result");
        if(result != null) {
            for (String key : result.keySet()) {
                intent.putStringArrayListExtra(key, result.get(key));
            }
        }

        intent.putExtra("responseId", responseId);
        intent.putExtra("resultType", resultType);

        lbm.sendBroadcast(intent);
    }

    public final void sendErrorResult(ResultType resultType, Parcelable error) {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(Ralnevan.__private.getAppContext());
        Intent intent = new Intent("com.ralnevan.ww.android.social.ui.USFriendPickerActivity.Result");

        intent.putExtra("responseId", responseId);
        intent.putExtra("resultType", resultType);
        // The error travels as a Parcelable, and the receiver's ERROR branch casts it back to
        // Error.
        intent.putExtra("error", error);

        lbm.sendBroadcast(intent);
    }

    public static void openFriendPicker(final Activity activity, int maximumFriends,
                                        final Service.IOpenFriendPickerCallback callback)
    {
        // A session with a current user is required, because its id is read first.
        final String userId = Ralnevan.__private.getSession().getCurrentUser().getId();
        // A new random id for each call ties this receiver to the picker started here. Results
        // from other pickers open at the same time are ignored.
        final String responseId = UUID.randomUUID().toString();
        final int maxFriends = maximumFriends;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ralnevan.ww.android.social.ui.USFriendPickerActivity.Result");

        // Reads the extras before checking the id. On the first matching broadcast the receiver
        // unregisters itself, so it handles exactly one result, and it posts the callback work to
        // the host activity's UI thread.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String receivedResponseId = (String)intent.getExtras().get("responseId");
                final ResultType type = (ResultType)intent.getExtras().get("resultType");

                if(receivedResponseId != null && receivedResponseId.equals(responseId)) {
                    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(Ralnevan.__private.getAppContext());
                    lbm.unregisterReceiver(this);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            switch (type) {
                                case COMPLETE:
                                    // On COMPLETE, all ids are resolved to User objects with a
                                    // single getUsers call: the selected ids first, then the
                                    // invited ones.
                                    final List<String> selectedIds = intent.getStringArrayListExtra("selectedFriendUserIds");
                                    final List<String> invitedIds = intent.getStringArrayListExtra("invitedFriendUserIds");

                                    People.IGetUsersCallback getUsersCallback = new People.IGetUsersCallback() {
                                        @Override
                                        public void onComplete(SimpleAPIStatus result, com.ralnevan.global.android.lang.Error error, List<User> users) {
                                            switch (result) {
                                                case error:
                                                    callback.onComplete(DismissableAPIStatus.error, error, null, null);
                                                    break;
                                                case success:
                                                    ArrayList<User> selectedFriends = new ArrayList<User>();
                                                    ArrayList<User> invitedFriends = new ArrayList<User>();
                                                    // Any returned user whose id is not in the selected
                                                    // list is filed as invited. For example, selected
                                                    // [a] and invited [b] give one selected user (a) and
                                                    // one invited user (b).
                                                    for (User u : users) {
                                                        if (selectedIds.contains(u.getId()))
                                                            selectedFriends.add(u);
                                                        else
                                                            invitedFriends.add(u);
                                                    }
                                                    callback.onComplete(
                                                            DismissableAPIStatus.success,
                                                            null,
                                                            selectedFriends,
                                                            invitedFriends
                                                    );
                                                    break;
                                            }
                                        }
                                    };

                                    List<String> userIds = new ArrayList<String>();
                                    userIds.addAll(selectedIds);
                                    userIds.addAll(invitedIds);
                                    People.getUsers(userIds, getUsersCallback);
                                    break;
                                case ERROR:
                                    com.ralnevan.global.android.lang.Error error = (com.ralnevan.global.android.lang.Error)intent.getExtras().get("error");

                                    callback.onComplete(
                                            DismissableAPIStatus.error,
                                            error,
                                            null,
                                            null
                                    );
                                    break;
                                case DISMISS:
                                    callback.onComplete(
                                            DismissableAPIStatus.dismiss,
                                            null,
                                            null,
                                            null
                                    );
                                    break;
                            }
                        }
                    });
                }
            }
        };
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(Ralnevan.__private.getAppContext());
        lbm.registerReceiver(receiver, intentFilter);

        // The emitter decides how the picker starts. Without one, an intermediate activity
        // receives the ids under its own extra keys. With one, a FriendPickerLauncher starts the
        // picker and listens to the host's lifecycle.
        final ActivityLifeCycleEmitter emitterForHostActivity = ActivityLifeCycleEmitter.getEmitterForHostActivity(activity);

        if(emitterForHostActivity == null) {
            // Start via intermediate Activity if we can't get the ActivityLifeCycleEmitter for some reason
            activity.startActivity(
                    new Intent(activity, USFriendPickerIntermediateActivity.class)
                            .putExtra("userid", userId)
                            .putExtra("responseid", responseId)
                            .putExtra("maxfriends", maxFriends)
            );
        } else {
            // The Ref lets the finish callback, which is created before the launcher exists,
            // remove the launcher later. value is assigned before start, so it is already set
            // whenever onFinished runs.
            final Ref<FriendPickerLauncher> launcherRef = new Ref<FriendPickerLauncher>();

            FriendPickerLauncher.FriendPickerCallback launcherCallback = new FriendPickerLauncher.FriendPickerCallback() {
                @Override
                public void onFinished() {
                    // Remove the FriendPickerLauncher ActivityLifeCycleListener
                    emitterForHostActivity.removeListener(launcherRef.value);
                }
            };

            FriendPickerLauncher launcher = new FriendPickerLauncher(
                    activity,
                    userId,
                    maxFriends,
                    responseId,
                    launcherCallback
            );
            launcherRef.value = launcher;

            launcher.start();

            // The launcher is registered as a lifecycle listener after it starts, and its
            // onFinished callback removes it again.
            emitterForHostActivity.addListener(launcher);
        }
    }
}
