/*
 * Works through the shared message queue from MessageQueueController one message at a time for a
 * host activity, showing each system or offer message as a non-cancelable alert hosted in a
 * DialogFragment. checkMessage claims the processing flag, takes a message and builds its alert. A
 * button listener or the fragment's dismiss callback then calls advanceQueue, which clears the
 * flag and runs checkMessage again on the UI thread, until the queue is empty and the callback's
 * onMessageQueueEmpty runs. Alerts produced while the activity is paused are parked in a one-slot
 * buffer and shown on the next onResumeFragments. Offer messages send display, click and dismiss
 * events to CpiService, and a click also looks the game up to open it in the store.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.MessageQueueController;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.data.Game;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Games;
import com.ralnevan.global.android.ui.ActivityLifeCycleHandler;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.us.android.data.BaseMessage;
import com.ralnevan.us.android.data.OfferConfirmMessage;
import com.ralnevan.us.android.data.SystemMessage;
import com.ralnevan.ww.android.social.CpiService;
import com.ralnevan.ww.android.util.FragmentHelper;
import com.ralnevan.ww.android.util.ProgressDialogFragment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public final class USMessageQueueShard extends ActivityLifeCycleHandler
{

    /**
     * Set by loadNextMessage; null when the queue was empty or the take was interrupted.
     */
    private BaseMessage currentMessage;
    /**
     * Target of every runOnUiThread post and source of the fragment manager; AlertDialogFragment
     * also reads it through its shard reference.
     */
    Activity activity;
    /**
     * Created lazily for the first message and reused for later ones; only finishQueue dismisses
     * it, and the field is kept for the next run.
     */
    private ProgressDialogFragment        progressDialog;
    /**
     * Together with pendingAlert this is a one-slot buffer: a second queueAlert before the first
     * alert is shown replaces it.
     */
    private boolean pendingDismissAction;
    private Builder pendingAlert;

    /**
     * True from the moment checkMessage claims a message until advanceQueue, finishQueue, a
     * successful GetGameCallback or onDestroy clears it, so only one message is in progress at a
     * time.
     */
    private AtomicBoolean processing = new AtomicBoolean();
    /**
     * True between onResume and onPause; queueAlert uses it to show an alert now or defer it, and
     * its monitor guards the pending alert fields.
     */
    private AtomicBoolean resumed = new AtomicBoolean();

    private AlertDialogFragment        alertFragment;

    /**
     * Sent as the source argument of every CpiService request made here.
     */
    String source = "startup";

    private IUSMessageQueueCallback callback;

    public USMessageQueueShard(Activity activity, IUSMessageQueueCallback mqListener)
    {
        this.activity = activity;
        this.callback = mqListener;
    }

    /**
     * Resumes this handler and starts processing the message queue.
     */
    public final void activate()
    {
        // onResume must run first so that alerts built by the checkMessage call inside
        // onResumeFragments are shown at once rather than parked.
        this.onResume();
        this.onResumeFragments();
    }

    /**
     * Retrieve the next message in the queue.
     *
     * @return {@code true} if there is another message available, otherwise false.
     */
    private boolean loadNextMessage()
    {
        // Cleared first so an empty queue or an interrupted take leaves null and the method
        // returns false.
        this.currentMessage = null;
        BlockingQueue<BaseMessage> messageQueue = MessageQueueController.getInstance().getMessageQueue();
        // take blocks while the queue is empty, so peeking first keeps this UI-thread call from
        // waiting for a message.
        if (messageQueue.peek() != null)
        {
            try
            {
                this.currentMessage = messageQueue.take();
            }
            catch (InterruptedException e)
            {
                // The interruption is only logged; currentMessage stays null, so checkMessage
                // treats it like an empty queue and calls finishQueue.
                Logger.debug("USMessageQueueShard", "Interrupted", e);
            }
        }

        return this.currentMessage != null;
    }

    /**
     * Resets progress variable so the queue can be processed.
     */
    final void resetProcessing()
    {
        this.processing.set(false);
    }

    /**
     * Continue queue execution.
     */
    final void advanceQueue()
    {
        // The flag must be cleared before the post, or the posted checkMessage would fail its
        // compareAndSet and the queue would stall.
        this.resetProcessing();
        // Callers include dialog listeners and CpiService callbacks; posting to the UI thread
        // keeps fragment and dialog work there.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                USMessageQueueShard.this.checkMessage();
            }
        });
    }

    /**
     * Terminate queue execution.
     */
    private void finishQueue()
    {
        Logger.debug("USMessageQueueShard", "checkMessage no more messages");
        this.resetProcessing();
        ProgressDialogFragment dialog = this.progressDialog;
        if (dialog != null)
        {
            try
            {
                // dismissAllowingStateLoss lets this succeed after the activity has saved its
                // state; any exception is logged and the callback still runs.
                dialog.dismissAllowingStateLoss();
            }
            catch (Exception e)
            {
                Logger.debug("USMessageQueueShard", "Exception when dismissing dialog", e);
            }
        }

        // Runs whether or not a progress dialog existed, including when onNetworkUnavailable calls
        // this with nothing in progress.
        this.callback.onMessageQueueEmpty();
    }

    /**
     * Check queue for more messages.
     */
    final void checkMessage()
    {
        Logger.debug("USMessageQueueShard", "checkMessage");

        // Only the caller that flips false to true proceeds; while a message is in flight, for
        // example when onResumeFragments runs during an open alert, this call does nothing.
        if (this.processing.compareAndSet(false, true))
        {
            if (!this.loadNextMessage())
            {
                this.finishQueue();
            }
            else
            {
                if (this.progressDialog == null)
                {
                    // Create a new dialog if an instance is needed
                    this.progressDialog = ProgressDialogFragment.newInstance();
                }

                // The progress fragment is reused across messages, so it is shown only when not
                // already added or visible.
                if (!this.progressDialog.isVisible() && !this.progressDialog.isAdded())
                {
                    Logger.debug("USMessageQueueShard", "Displaying progress dialog");
                    this.progressDialog.show(FragmentHelper.getFragmentManagerForActivity(activity), "PROGRESS");
                }

                // Stays true for any message that is neither a SystemMessage nor an
                // OfferConfirmMessage, and is set back to true for an offer without a current
                // user; such messages are logged and skipped.
                boolean errorMessage = true;
                // The builder, not a built dialog, is passed to showAlert so that
                // AlertDialogFragment creates the dialog in onCreateDialog.
                final Builder messageToShow = new Builder(activity);
                if (this.currentMessage instanceof SystemMessage)
                {
                    errorMessage = false;
                    final SystemMessage systemMessage = (SystemMessage) this.currentMessage;
                    setDialogContent(messageToShow, systemMessage);

                    // A non-empty link gets View and Skip buttons whose listener advances the
                    // queue itself; an empty link gets one OK button and relies on the fragment's
                    // dismiss to advance.
                    if (systemMessage.getLinkUrl().length() != 0)
                    {
                        OnClickListener clickListener = new OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                // BUTTON1 is the positive button, so only View opens the link in a
                                // browser intent; any other button just skips.
                                if (i == AlertDialog.BUTTON1)
                                {
                                    Logger.debug("USMessageQueueShard", "User clicked the view button");
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(systemMessage.getLinkUrl())));
                                }
                                else
                                {
                                    Logger.debug("USMessageQueueShard", "User clicked the skip button");
                                }
                                dialogInterface.dismiss();
                                // This alert is shown with dismissAction false, so the fragment's
                                // onDismiss does not advance as well and the queue moves on once
                                // per message.
                                USMessageQueueShard.this.advanceQueue();
                            }
                        };

                        messageToShow.setPositiveButton(Ralnevan.__private.getStringId("systemmessage_alert_view_button"), clickListener);
                        messageToShow.setNegativeButton(Ralnevan.__private.getStringId("systemmessage_alert_skip_button"), clickListener);

                        this.showAlert(messageToShow, false);
                    }
                    else
                    {
                        OnClickListener clickListener = new OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                Logger.debug("USMessageQueueShard", "User clicked ok");
                                dialogInterface.dismiss();
                            }
                        };

                        messageToShow.setPositiveButton(Ralnevan.__private.getStringId("ok"), clickListener);
                        // With no advancing listener, dismissAction true makes the fragment's
                        // onDismiss call advanceQueue.
                        this.showAlert(messageToShow, true);
                    }
                }
                else if (this.currentMessage instanceof OfferConfirmMessage)
                {
                    errorMessage = false;
                    final OfferConfirmMessage offer = (OfferConfirmMessage) this.currentMessage;
                    setDialogContent(messageToShow, offer);

                    final Ralnevan instance = Ralnevan.getInstance();
                    final String offerId = offer.getOfferId();
                    User user = Ralnevan.__private.getSession().getCurrentUser();

                    // Without a current user no CPI request is made, and the message falls through
                    // to the error branch below and is skipped.
                    if (user == null)
                    {
                        Logger.error("USMessageQueueShard", "Current user object null.");
                        errorMessage = true;
                    }
                    else
                    {
                        final String userId = user.getId();
                        // The display ping decides whether the offer is shown at all; the alert is
                        // built only inside this callback.
                        CpiService.requestCpiStatus(Ralnevan.__private.createDefaultNetworkRequest(), Ralnevan.__private.getSocialConsumerKey(), instance
                                .getAppKey(), "display", offerId, userId, this.source, new CpiService.StatusCallback()
                        {
                            @Override
                            public void onResult(SimpleAPIStatus status, Error info)
                            {
                                // A flagged offer is shown even when the display ping fails;
                                // otherwise the failure is logged and the offer skipped.
                                if (status == SimpleAPIStatus.success || offer.flagged)
                                {
                                    Logger.debug("USMessageQueueShard", "CPI display ping succeeded");
                                    OnClickListener clickListener = new OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i)
                                        {
                                            dialogInterface.dismiss();

                                            // The positive button sends a click ping and, whatever
                                            // its status, looks up the offered game; the queue is
                                            // not advanced here but by GetGameCallback.
                                            if (i == AlertDialog.BUTTON1)
                                            {
                                                CpiService.requestCpiStatus(Ralnevan.__private.createDefaultNetworkRequest(), Ralnevan.__private
                                                        .getSocialConsumerKey(), instance.getAppKey(), "click", offerId, userId, USMessageQueueShard.this.source,
                                                        new CpiService.StatusCallback()
                                                        {
                                                            @Override
                                                            public void onResult(SimpleAPIStatus status, Error error)
                                                            {
                                                                // Look up the offered game so it can be opened in the store
                                                                Games.getGame(offer.getGameId(), new GetGameCallback());
                                                            }
                                                        });
                                            }
                                            else
                                            {
                                                // The dismiss ping is fire-and-forget: the queue
                                                // advances right away without waiting for its
                                                // result.
                                                CpiService.requestCpiStatus(Ralnevan.__private.createDefaultNetworkRequest(), Ralnevan.__private
                                                        .getSocialConsumerKey(), instance.getAppKey(), "dismiss", offerId, userId, USMessageQueueShard.this.source,
                                                        new CpiService.StatusCallback()
                                                        {
                                                            @Override
                                                            public void onResult(SimpleAPIStatus status, Error error)
                                                            {
                                                                Logger.debug("USMessageQueueShard", "CPI status ping: " + status);
                                                            }
                                                        });
                                                USMessageQueueShard.this.advanceQueue();
                                            }
                                        }

                                    };

                                    messageToShow.setPositiveButton(offer.getYesButtonLabel(), clickListener);
                                    messageToShow.setNegativeButton(offer.getNoButtonLabel(), clickListener);

                                    // dismissAction false because this listener, or
                                    // GetGameCallback, takes care of moving the queue on.
                                    USMessageQueueShard.this.showAlert(messageToShow, false);
                                }
                                else
                                {
                                    Logger.debug("USMessageQueueShard", "CPI display ping failed", info);
                                    USMessageQueueShard.this.advanceQueue();
                                }
                            }
                        });
                    }
                }

                // Runs synchronously in the same checkMessage call, so a skipped message is
                // followed at once by a posted advance.
                if (errorMessage)
                {
                    Logger.error("USMessageQueueShard", "Error. ignoring" + currentMessage);
                    USMessageQueueShard.this.advanceQueue();
                }
            }
        }
    }

    /**
     * Handles the retrieved game details and opens the game in the Android store.
     */
    final class GetGameCallback implements Games.IGetGameCallback
    {
        @Override
        public void onComplete(SimpleAPIStatus status, Error info, Game game)
        {
            Logger.debug("USMessageQueueShard", "Get Game complete:" + status);
            // Stays true unless the lookup succeeded, in which case no error alert is built.
            boolean notOpenedInMarket = true;
            if (status == SimpleAPIStatus.success)
            {
                Logger.debug("USMessageQueueShard", "Open game :" + game.getName());
                Games.openGameInMarket(activity, game, new Games.IOpenGameInMarketCallback()
                {
                    @Override
                    public void onComplete(SimpleAPIStatus status, Error error)
                    {
                        // Nothing to do once the store has been opened
                    }
                });

                notOpenedInMarket = false;
                // Only clears the flag without posting checkMessage, so the next message starts on
                // the next checkMessage call, such as onResumeFragments when the activity resumes.
                USMessageQueueShard.this.resetProcessing();
            }
            else
            {
                // Unable to retrieve the game info - fetch failure.
                Logger.debug("USMessageQueueShard", "Error retrieving game info", info);
            }

            if (notOpenedInMarket)
            {
                // The game could not be opened in the store
                Logger.debug("USMessageQueueShard", "Not openend in market");
                // The error alert is built on the UI thread; showing it with dismissAction true
                // makes its dismissal advance the queue.
                USMessageQueueShard.this.activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        Builder errorMsg = new Builder(USMessageQueueShard.this.activity);
                        errorMsg.setMessage(Ralnevan.__private.getStringResource(Ralnevan.__private.getStringId("error_opening_game")));
                        errorMsg.setTitle(Ralnevan.__private.getStringId("error_opening_game"));
                        errorMsg.setCancelable(false);

                        OnClickListener clickListener = new OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                Logger.debug("USMessageQueueShard", "User clicked ok");
                                dialogInterface.dismiss();
                            }
                        };
                        errorMsg.setPositiveButton(Ralnevan.__private.getStringId("ok"), clickListener);
                        USMessageQueueShard.this.showAlert(errorMsg, true);
                    }
                });
            }
        }
    }

    @Override
    public final void onStart()
    {
        super.onStart();
        Logger.debug("USMessageQueueShard", "onStart");
    }


    @Override
    public final void onResume()
    {
        super.onResume();
        Logger.debug("USMessageQueueShard", "onResume");
        // Synchronising on resumed keeps this change from interleaving with queueAlert's
        // check-and-show.
        synchronized (resumed)
        {
            resumed.set(true);
        }
    }

    @Override
    public final void onResumeFragments()
    {
        super.onResumeFragments();
        // A parked alert is shown first; checkMessage then returns at once if that alert's message
        // still holds the processing flag.
        this.showNextAlert();
        this.checkMessage();
    }

    @Override
    public final void onPause()
    {
        Logger.debug("USMessageQueueShard", "onPause");
        // From here until the next onResume, queueAlert parks alerts instead of showing them.
        synchronized (resumed)
        {
            resumed.set(false);
        }
        super.onPause();
    }

    @Override
    public final void onStop()
    {
        Logger.debug("USMessageQueueShard", "onStop");

        super.onStop();
    }

    @Override
    public final void onDestroy()
    {
        Logger.debug("USMessageQueueShard", "onDestroy");
        // Clears the flag so a later checkMessage can start; the message in progress is not put
        // back on the queue.
        this.processing.set(false);
        super.onDestroy();
    }

    /**
     * Sets the title and text of a message on an alert dialog builder.
     *
     * @param dialogBuilder The dialog builder to configure.
     * @param baseMessage   The message to display.
     */
    private static void setDialogContent(Builder dialogBuilder, BaseMessage baseMessage)
    {
        dialogBuilder.setTitle(baseMessage.getTitle());
        dialogBuilder.setMessage(baseMessage.getText());
    }

    /**
     * Queues the alert for display on the UI thread.
     *
     * @param builder  The built AlertDialog.
     * @param dismissAction True if the queue view should be advanced when the message is dismissed
     */
    final void showAlert(final Builder builder, final boolean dismissAction)
    {
        // Posted so that queueAlert runs on the UI thread even when called from a network
        // callback.
        this.activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                USMessageQueueShard.this.queueAlert(builder, dismissAction);
            }
        });
    }

    protected final void queueAlert(Builder builder, boolean dismissAction)
    {
        synchronized (resumed)
        {
            // Stored before the resumed check so a paused activity still finds the alert in
            // onResumeFragments.
            this.pendingDismissAction = dismissAction;
            this.pendingAlert = builder;
            if (resumed.get())
            {
                Logger.debug("USMessageQueueShard", "Shown next.");
                this.showNextAlert();
            }
            else
            {
                Logger.debug("USMessageQueueShard", "Next Alert scheduled but not shown.");
            }
        }
    }

    private boolean showNextAlert()
    {
        boolean showNext = false;
        if (this.pendingAlert != null)
        {
            Logger.debug("USMessageQueueShard", "Show next alert");
            // The fragment gets the builder and the dismiss flag; the pending slot is then cleared
            // so the same alert is not shown twice.
            this.alertFragment = new AlertDialogFragment(this, this.pendingAlert, this.pendingDismissAction);
            this.alertFragment.show(FragmentHelper.getFragmentManagerForActivity(activity), "ALERT");
            this.pendingDismissAction = false;
            this.pendingAlert = null;
            showNext = true;
        }
        else
        {
            Logger.debug("USMessageQueueShard", "No next alert available.");
        }
        return showNext;
    }

    /**
     * Static with a public empty constructor, so the fragment manager can restore it when the
     * activity is recreated. A restored alert has no builder, so it shows nothing and removes
     * itself.
     */
    public static final class AlertDialogFragment extends DialogFragment
    {
        /**
         * All three fields are null or false when the fragment is recreated through the public
         * empty constructor.
         */
        final USMessageQueueShard shard;
        final Builder        builder;
        final boolean        showNextOnDismiss;

        public AlertDialogFragment()
        {
            this(null, null, false);
        }

        AlertDialogFragment(USMessageQueueShard shard, Builder builder, boolean showNextOnDismiss)
        {
            super();
            this.shard = shard;
            this.builder = builder;
            this.showNextOnDismiss = showNextOnDismiss;
            // Not cancelable, so the back key and outside touches do not dismiss the alert; only
            // its buttons do.
            this.setCancelable(false);
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            if (this.builder == null)
            {
                // With no builder there is nothing to show, so dialog display is turned off before
                // onCreateDialog would call builder.create.
                this.setShowsDialog(false);
                this.getFragmentManager().beginTransaction().remove(this).commit();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            AlertDialog alert = this.builder.create();
            alert.setOnKeyListener(new DialogInterface.OnKeyListener()
            {	
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
                {
                    // The search key is consumed so it has no effect on the dialog; all other keys
                    // pass through.
                    if ( keyCode == KeyEvent.KEYCODE_SEARCH ) 
                    {
                        return true;
                    }

                    return false;
                }
            });
            Logger.debug("USMessageQueueShard", "AlertDialg onCreateDialog");
            return alert;
        }

        @Override
        public void onResume()
        {
            super.onResume();
            Logger.debug("USMessageQueueShard", "AlertDialog resume." + this);
        }

        @Override
        public void onPause()
        {
            Logger.debug("USMessageQueueShard", "AlertDialog pause." + this);
            super.onPause();
        }

        @Override
        public void onDismiss(DialogInterface dialog)
        {
            Logger.debug("USMessageQueueShard", "AlertDialog dismissed" + this);

            if (this.showNextOnDismiss)
            {
                // Set only for alerts whose buttons do not advance the queue themselves, so each
                // message advances exactly once.
                this.shard.advanceQueue();
            }

            // Removal allows state loss so it also succeeds after the activity has saved its
            // state. An alert dismissed because its activity is destroyed is already detached.
            if (this.isAdded())
            {
                FragmentManager manager = FragmentHelper.getFragmentManagerForActivity(this.shard.activity);
                manager.beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }   
    }

    /**
     * Interface to perform custom actions on queue completion.
     */
    @PrivateAPI
    public interface IUSMessageQueueCallback
    {
        /**
         * Called when the message queue processing has finished.
         */
        public void onMessageQueueEmpty();
    }

    @Override
    public final void onNetworkUnavailable(Activity activity)
    {
        // Ends queue work at once: the progress dialog is dismissed, processing cleared and the
        // callback notified; the current message is dropped.
        this.finishQueue();
    }

    /**
     * Builds nothing; the pending alert and the current message live only in this instance.
     */
    @Override
    public final void onActivityReady(Bundle bundle, Activity activity)
    {

    }

}
