/*
 * Runs in-app credit purchases. Once the user confirms a dialog, the store visit id and item are
 * encoded into a developer payload and the billing service is asked to start the purchase. Results
 * come back through the inner PurchaseObserver, which reports analytics and forwards each outcome
 * to the most recently stored callback. A count guarded by bindLock creates the billing service on
 * the first bind and unbinds it on the matching last unbind, and purchase-state handling and
 * ackPurchases wrap their work in such a pair. Each purchase state change is stored through
 * FailedTransactionManager and then handed to PurchaseProcessor, which calls back into
 * ackPurchases through the PurchaseAcker interface.
 */
package com.ralnevan.global.android.bank;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.ralnevan.global.android.DialogInstance;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.bank.iab.BaseBillingObserver;
import com.ralnevan.global.android.bank.iab.BillingService;
import com.ralnevan.global.android.bank.iab.Consts;
import com.ralnevan.global.android.bank.iab.IBillingService;
import com.ralnevan.global.android.bank.iab.IMarketBillingServiceFactory;
import com.ralnevan.global.android.bank.iab.RalnevanBillingService;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.util.Pair;

import java.util.concurrent.Semaphore;

import org.json.JSONObject;

public class CreditPurchaseCoordinator implements ICreditPurchaseCoordinator, PurchaseProcessor.PurchaseAcker {

    private static final long                                    serialVersionUID                                     = -2527319134651997967L;

    private IBankAnalyticsManager                                analytics;

    /**
     * Non-null only between the first bind and the matching last unbind; invokeIAB and
     * ackPurchases both dereference it.
     */
    private IBillingService                                      billingService                                       = null;

    private IMarketBillingServiceFactory                         serviceFactory                                       = null;

    private transient Context                                    context                                              = null;

    private PurchaseObserver                                     purchaseObserver;

    /**
     * Number of outstanding binds, read and changed only while holding bindLock.
     */
    private int                                                  bindCount                                            = 0;

    private Object                                               bindLock                                             = new Object();

    private PayloadTranscoder                                    payloadTranscoder;

    /**
     * Callback from the latest invokeIAB call; only invokeIAB assigns it, so a later purchase
     * replaces it, and it is never reset to null afterwards.
     */
    private PurchaseCallback                                     onIABComplete;

    /**
     * False until the observer's onCheckBilling delivers the result of checkBillingSupported.
     */
    private boolean                                              billingSupported;

    protected FailedTransactionManager                           orphanedDataManager;

    protected PurchaseProcessor                                  purchaseProcessor;

    // Debug
    static String                                                logTag                                               = CreditPurchaseCoordinator.class
                                                                                                                              .getSimpleName();

    /**
     * Sets up the services on the calling thread, then blocks until the observer has been
     * registered on the UI thread. Calling it from the UI thread also works, because
     * Activity.runOnUiThread runs the Runnable at once on that thread.
     */
    public CreditPurchaseCoordinator(Activity activityContext,
                                     IResponseHandler responseHandler,
                                     IBankAnalyticsManager analytics,
                                     IMarketBillingServiceFactory serviceFactory) {

        Logger.info(logTag, "CreditPurchaseCoordinator storeVistsID=" + analytics.getStorVisitId()
                                    + ", factory=" + this.serviceFactory);

        initServices(activityContext, analytics, serviceFactory);
        initOnUiThread(activityContext, responseHandler, analytics);
    }

    /**
     * Registers the observer on the calling thread, whose Looper the new Handler attaches to. A
     * thread without a Looper makes that Handler constructor throw.
     */
    protected CreditPurchaseCoordinator(Context applicationContext,
                                        IResponseHandler responseHandler,
                                        IBankAnalyticsManager analytics,
                                        IMarketBillingServiceFactory serviceFactory) {

        Logger.info(logTag, "CreditPurchaseCoordinator storeVistsID=" + analytics.getStorVisitId()
                                    + ", factory=" + this.serviceFactory);

        initServices(applicationContext, analytics, serviceFactory);
        registerPurchaseObserver(applicationContext, responseHandler, analytics);
    }

