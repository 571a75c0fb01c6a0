package com.ralnevan.ww.android.social.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.CompoundButton;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.activity.RalnevanListActivity;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.social.adapter.FriendAdapter;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.social.util.PageOptionsResult;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.ww.android.util.MessageDialog;

import java.util.List;

/*
 * Base class of US friend picker.
 * NOTE: Should only be used by @see USFriendPickerActivity
 */
public abstract class USFriendPickerBaseActivity extends RalnevanListActivity
{
    /**
     * Holds a reference to the parent USFriendPickerActivity containing this activity instance
     */
    USFriendPickerActivity pickerActivity;

    /**
     * String containing the userId of the user which default friend list is fetched for
     */
    private String           userId;

    /**
     * Holds the maximum amount of friends that can be selected at any given time.
     */
    int                      maxFriendsToSelect;
    
    /**
     * Holds the amount of friends currently selected, default value is 0
     */
    int                      selectedCount;

    /**
     * Final, so subclasses only choose the data source through loadFriends. A missing userId is
     * only logged, and the load still runs with it.
     */
    @Override
    final protected void onCreateActivity(Bundle savedInstanceState)
    {
        super.onCreateActivity(savedInstanceState);
        this.setContentView(Ralnevan.__private.getLayoutId("ralnevan_friends"));
        
        // This activity must be hosted inside a USFriendPickerActivity. The selection listener and
        // restoreSelection dereference pickerActivity without a null check.
        this.pickerActivity = (USFriendPickerActivity) this.getParent();
        // If the intent carries no limit, the cap defaults to 10 selections.
        this.maxFriendsToSelect = this.getIntent().getIntExtra("maxFriendsToSelect", 10);
        Logger.debug("USFriendPickerBaseActivity", "maxFriendsToSelect=" + this.maxFriendsToSelect);

        this.userId = this.getIntent().getStringExtra("userId");
        if (this.userId == null || this.userId.length() == 0)
        {
            Logger.error("USFriendPickerBaseActivity", "No userId in the session.");
        }

        // finish() does not return from this method. Any statement added after this block would
        // still run.
        if (Ralnevan.isInitialized() == false)
        {
            Logger.error("USFriendPickerBaseActivity", "Ralnevan is not initialzed, tearing down the friend picker.");
            this.finish();
        }

    }

    /**
     * Holds a reference to the progress dialog currently displayed to the user
     */
    private ProgressDialog progressDialog;

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy()
    {
        // Dismissed before super.onDestroy() so the dialog does not outlive its window.
        this.dismissProgressDialog();
        super.onDestroy();
    }


