/*
 * Runs an in-app currency bank: it fetches the balance and a list of credit items, lays the items
 * out as a grid of purchase buttons, and reports how the bank closed. onActivityReady() builds the
 * dialog. It can be called directly or posted to the UI thread by showDialogSafely(). It takes the
 * inventory, purchase coordinator and analytics from the launching intent, binds billing, then
 * starts the asynchronous balance and item loads. Their callbacks fill creditItems or errorMessage
 * and call refreshLayout() to redraw. BalanceReceiver, DismissListener and PurchaseClickListener
 * read the shard's package-private fields and findView(), so none of them may run before
 * onActivityReady() has set dialog, analytics and purchaseCoordinator.
 */
package com.ralnevan.ww.android.bank.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.bank.Balance;
import com.ralnevan.global.android.bank.BankAnalyticsManagerFactory;
import com.ralnevan.global.android.bank.BankCreditItem;
import com.ralnevan.global.android.bank.CreditInventory;
import com.ralnevan.global.android.bank.CreditPurchaseCoordinator;
import com.ralnevan.global.android.bank.GoogleResponseHandler;
import com.ralnevan.global.android.bank.IBankAnalyticsManager;
import com.ralnevan.global.android.bank.ICreditInventory;
import com.ralnevan.global.android.bank.ICreditPurchaseCoordinator;
import com.ralnevan.global.android.bank.iab.IMarketBillingServiceFactory;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.ui.ActivityLifeCycleHandler;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.ww.android.Session;
import com.ralnevan.ww.android.social.ui.USFriendPickerActivity;
import com.ralnevan.ww.android.util.MessageDialog;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Hosts the bank as a full-screen dialog over the given activity. The dialog is built in
 * onActivityReady(). It closes either by dismissal, through DismissListener, or through onNetworkUnavailable().
 * Both paths report a result broadcast tagged with responseId.
 */
public final class BankShard extends ActivityLifeCycleHandler
{
    /**
     * Called each time the shard tears down, from the dismiss listener or from onNetworkUnavailable().
     */
    public interface CloseListener
    {
        /**
         * Takes no arguments, so a listener cannot tell a dismissal from a network failure; that
         * difference travels only in the result type that sendResult() broadcasts.
         */
        public void onClose();
    }

    /**
     * May be null; both close paths check it before calling onClose().
     */
    CloseListener closeListener;
    /**
     * Owner of the dialog and context for views and popups; PurchaseClickListener checks its
     * isFinishing() before showing anything.
     */
    Activity activity;

    /**
     * Null until the inventory callback delivers items; while it is null, refreshLayout() shows
     * errorMessage, or nothing, instead of a grid.
     */
    protected ArrayList<BankCreditItem> creditItems;

    /**
     * Run by ShardResultReceiver once a "USBankActivity.ShardResultReceived" broadcast carrying
     * this shard's responseId arrives.
     */
    interface LoginCallback
    {
        void onResult();
    }

    /**
     * Replaced on each onActivityReady(); findView() and all layout code look their views up
     * inside whichever dialog is current.
     */
    protected Dialog dialog;
    private ICreditInventory inventory;
    ICreditPurchaseCoordinator purchaseCoordinator;
    IBankAnalyticsManager analytics;
    /**
     * Launching intent; its serializable extras "inventory", "creditPurchaseCoordinator",
     * "analytics" and "factory" are each optional, and a missing one gets a default.
     */
    private Intent intent;
    /**
     * Set by refreshLayout() on every pass: 3 in landscape, 2 in portrait.
     */
    private int columns;
    /**
     * Null whenever no spinner is pending; dismissProgress() clears it.
     */
    private ProgressDialog progressDialog;
    /**
     * An empty string means no error; a non-empty value is drawn in place of the grid while
     * creditItems is null.
     */
    String errorMessage = "";

    /**
     * Keeps repeated onActivityReady() calls on the same shard from registering more than one
     * BalanceReceiver.
     */
    private boolean receiverRegistered = false;
    /**
     * A random UUID, set once per shard; every result broadcast carries it, so receivers such as
     * ShardResultReceiver can match a result to the shard that sent it.
     */
    String responseId = null;