    private void initServices(Context context,
                              IBankAnalyticsManager analytics,
                              IMarketBillingServiceFactory serviceFactory) {

        this.context = context;
        this.analytics = analytics;
        this.serviceFactory = serviceFactory;

        // The failed-transaction store is created before the processor, because the processor is
        // built with it.
        orphanedDataManager = new FailedTransactionManager(context);

        purchaseProcessor = new PurchaseProcessor(orphanedDataManager, analytics, this);

        payloadTranscoder = new PayloadTranscoder();
    }

    /**
     * Only forwards to the protected constructor, so it must be called on a thread that has a
     * Looper, as the name's UI thread does.
     */
    public static CreditPurchaseCoordinator createFromUIThread(Context context,
                                                               IResponseHandler responseHandler,
                                                               IBankAnalyticsManager bankAnalyticsManager,
                                                               IMarketBillingServiceFactory marketBillingServiceFactory) {
        CreditPurchaseCoordinator creditPurchaseCoordinator = new CreditPurchaseCoordinator(context,
                                                                                            responseHandler,
                                                                                            bankAnalyticsManager,
                                                                                            marketBillingServiceFactory);
        return creditPurchaseCoordinator;
    }

    private void initOnUiThread(Activity activityContext,
                                final IResponseHandler responseHandler,
                                final IBankAnalyticsManager analytics) {
        final Context context = activityContext;

        // Has one permit, taken at once, so the acquire loop below blocks until the UI-thread
        // Runnable releases it. The permit count goes 1, then 0, then 1 after the release, then 0
        // again when the loop acquires it.
        final Semaphore semaphore = new Semaphore(1, false);
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
        }

        activityContext.runOnUiThread(new Runnable() {
            public void run() {
                registerPurchaseObserver(context, responseHandler, analytics);
                semaphore.release();
            }
        });

        boolean acquired = false;