    /**
     * Dismisses the progress dialog currently displayed to the user.
     */
    private void dismissProgressDialog()
    {
        // The reference is cleared only when the dialog was showing. A dialog that is not showing
        // keeps its reference.
        if (this.progressDialog != null && this.progressDialog.isShowing())
        {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.ralnevan.global.android.activity.RalnevanListActivity#onResume()
     */
    @Override
    public void onResume()
    {
        super.onResume();
        this.dismissProgressDialog();

        // A non-null adapter means the list was already loaded, so only the checks are re-synced.
        // The parent's shared lists may have changed while this view was in the background, for
        // example by a sibling picker.
        FriendAdapter adapter = (FriendAdapter) this.getListAdapter();
        if (adapter != null)
        {
            // Previously loaded data, restore selection
            this.restoreSelection(adapter);
        }
        else
        {
            // New arrival, need to load the data
            // Delegate to the subclass for actually fetching the content
            this.loadFriends(this.userId, new IRalnevanHttpResponseHandler.OnGetUsersResponseHandler()
            {
                @Override
                final public void onComplete(List<User> friends, PageOptionsResult pageOptionsResult)
                {
                    // Create the data adapter for this view
                    final FriendAdapter adapter = new FriendAdapter(USFriendPickerBaseActivity.this,
                            Ralnevan.__private.getLayoutId("friend_picker_list_item"), friends);

                    adapter.setSelectionListener(new FriendAdapter.FriendSelectionListener()
                    {
                        @Override
                        public final void onItemChecked(CompoundButton buttonView, boolean isChecked)
                        {
                            Logger.debug("USFriendPickerBaseActivity", "maxFriendsToSelect=" + USFriendPickerBaseActivity.this.maxFriendsToSelect
                                    + " noOfSelectedItem=" + USFriendPickerBaseActivity.this.selectedCount);

                            // Checking is refused once selectedCount reaches the cap; unchecking
                            // is always allowed. With a cap of 10 and 10 selected, an 11th check
                            // is reverted and the count stays 10. The listener is detached around
                            // setChecked(false) so the revert does not re-enter this method.
                            if (USFriendPickerBaseActivity.this.maxFriendsToSelect <= USFriendPickerBaseActivity.this.selectedCount && isChecked)
                            {
                                adapter.setSelectionListener(null);
                                buttonView.setChecked(false);
                                adapter.setSelectionListener(this);

                                return;
                            }
                            // retrieve the target user
                            MBUUser user = (MBUUser) buttonView.getTag();
                            String id = user.getId();

                            // Check states are keyed by user id, the same keys restoreSelection
                            // writes.
                            adapter.getCheckedStates().put(user.getId(), isChecked);

                            // Users with the app go to the selected list. Users without it go to
                            // the invited list by id and to the pending list by email. Only
                            // selected and invited entries count toward the cap.
                            if (isChecked)
                            {
                                USFriendPickerBaseActivity.this.selectedCount++;
                                if (user.isHasApp())
                                {
                                    USFriendPickerBaseActivity.this.pickerActivity.getSelectedFriends().add(id);
                                }
                                else
                                {
                                    USFriendPickerBaseActivity.this.pickerActivity.getInvitedFriends().add(id);
                                    USFriendPickerBaseActivity.this.pickerActivity.getPendingFriends().add(user.getEmail());
                                }
                            }
                            else
                            {
                                USFriendPickerBaseActivity.this.selectedCount--;
                                if (user.isHasApp())
                                {
                                    USFriendPickerBaseActivity.this.pickerActivity.getSelectedFriends().remove(id);
                                }
                                else
                                {
                                    USFriendPickerBaseActivity.this.pickerActivity.getInvitedFriends().remove(id);
                                    USFriendPickerBaseActivity.this.pickerActivity.getPendingFriends().remove(user.getEmail());
                                }
                            }

                            // Keeps the parent's remaining-count text in step with selectedCount.
                            USFriendPickerBaseActivity.this.pickerActivity.updateFriendsLeftText();
                        }

                    });

                    // Set the adapter and restore the selection
                    USFriendPickerBaseActivity.this.setListAdapter(adapter);
                    // The adapter is set before restoring, because restoreSelection ends with
                    // notifyDataSetChanged on this adapter.
                    USFriendPickerBaseActivity.this.restoreSelection(adapter);
                }

                @Override
                final public void onError(Error error)
                {
                    // On failure the user sees an error dialog, and the parent reports
                    // ResultType.ERROR with the cause.
                    MessageDialog.create(USFriendPickerBaseActivity.this,
                            Ralnevan.__private.getStringId("friend_retrieve_fail")).show();
                    Logger.debug("USFriendPickerBaseActivity", "friend_retrieve_fail: '"
                            + error.getDescription() + "'- cause of the error was:", error.getCause());

                    USFriendPickerBaseActivity.this.pickerActivity.sendErrorResult(USFriendPickerActivity.ResultType.ERROR, error);
                }
            });
        }
    }

    /**
     * Restores the selection of friends from a previous interaction with the UI.
     * @param adapter Containing the collection of FriendItemModels
     */
    private void restoreSelection(FriendAdapter adapter)
    {
        // The count is rebuilt from the parent's lists rather than trusted. With 3 selected and 2
        // invited it becomes 5. Clearing first drops checks for users removed from those lists
        // elsewhere.
        this.selectedCount = 0;
        adapter.getCheckedStates().clear();
        for (String s : this.pickerActivity.getSelectedFriends())
        {
            adapter.getCheckedStates().put(s, true);
            this.selectedCount++;
        }

        for (String s : this.pickerActivity.getInvitedFriends())
        {
            adapter.getCheckedStates().put(s, true);
            this.selectedCount++;
        }

        // Redraws rows so the checkboxes match the restored states.
        adapter.notifyDataSetChanged();
    }

    /**
     * Subclasses must implement this method to load the appropriate stream of Ralnevan users (Friends of a given Ralnevan user, or friends with this game)
     * @param userId
     * @param callback
     */
    protected abstract void loadFriends(String userId, IRalnevanHttpResponseHandler.OnGetUsersResponseHandler callback);
}