    /**
     * Only stores its arguments and creates responseId; no view, billing or analytics work happens
     * until onActivityReady().
     */
    public BankShard(final Activity activity, final Intent intent, CloseListener closeListener2)
    {
        this.intent = intent;
        this.closeListener = closeListener2;
        this.activity = activity;
        this.responseId = UUID.randomUUID().toString();
    }

    /**
     * Resolves ids inside the dialog's content; dialog is null until onActivityReady() runs, so no
     * caller may use this earlier.
     */
    View findView(int id)
    {
        return this.dialog.findViewById(id);
    }

    /**
     * Can be called from any thread, because the build is posted to the UI thread; if the activity
     * is finishing when the runnable runs, no dialog is built.
     */
    public final void showDialogSafely()
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public final void run()
            {
                if (!activity.isFinishing())
                {
                    // The state argument is ignored by onActivityReady(). Passing the stored
                    // activity keeps the field and parameter uses inside it pointing at the same
                    // object.
                    onActivityReady(null, activity);
                }
            }
        });
    }

    /**
     * Builds and shows the bank dialog. It resolves its collaborators from
     * intent extras, falling back to defaults. It then binds billing, loads the balance, registers
     * the balance receiver and starts fetching items. Each call creates a new dialog.
     */
    @Override
    public final void onActivityReady(Bundle state, final Activity activity)
    {
        // A transparent theme, together with the MATCH_PARENT window size set below, lets the
        // dialog cover the whole screen.
        this.dialog = new Dialog(this.activity, Ralnevan.__private.getStyleId("Theme.Transparent"));
        this.dialog.setOwnerActivity(this.activity);
        // A touch outside the dialog dismisses it, and that runs DismissListener and the full
        // close sequence.
        this.dialog.setCanceledOnTouchOutside(true);
        this.dialog.setOnDismissListener(new DismissListener(this));

        // Window features must be requested before setContentView(), as Android requires, so this
        // order cannot be swapped.
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.dialog.setContentView(Ralnevan.__private.getLayoutId("ralnevan_bank"));
        // Sized after the content is set; refreshLayout() sets the size again once the grid is
        // built.
        this.dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        this.dialog.show();

        TextView topBanner = (TextView) this.findView(Ralnevan.__private.getViewId("topBarText"));
        // Re-parses the layout's markup text as HTML so it renders styled; the (String) cast
        // requires the label's text to be a plain String.
        topBanner.setText(Html.fromHtml((String) topBanner.getText()));

        // Customer Support link.
        TextView csLink = (TextView) this.findView(Ralnevan.__private.getViewId("customerSupportLink"));
        csLink.setText(Html.fromHtml((String) csLink.getText()));
        // Opens a support web page. Its query string carries the signed-in user's id, nickname and
        // email, plus device and app details; with no user, those three user fields are sent as
        // empty strings.
        csLink.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Get: user_id, gamertag, and email.
                String userId = "";
                String gamertag = "";
                String email = "";
                MBUUser user = null;

                String deviceType = Build.MODEL;
                String deviceOS = "Android"; // Hard-coded to Android always.
                String deviceId = Ralnevan.__private.getDeviceId();
                String game = Ralnevan.getInstance().getAppKey();
                String gameVersion = Ralnevan.getInstance().getAppVersion();
                String SDKVersion = Ralnevan.getInstance().getSDKVersion();

                // The current user is converted to an MBUUser through a JSON round trip. If the
                // session or its user is missing, user stays null and the else branch logs a
                // warning.
                Session session = Ralnevan.__private.getSession();
                if (session != null && session.getCurrentUser() != null)
                {
                    user = MBUUser.fromJson(session.getCurrentUser().toJson());
                }
                if (user != null)
                {
                    userId = user.getId();
                    gamertag = user.getNickname();
                    email = user.getEmail();
                }
                else
                {
                    Logger.warn("SupportUrlBuilder",
                              "Unable to get user. User-related values remain empty.");
                }
                Logger.verbose("SupportUrlBuilder", "Creating customer support link with:");
                Logger.verbose("SupportUrlBuilder", "      user_id: " + userId);
                Logger.verbose("SupportUrlBuilder", "     gamertag: " + gamertag);
                Logger.verbose("SupportUrlBuilder", "        email: " + email);
                Logger.verbose("SupportUrlBuilder", "  device_type: " + deviceType);
                Logger.verbose("SupportUrlBuilder", "    device_os: " + deviceOS);
                Logger.verbose("SupportUrlBuilder", "    device_id: " + deviceId);
                Logger.verbose("SupportUrlBuilder", "         game: " + game);
                Logger.verbose("SupportUrlBuilder", " game_version: " + gameVersion);
                Logger.verbose("SupportUrlBuilder", "  sdk_version: " + SDKVersion);

                Uri customerSupportUri;
                final String PROTOCOL = "http";
                final String AUTHORITY = "support.example";
                final String PATH = "home_mob";
                final String KEY_USER_ID = "user_id";
                final String KEY_GAMERTAG = "gamertag";
                final String KEY_EMAIL = "email";
                final String KEY_DEVICE_TYPE = "device_type";
                final String KEY_DEVICE_OS = "device_os";
                final String KEY_DEVICE_ID = "device_id";
                final String KEY_GAME = "game";
                final String KEY_GAME_VERSION = "game_version";
                final String KEY_SDK_VERSION = "sdk_version";

                // Uri.Builder encodes each value, so empty strings and characters such as spaces
                // in a nickname still form a valid query.
                Uri.Builder uriBuilder = new Uri.Builder();
                uriBuilder.scheme(PROTOCOL).authority(AUTHORITY).path(PATH);
                uriBuilder.appendQueryParameter(KEY_USER_ID, userId);
                uriBuilder.appendQueryParameter(KEY_GAMERTAG, gamertag);
                uriBuilder.appendQueryParameter(KEY_EMAIL, email);
                uriBuilder.appendQueryParameter(KEY_DEVICE_TYPE, deviceType);
                uriBuilder.appendQueryParameter(KEY_DEVICE_OS, deviceOS);
                uriBuilder.appendQueryParameter(KEY_DEVICE_ID, deviceId);
                uriBuilder.appendQueryParameter(KEY_GAME, game);
                uriBuilder.appendQueryParameter(KEY_GAME_VERSION, gameVersion);
                uriBuilder.appendQueryParameter(KEY_SDK_VERSION, SDKVersion);
                customerSupportUri = uriBuilder.build();

                // Actually follow the link
                Intent intent = new Intent(Intent.ACTION_VIEW, customerSupportUri);
                // Handed to any app that handles ACTION_VIEW; this handler does not close the bank
                // dialog.
                activity.startActivity(intent);
            }

        });

        // A missing extra yields null and is replaced below; an extra holding some other type
        // makes the cast throw ClassCastException.
        this.inventory = (ICreditInventory) this.intent.getSerializableExtra("inventory");

        this.purchaseCoordinator = (ICreditPurchaseCoordinator) this.intent
                .getSerializableExtra("creditPurchaseCoordinator");

        this.analytics = (IBankAnalyticsManager) this.intent.getSerializableExtra("analytics");

        IMarketBillingServiceFactory factory = (IMarketBillingServiceFactory) this.intent
                .getSerializableExtra("factory");

        // Analytics is resolved first because the default purchase coordinator below is built with
        // it.
        if (this.analytics == null)
        {
            this.analytics = BankAnalyticsManagerFactory.getInstance().getAnalytics(true, false);
        }

        // Started on every build; both close paths call stop().
        this.analytics.start();

        if (this.purchaseCoordinator == null)
        {
            Logger.debug("USBankActivityShard",
                         "Intent does not contain ICreditPurchaseCoordinator instance 'creditPurchaseCoordinator' - using the standard CreditPurchaseCoordinator");
            // The default coordinator also receives factory, which may be null here.
            this.purchaseCoordinator = new CreditPurchaseCoordinator(activity, new GoogleResponseHandler(),
                                                                     this.analytics, factory);
        }

        if (this.inventory == null)
        {
            Logger
                    .debug("USBankActivityShard", "Intent does not contain ICreditInventory instance 'inventory' - using the standard CreditInventory");
            this.inventory = new CreditInventory();
        }

        // binding to the billing service
        if (factory == null)
        {
            // With no factory the coordinator binds in its own default way; otherwise it binds
            // through the supplied factory.
            this.purchaseCoordinator.bindToBillingService();
        }
        else
        {
            this.purchaseCoordinator.bindToBillingService(factory);
        }

        // Runs alongside the item load; its callbacks write straight into balanceAmtLabel.
        this.loadBalance();

        // local broadcast receiver for balance refresh.
        if (!receiverRegistered)
        {
            // The flag belongs to the shard, so later builds reuse the first receiver. That
            // receiver looks the label up through findView(), so it always reaches the current
            // dialog.
            receiverRegistered = true;
            IntentFilter filter = new IntentFilter();
            // A "BalanceMightBeUpdated" local broadcast makes BalanceReceiver redraw the label
            // from its "balance" extra.
            filter.addAction("BalanceMightBeUpdated");
            BalanceReceiver receiver = new BalanceReceiver(this);
            // Registered with the application context's LocalBroadcastManager, so only in-process
            // broadcasts reach it.
            LocalBroadcastManager.getInstance(Ralnevan.__private.getAppContext()).registerReceiver(receiver, filter);
        }

        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(activity.getString(Ralnevan.__private.getStringId("getting_items")));
        progressDialog.setMessage(activity.getString(Ralnevan.__private.getStringId("please_wait")));
        // Not cancelable: it goes away only through dismissProgress(), called from an inventory
        // callback or a close path.
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Each callback clears the spinner, updates creditItems or errorMessage, and calls
        // refreshLayout() to redraw.
        this.inventory.getItems(this.analytics, new ICreditPurchaseCoordinator.ItemsCallback()
        {
            @Override
            public final void onError(Error error)
            {
                dismissProgress();
                MessageDialog
                        .create(activity,
                                activity.getString(Ralnevan.__private.getStringId("bank_get_item_fail")) + ": "
                                        + error.getLocalizedDescription()).show();

                // The grid's error text uses the plain description, while the popup above uses the
                // localized one. creditItems is left unchanged, so the error text appears only if
                // no items were loaded before.
                errorMessage = error.getDescription();
                analytics.reportIapShowFail("Couldn't get inventory items: " + error.getMessage());

                refreshLayout();
            }

            @Override
            public final void onItemsLoaded(ArrayList<BankCreditItem> items)
            {
                dismissProgress();
                // Once creditItems is non-null, refreshLayout() switches from the error branch to
                // the grid.
                creditItems = items;
                errorMessage = "";

                refreshLayout();
            }
        });

        // The first pass sets orientation, header image and padding before the items arrive; the
        // callbacks redraw the area later.
        refreshLayout();
    }

    @Override
    public final void onNetworkUnavailable(Activity activity)
    {
        // Does the same as DismissListener, but with an ERROR result and without dismissing the
        // dialog. analytics and purchaseCoordinator are set only in onActivityReady(), so this
        // must not run before it.
        this.analytics.stop();
        sendResult(USFriendPickerActivity.ResultType.ERROR);

        this.purchaseCoordinator.unbindFromBillingService();

        dismissProgress();

        if (closeListener != null)
        {
            closeListener.onClose();
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // On rotation the grid is redrawn, which swaps the column count, the header image and the
        // balance-area orientation.
        refreshLayout();
    }

    /**
     * Can be called repeatedly: a null or hidden spinner is skipped, and the field is cleared
     * either way, so later calls do nothing.
     */
    final void dismissProgress()
    {
        if (progressDialog != null)
        {
            if (progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
        }
        progressDialog = null;
    }

    @Override
    public final void onStop()
    {
        Logger.info("USBankActivityShard", "onStop");
        super.onStop();
    }

    @Override
    public final void onDestroy()
    {
        Logger.info("USBankActivityShard", "onDestroy");
        super.onDestroy();
    }

    @Override
    public final void onStart()
    {
        Logger.info("USBankActivityShard", "onStart");
        super.onStart();
    }

    @Override
    public final void onRestart()
    {
        Logger.info("USBankActivityShard", "onRestart");
        super.onRestart();
    }

    /**
     * Rebuilds the header and item grid from creditItems and the current orientation. post()
     * queues the body on the UI thread, so it runs later and on that thread, whichever thread
     * called this method.
     */
    private void refreshLayout()
    {
        // No redraw once the activity is finishing; this check runs at call time, not when the
        // posted body runs.
        if (this.activity.isFinishing())
        {
            return;
        }

        final LinearLayout linear = ((LinearLayout) this.findView(Ralnevan.__private.getViewId("moneyItems")));
        linear.post(new Runnable()
        {
            @Override
            public final void run()
            {
                WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();

                Boolean isLandscape = (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
                Logger.debug("USBankActivityShard", "Device orientation: " + activity.getResources().getConfiguration().orientation);

                LinearLayout LinearLayout_balanceArea = (LinearLayout) findView(Ralnevan.__private.getViewId("balanceArea"));
                LinearLayout LinearLayout_balanceAreaRow2 = (LinearLayout) findView(Ralnevan.__private.getViewId("balanceAreaRow2"));
                // Landscape places the balance rows side by side with a wrap-width second row;
                // portrait stacks them and lets row 2 fill the width.
                if (isLandscape)
                {
                    LinearLayout_balanceArea.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout_balanceAreaRow2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT));
                }
                else
                {
                    LinearLayout_balanceArea.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout_balanceAreaRow2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT));
                }

                // The grid always has six cells: 3 columns give 2 rows, and 2 columns give 3 rows
                // (6 / columns below).
                if (isLandscape)
                {
                    columns = 3;
                }
                else
                {
                    columns = 2;
                }

                ImageView imageHeader = (ImageView) findView(Ralnevan.__private.getViewId("lotsOCoins"));
                // Portrait drawables carry a "p_" infix: "bank_lotsocoins" in landscape,
                // "bank_p_lotsocoins" in portrait.
                String imageResourceName = "bank_" + (isLandscape ? "" : "p_") + "lotsocoins";
                int imageResourceId = Ralnevan.__private.getDrawableId(imageResourceName);
                imageHeader.setImageResource(imageResourceId);

                LinearLayout moneyItems = (LinearLayout) findView(Ralnevan.__private.getViewId("moneyItems"));
                // The cast requires moneyItems to sit inside a RelativeLayout; its margins feed
                // the padding math below.
                RelativeLayout.LayoutParams paramsLayout = (RelativeLayout.LayoutParams) moneyItems.getLayoutParams();
                int verticalMargins = paramsLayout.topMargin + paramsLayout.bottomMargin;
                // An eighth of the display height after margins, truncated; for example, a 1280px
                // display with 40px of margins gives 1240 * 0.125 = 155, so the bottom padding is
                // 165.
                int moneyItemsHeightWrapPercent = (int) ((display.getHeight() - verticalMargins) * 0.125);

                int horizontalMargins = paramsLayout.leftMargin + paramsLayout.rightMargin;
                // One percent of the width after margins, truncated: 720px with 20px of margins
                // gives 7px on each side, and anything under 100px gives 0.
                int horizontalPadding = (int) ((display.getWidth() - horizontalMargins) * 0.01);
                moneyItems.setPadding(horizontalPadding, (isLandscape ? 20 : 40), horizontalPadding, moneyItemsHeightWrapPercent
                        + 10);

                // Every pass starts from an empty container, so repeated refreshes never stack
                // rows.
                moneyItems.removeAllViews();

                // Without items, the area shows an error label if errorMessage is non-empty and
                // stays blank otherwise, as it does while loading.
                if (creditItems == null)
                {
                    if (errorMessage != null && errorMessage.compareTo("") != 0)
                    {
                        TextView errorFeedback = new TextView(activity);
                        errorFeedback.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                LayoutParams.MATCH_PARENT));
                        errorFeedback.setGravity(Gravity.CENTER);
                        errorFeedback.setText("Error: " + errorMessage);
                        errorFeedback.setPadding(7, 7, 7, 7);
                        moneyItems.addView(errorFeedback);
                    }
                }
                else
                {
                    Logger.debug("USBankActivityShard", "Laying out bank grid with " + creditItems.size() + " items");
                    // Only the first six items can appear. With fewer items, the remaining cells
                    // become spacers, so every row keeps the same column widths.
                    for (int rowNum = 0; rowNum < 6 / columns; ++rowNum)
                    {
                        Logger.debug("USBankActivityShard", "Creating row: " + rowNum);
                        LinearLayout rowLayout = new LinearLayout(activity);
                        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                        rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                LayoutParams.MATCH_PARENT, 1));

                        for (int rowColumnNum = 0; rowColumnNum < columns; ++rowColumnNum)
                        {
                            // Row-major index: in portrait (2 columns), row 1, column 1 maps to
                            // item 1 + 1 * 2 = 3.
                            int which = rowColumnNum + rowNum * columns;
                            if (which < creditItems.size())
                            {
                                Logger.debug("USBankActivityShard", "Adding item at index " + which + "!");
                                CreditItemView item = new CreditItemView(activity);

                                item.priceText.setText(creditItems.get(which).getPrice());
                                item.valueText.setText(creditItems.get(which).getValue());
                                // Backgrounds are numbered from 1 by position: item index 2 uses
                                // "bank_p_moneybtn_3" in portrait and "bank_moneybtn_3" in
                                // landscape.
                                String imgName = "bank_" + (columns == 2 ? "p_" : "") + "moneybtn_" + (which + 1);
                                RelativeLayout backgroundImage = (RelativeLayout) item.findViewById(Ralnevan.__private.getViewId("bankButton"));
                                int resourceId = Ralnevan.__private.getDrawableId(imgName);
                                backgroundImage.setBackgroundResource(resourceId);

                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                        LayoutParams.MATCH_PARENT, (float) 0.5);
                                layoutParams.setMargins(7, 7, 7, 7);
                                item.setLayoutParams(layoutParams);

                                Logger.debug("USBankActivityShard", "Item details: Price: " + creditItems.get(which).getPrice()
                                        + " Value: " + creditItems.get(which).getValue() + " Image: " + imgName);

                                item.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                                        (float) 0.5));
                                item.setPadding(7, 7, 7, 7);

                                // Captured per cell, so each click buys the item drawn in that
                                // cell.
                                final BankCreditItem creditItem = creditItems.get(which);

                                // CreditItemView forwards this listener to its overlay image,
                                // which is what receives the tap.
                                item.setOnClickListener(new PurchaseClickListener(BankShard.this, creditItem, activity));

                                rowLayout.addView(item);
                            }
                            else
                            {
                                // A spacer with the same 0.5 weight as a real cell keeps partial
                                // rows aligned with full ones.
                                LinearLayout tempLayout = new LinearLayout(activity);
                                tempLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                        LayoutParams.MATCH_PARENT, (float) 0.5));
                                rowLayout.addView(tempLayout);
                            }

                        }

                        Logger.debug("USBankActivityShard", "Row done: children: " + rowLayout.getChildCount() + " orientation: "
                                + rowLayout.getOrientation());
                        rowLayout.requestLayout();
                        moneyItems.addView(rowLayout);
                    }
                    // Reset to full screen after the rows are added; this only happens on the grid
                    // branch.
                    dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.MATCH_PARENT);
                }
            }
        });
    }

    /**
     * Fetches the balance and writes it, or "-" on error, into balanceAmtLabel. It is also called
     * after each purchase and needs the dialog to exist, because both callbacks use findView().
     */
    final void loadBalance()
    {
        Balance.refreshBalance(this.analytics, new Balance.BalanceCallback()
        {

            @Override
            public final void onError(Error error)
            {
                Logger.debug("USBankActivityShard", "GetBalance error: " + error.toString());

                final TextView balanceAmtLabel = (TextView) findView(Ralnevan.__private.getViewId("balanceAmtLabel"));
                balanceAmtLabel.setText("-");
            }

            @Override
            public final void onBalance(int balance, String currency, String externalCurrency)
            {
                Logger.debug("USBankActivityShard", "GetBalance success");

                final TextView balanceAmtLabel = (TextView) findView(Ralnevan.__private.getViewId("balanceAmtLabel"));
                balanceAmtLabel.setText(String.valueOf(balance));
            }
        });
    }

    /**
     * Sends an in-process "USBankActivity.Result" broadcast holding the result type and this
     * shard's responseId, so listeners can tell which bank instance produced the result.
     */
    public final void sendResult(USFriendPickerActivity.ResultType resultType)
    {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(Ralnevan.__private.getAppContext());
        Intent sendingIntent = new Intent("USBankActivity.Result");
        sendingIntent.putExtra("resultType", resultType);
        sendingIntent.putExtra("responseId", this.responseId);
        localBroadcastManager.sendBroadcast(sendingIntent);
    }
}