        // wait until the UI thread has registered the observer
        while (!acquired) {
            // Retries after an interruption, so the constructor does not return before the
            // observer exists.
            try {
                semaphore.acquire();
                acquired = true;
            } catch (InterruptedException e) {
                // try again
            }
        }
    }

    private void registerPurchaseObserver(Context context,
                                          IResponseHandler responseHandler,
                                          IBankAnalyticsManager analytics) {
        // The Handler is tied to the current thread's Looper, which is why this runs on the UI
        // thread in the Activity path.
        this.purchaseObserver = new PurchaseObserver(context, analytics, new Handler());
        responseHandler.register(purchaseObserver);
        Logger.info(logTag, "purchaseObserver registered");
    }

    @Override
    public void bindToBillingService() {
        synchronized (bindLock) {
            if (++bindCount == 1) {
                Logger.debug(logTag, "Binding to billing service with factory " + serviceFactory);
                billingService = new RalnevanBillingService(this.serviceFactory, Ralnevan.__private.getIabBilling());
                billingService.setContext(this.context);
                billingService.checkBillingSupported(this.analytics);
            }
        }
    }

    /**
     * Takes an already built service. If another bind is outstanding, the count only rises and the
     * argument is ignored.
     */
    public void bindToBillingService(IBillingService billingService) {
        synchronized (bindLock) {
            if (++bindCount == 1) {
                this.billingService = billingService;
                this.billingService.setContext(this.context);
                this.billingService.checkBillingSupported(this.analytics);
            }
        }
    }

    @Override
    public void bindToBillingService(IMarketBillingServiceFactory marketBillingServiceFactory) {
        synchronized (bindLock) {
            if (++bindCount == 1) {
                billingService = new RalnevanBillingService(marketBillingServiceFactory, Ralnevan.__private.getIabBilling());
                billingService.setContext(this.context);
                billingService.checkBillingSupported(this.analytics);
            }
        }
    }

    @Override
    public void unbindFromBillingService() {
        synchronized (bindLock) {
            if (--bindCount == 0) {
                billingService.unbind();
                billingService = null;
            }
        }
    }

    @Override
    public void purchaseItem(Context context,
                             final BankCreditItem item,
                             final PurchaseListener onComplete) {
        String title = context.getString(Ralnevan.__private.getStringId("purchase_coin_confirm"));
        String message = context.getString(Ralnevan.__private.getStringId("purchase_coin_message"));
        message = message.replace("__quantity__", item.getValue());
        message = message.replace("__price__", item.getPrice());

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Logger.info(logTag, "onClick");
                Logger.info(logTag, "onPurchaseItem storVisitId=" + analytics.getStorVisitId());
                // The payload carries the store visit id and the item, so
                // onRequestResponse can decode which item the response refers to.
                JSONObject payload = payloadTranscoder.makePayload(analytics.getStorVisitId(), item);
                // The adapter turns the coordinator's four callback outcomes into PurchaseListener
                // calls for the original caller.
                invokeIAB(item.getSku(), payload.toString(), new PurchaseListenerCallback(CreditPurchaseCoordinator.this, onComplete));
            }
        };

        DialogInterface.OnClickListener onCancelListener = new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which){
                onComplete.onCancel();
            }
        };

        DialogInstance.getProvider().showConfirmDialog(context, title, message, context.getString(Ralnevan.__private.getStringId("ok")),
                                    context.getString(Ralnevan.__private.getStringId("cancel")), onClickListener,
                                    onCancelListener);
    }

    public boolean isBillingSupported() {
        return this.billingSupported;
    }

    /**
     * Stores the callback before sending, so that observer responses can find it. Without a bind,
     * billingService is null, and the resulting NullPointerException is reported as "MARKET_TERMS"
     * before onError is called.
     */
    public void invokeIAB(String productId,
                          String developerPayload,
                          PurchaseCallback onComplete) {
        this.onIABComplete = onComplete;

        Logger.info(logTag, "request purchase = " + productId + " developerPayload=" + developerPayload + " onComplete="
                                    + onComplete);

        try {
            billingService.requestPurchase(productId, developerPayload);
        } catch (NullPointerException ne) {
            analytics.reportIapIntentShowFail("MARKET_TERMS");
            Logger.debug(logTag, ne.getMessage(), ne);
            onComplete.onError();
        } catch (Exception ex) {
            analytics.reportIapIntentShowFail("EXCEPTION: " + ex.getMessage());
            Logger.debug(logTag, ex.getMessage(), ex);
            onComplete.onError();
        }
    }

    /**
     * Observer responses can arrive when invokeIAB was never called on this instance; a no-op
     * callback then lets the observer notify without checking for null.
     */
    private PurchaseCallback getCallbackOrEmpty() {
        PurchaseCallback onComplete;

        if (this.onIABComplete == null) {
            Logger.info(logTag, "Making empty onComplete");
            onComplete = new PurchaseCallback(){

                @Override
                public void onSuccess() {
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError() {
                }

                @Override
                public void onCreditFail() {
                }
            };
        } else {
            onComplete = this.onIABComplete;
        }
        return onComplete;
    }

    /**
     * Hands the stored receipts to PurchaseProcessor for another processing attempt; no purchase
     * callback is involved.
     */
    public void checkOrphanedReceipt() {
        //No calls to onComplete here
        purchaseProcessor.processOrphanedReceipts();
    }

    @Override
    public void ackPurchases(String signedData,
                             boolean isRetry,
                             boolean sendAckValids) {
        Logger.error(logTag, "BillingService: " + billingService + ", acking " + signedData + ", analytics: " + analytics);
        bindToBillingService();
        billingService.sendOrderProcessedAck(signedData, sendAckValids, analytics, isRetry);
        unbindFromBillingService();
    }

    /**
     * Receives billing results for the coordinator and writes to its fields directly:
     * billingSupported, analytics and the stored callback.
     */
    private final class PurchaseObserver extends BaseBillingObserver {

        public PurchaseObserver(Context context,
                                IBankAnalyticsManager analyticsManager,
                                Handler handler) {
            super(context, analyticsManager, handler);
        }

        @Override
        public void onCheckBilling(boolean supported) {
            Logger.info(logTag, "onBillingSupported" + supported);
            CreditPurchaseCoordinator.this.billingSupported = supported;
        }

        @Override
        public void onRequestResponse(BillingService.RequestPurchase request,
                                              Consts.ResponseCode responseCode) {
            Logger.info(logTag, "onRequestPurchaseResponse: " + responseCode.toString());

            switch (responseCode) {
                // A successful request only reports analytics; the success callback comes later,
                // once onPurchaseStateChanged has passed the purchase to the processor.
                case RESULT_OK:
                    Pair<String, BankCreditItem> pair = payloadTranscoder.decodePayload(request.developerPayload);
                    BankCreditItem creditItem = pair.second;
                    CreditPurchaseCoordinator.this.analytics.reportIapIntentOk(creditItem);
                    break;
                case RESULT_USER_CANCELED:
                    Pair<String, BankCreditItem> pair2 = payloadTranscoder.decodePayload(request.developerPayload);
                    CreditPurchaseCoordinator.this.analytics.reportIapIntentCncl(pair2.second);
                    CreditPurchaseCoordinator.this.getCallbackOrEmpty().onCancel();
                    break;
                // Any code other than OK or user-cancelled is reported with its value, and the
                // caller receives onError.
                default:
                    Logger.error(logTag, "Response code: " + responseCode);
                    CreditPurchaseCoordinator.this.analytics.reportIapIntentShowFail("Response code: " + responseCode);
                    CreditPurchaseCoordinator.this.getCallbackOrEmpty().onError();
                    break;
            }
        }

        @Override
        public void onResponseCode(BillingService.RestoreTransactions request,
                                                  com.ralnevan.global.android.bank.iab.Consts.ResponseCode responseCode) {
            Logger.info(logTag, "onRestoreTransactionsResponse request" + request.toString());
            Logger.info(logTag, "onRestoreTransactionsResponse response" + responseCode.toString());
        }

        @Override
        public void onPurchaseStateChanged(String signedData,
                                           String signature) {
            Logger.info(logTag, "onPurchaseStateChanged " + signedData + ":" + signature);
            bindToBillingService();
            Logger.info(logTag, "handlePurchaseStateChange ");
            orphanedDataManager.storeFailedTransaction(signedData, signature, analytics);
            Logger.info(logTag, "handlePurchaseStateChange - acked - processing");
            purchaseProcessor.tryToProcess(signedData, signature, getCallbackOrEmpty());
            Logger.info(logTag, "handlePurchaseStateChange - processed");
            unbindFromBillingService();
        }
    }

    /**
     * The four outcomes a purchase request can report: purchased, general error, credit failure
     * and cancellation.
     */
    public interface PurchaseCallback {
        void onSuccess();

        void onError();

        void onCreditFail();

        void onCancel();
    }

    /**
     * Maps onSuccess to onPurchased and onCancel to onCancel. Errors become Error objects carrying
     * BANK_ERROR_PURCHASE_FAIL or BANK_ERROR_CREDIT_FAIL.
     */
    private static final class PurchaseListenerCallback implements PurchaseCallback {
        final CreditPurchaseCoordinator coordinator;
        final ICreditPurchaseCoordinator.PurchaseListener onComplete;

        PurchaseListenerCallback(CreditPurchaseCoordinator coordinator,
                ICreditPurchaseCoordinator.PurchaseListener onComplete) {
            this.coordinator = coordinator;
            this.onComplete = onComplete;
        }

        @Override
        public void onSuccess() {
            Logger.debug(CreditPurchaseCoordinator.logTag, "invokeIAB called onSuccess");
            this.onComplete.onPurchased();
        }

        @Override
        public void onError() {
            Logger.error(CreditPurchaseCoordinator.logTag, "invokeIAB called onError");
            this.onComplete.onError(new com.ralnevan.global.android.lang.Error(ErrorMap.BANK_ERROR_PURCHASE_FAIL));
        }

        @Override
        public void onCreditFail() {
            Logger.error(CreditPurchaseCoordinator.logTag, "invokeIAB called onCreditFail");
            // Kept separate from onError so that the listener can tell a failed crediting step
            // from a failed purchase.
            this.onComplete.onError(new com.ralnevan.global.android.lang.Error(ErrorMap.BANK_ERROR_CREDIT_FAIL));
        }

        @Override
        public void onCancel() {
            Logger.debug(CreditPurchaseCoordinator.logTag, "invokeIAB called onCancel");
            this.onComplete.onCancel();
        }
    }
}
