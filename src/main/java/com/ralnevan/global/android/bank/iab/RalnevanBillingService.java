/*
 * Lets callers issue market billing requests before the market's billing service is connected.
 * runWhenBound runs a request at once if the service is connected, and otherwise queues it and
 * binds once. onServiceConnected then runs the queue in order and carries out any unbind that was
 * asked for in the meantime. Every request body is built by makeRequest from context, so a
 * directly constructed instance needs setContext before its first request. Instances share the
 * static sentPurchases map: requestPurchase stores a purchase under the market's request id, and
 * whichever instance onStartCommand receives the matching response code removes it and reports it.
 */
package com.ralnevan.global.android.bank.iab;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.bank.BankAnalyticsManagerFactory;
import com.ralnevan.global.android.bank.IBankAnalyticsManager;
import com.ralnevan.global.android.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Sends the billing requests to the market's billing service and hands its answers to
 * ResponseHandler. CreditPurchaseCoordinator makes one with a factory and calls it directly;
 * BillingReceiver starts it as a service with the intents the market sends. Requests wait until
 * the market's service is bound. A purchase waits by its request id for the market's response
 * code, which may reach another instance.
 */
public class RalnevanBillingService extends Service implements IBillingService, ServiceConnection {
    private static final String TAG = "RalnevanBillingService";

    /**
     * Static, so it is shared by every instance. Access is guarded by locking the map itself, not
     * the instance. An entry is added only after an OK purchase response and removed only when a
     * RESPONSE_CODE intent with the same request id arrives.
     */
    private static final HashMap<Long, BillingService.RequestPurchase> sentPurchases = new HashMap<Long, BillingService.RequestPurchase>();

    private IMarketBillingServiceFactory factory;
    private IabBilling iabBilling;
    private Context context;
    private IBankAnalyticsManager analytics;
    /**
     * Non-null only between onServiceConnected and disconnect or onServiceDisconnected;
     * runWhenBound treats null as "not connected yet".
     */
    private IMarketBillingService marketService;
    /**
     * Requests held while binding, run first-in first-out by onServiceConnected under the instance
     * lock.
     */
    private final LinkedList<Runnable> waiting = new LinkedList<Runnable>();
    /**
     * True once bindService has succeeded, so later requests that arrive before the connection
     * only queue and do not bind again.
     */
    private boolean bound = false;
    /**
     * Set by unbind while requests still wait; onServiceConnected disconnects after running them
     * and disconnect clears it.
     */
    private boolean unbindWhenDone = false;

    /**
     * Used when BillingReceiver starts the service.
     */
    public RalnevanBillingService() {
        this(Ralnevan.__private.getBillingServiceFactory(), Ralnevan.__private.getIabBilling());
    }

    /**
     * A null factory (the coordinators that Ralnevan makes after a login and the bank screen makes
     * have none) is the SDK's own.
     */
    public RalnevanBillingService(IMarketBillingServiceFactory factory, IabBilling iabBilling) {
        this.factory = factory != null ? factory : Ralnevan.__private.getBillingServiceFactory();
        this.iabBilling = iabBilling;
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is its own Context, which makeRequest and bindService need before anything
        // is sent.
        setContext(this);
        // Replaced on every start command, so requestPurchase afterwards reports to this analytics
        // object.
        analytics = BankAnalyticsManagerFactory.getInstance().getAnalytics(true, false);
        String action = intent.getAction();
        Logger.debug(TAG, "onStartCommand " + action);
        if (Consts.ACTION_GET_PURCHASE_INFORMATION.equals(action)) {
            String notifyId = intent.getStringExtra(Consts.EXTRA_NOTIFICATION_ID);
            analytics.reportIapNotifyBlgSvc(notifyId);
            getPurchaseInformation(notifyId);
            // If the market service is already connected, the request has just run inline and this
            // disconnects at once. Otherwise it only sets unbindWhenDone, and the disconnect
            // happens after onServiceConnected has sent the request.
            unbind();
        } else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
            String signedData = intent.getStringExtra(Consts.EXTRA_SIGNED_DATA);
            analytics.reportIapPurchStateBlgSvc(signedData);
            ResponseHandler.handlePurchaseStateChanged(signedData, intent.getStringExtra(Consts.EXTRA_SIGNATURE));
        } else if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
            analytics.reportIapRespCodeBlgSvc();
            BillingService.RequestPurchase request;
            synchronized (sentPurchases) {
                // A missing request id reads as -1, which matches no stored purchase, so the
                // intent is ignored.
                request = sentPurchases.remove(intent.getLongExtra(Consts.EXTRA_REQUEST_ID, -1));
            }
            // Only purchases wait for their response code.
            if (request != null) {
                // A missing response code defaults to RESULT_ERROR's ordinal.
                int code = intent.getIntExtra(Consts.EXTRA_RESPONSE_CODE, Consts.ResponseCode.RESULT_ERROR.ordinal());
                ResponseHandler.notifyRequestResponse(analytics, request, Consts.ResponseCode.valueOf(code));
            }
        }
        // With START_NOT_STICKY, Android does not recreate a killed service with a null intent, so
        // intent.getAction above always has an intent.
        return START_NOT_STICKY;
    }

    @Override
    public void checkBillingSupported(final IBankAnalyticsManager analytics) {
        // Kept in the field because requestPurchase reports to this.analytics. Either this method
        // or onStartCommand must run before requestPurchase.
        this.analytics = analytics;
        analytics.reportIapCheckBlg();
        boolean sent = runWhenBound(new Runnable() {
            @Override
            public void run() {
                try {
                    Bundle response = marketService.sendBillingRequest(makeRequest(Consts.METHOD_CHECK_BILLING_SUPPORTED));
                    ResponseHandler.notifyCheckBilling(analytics, responseCode(response) == Consts.ResponseCode.RESULT_OK);
                } catch (RemoteException e) {
                    Logger.error(TAG, "checkBillingSupported failed", e);
                    ResponseHandler.notifyCheckBilling(analytics, false);
                }
            }
        });
        // runWhenBound returns false only when binding failed and the queue was cleared, so the
        // runnable will never run and this is the report of the failure.
        if (!sent) {
            ResponseHandler.notifyCheckBilling(analytics, false);
        }
    }

    /**
     * The market's service must be bound already; otherwise this throws NullPointerException.
     */
    @Override
    public void requestPurchase(String sku, String payload) {
        analytics.reportIapReqPurch(sku);
        Bundle request = makeRequest(Consts.METHOD_REQUEST_PURCHASE);
        request.putString(Consts.KEY_ITEM_ID, sku);
        request.putString(Consts.KEY_DEVELOPER_PAYLOAD, payload);
        Bundle response;
        try {
            // Called directly rather than through runWhenBound, so nothing is queued.
            response = marketService.sendBillingRequest(request);
        } catch (RemoteException e) {
            analytics.reportIapReqPurchGooglFail(e.getMessage());
            // The RemoteException is rethrown unchecked and nothing is stored in sentPurchases.
            throw new RuntimeException(e);
        }
        BillingService.RequestPurchase purchase = new BillingService.RequestPurchase(payload);
        Consts.ResponseCode code = responseCode(response);
        // A non-OK answer is reported at once and nothing is stored, so no later RESPONSE_CODE
        // intent is matched for it.
        if (code != Consts.ResponseCode.RESULT_OK) {
            analytics.reportIapReqPurchGooglFail("Response code: " + code);
            ResponseHandler.notifyRequestResponse(analytics, purchase, code);
            return;
        }
        // The market's RESPONSE_CODE intent later carries this id as EXTRA_REQUEST_ID. It is
        // stored before the purchase intent starts, so the entry exists when that code can arrive.
        long requestId = response.getLong(Consts.KEY_REQUEST_ID);
        synchronized (sentPurchases) {
            sentPurchases.put(requestId, purchase);
        }
        analytics.reportIapReqPurchGooglOk(requestId);
        PendingIntent purchaseIntent = response.getParcelable(Consts.KEY_PURCHASE_INTENT);
        ResponseHandler.startPurchaseIntent(analytics, purchaseIntent, new Intent());
    }

    /**
     * Tells the market that the purchases in the signed data are processed, so it stops notifying
     * them.
     */
    @Override
    public void sendOrderProcessedAck(String signedData, final boolean valid, final IBankAnalyticsManager analytics,
                                      boolean isRetry) {
        final ArrayList<PurchaseVerifier.VerifiedPurchase> purchases = new PurchaseVerifier().parsePurchases(signedData);
        // Signed data that parsePurchases cannot read returns before anything is logged or sent.
        if (purchases == null) {
            return;
        }
        final ArrayList<String> notifyIds = new ArrayList<String>();
        for (PurchaseVerifier.VerifiedPurchase purchase : purchases) {
            if (purchase.notificationId != null) {
                notifyIds.add(purchase.notificationId);
            }
        }
        Logger.info(TAG, "sendOrderProcessedAck " + notifyIds + " valid=" + valid + " retry=" + isRetry);
        // If no purchase carries a notification id, the method returns without binding the
        // service.
        if (notifyIds.isEmpty()) {
            return;
        }
        // The result is not checked; if binding fails, runWhenBound logs it and clears the queue,
        // so no confirmation is sent.
        runWhenBound(new Runnable() {
            @Override
            public void run() {
                Bundle request = makeRequest(Consts.METHOD_CONFIRM_NOTIFICATIONS);
                request.putStringArray(Consts.KEY_NOTIFY_IDS, notifyIds.toArray(new String[notifyIds.size()]));
                try {
                    Bundle response = marketService.sendBillingRequest(request);
                    analytics.reportIapConfReq(response.getLong(Consts.KEY_REQUEST_ID));
                    if (valid) {
                        // One ack report per purchase, only when the data was valid. purchaseTime
                        // is passed to Date as milliseconds since the epoch.
                        for (PurchaseVerifier.VerifiedPurchase purchase : purchases) {
                            analytics.reportMobaIabAckValid(purchase.orderId, new Date(purchase.purchaseTime));
                        }
                    }
                } catch (RemoteException e) {
                    Logger.error(TAG, "sendOrderProcessedAck failed", e);
                }
            }
        });
    }

    private void getPurchaseInformation(final String notifyId) {
        runWhenBound(new Runnable() {
            @Override
            public void run() {
                // The nonce is taken inside the runnable, so it is drawn only when the request is
                // actually sent. It is handed back on a RemoteException.
                long nonce = iabBilling.nextNonce();
                Bundle request = makeRequest(Consts.METHOD_GET_PURCHASE_INFORMATION);
                request.putLong(Consts.KEY_NONCE, nonce);
                request.putStringArray(Consts.KEY_NOTIFY_IDS, new String[] { notifyId });
                try {
                    Bundle response = marketService.sendBillingRequest(request);
                    analytics.reportIapPurchInfo(response.getLong(Consts.KEY_REQUEST_ID));
                } catch (RemoteException e) {
                    Logger.error(TAG, "getPurchaseInformation failed", e);
                    iabBilling.removeNonce(nonce);
                }
            }
        });
    }

    /**
     * Unbinding waits until the waiting requests are sent.
     */
    @Override
    public synchronized void unbind() {
        // The flag is set first so that onServiceConnected, if requests are still queued,
        // disconnects after running them.
        unbindWhenDone = true;
        if (waiting.isEmpty()) {
            disconnect();
        }
    }

    @Override
    public synchronized void onServiceConnected(ComponentName name, IBinder binder) {
        Logger.debug(TAG, "market billing service connected");
        marketService = factory.asInterface(binder);
        // Each runnable reads marketService, which is set just above. Any request arriving
        // meanwhile blocks on this lock and then runs inline, so the queue cannot grow while it is
        // drained.
        while (!waiting.isEmpty()) {
            waiting.removeFirst().run();
        }
        if (unbindWhenDone) {
            disconnect();
        }
    }

    @Override
    public synchronized void onServiceDisconnected(ComponentName name) {
        Logger.debug(TAG, "market billing service disconnected");
        // bound stays true, so later requests queue without a new bindService call and run on the
        // next onServiceConnected.
        marketService = null;
    }

    /**
     * Runs the request at once when the market's service is bound, or binds it and runs the request
     * once it is connected.
     *
     * @return false if the service could not be bound
     */
    private synchronized boolean runWhenBound(Runnable request) {
        if (marketService != null) {
            request.run();
            return true;
        }
        waiting.add(request);
        if (!bound) {
            // For example, two requests made before the connection: the first binds, the second
            // only queues, and both run in that order on connection.
            bound = factory.bindService(context, this);
            if (!bound) {
                Logger.error(TAG, "could not bind to the market billing service");
                // The failed request is dropped so it is not run by a later connection.
                waiting.clear();
                return false;
            }
        }
        return true;
    }

    /**
     * Not synchronized itself; it is called only from unbind and onServiceConnected, which hold
     * the instance lock.
     */
    private void disconnect() {
        if (bound) {
            // unbindService is called only for a bind that succeeded.
            context.unbindService(this);
            bound = false;
        }
        marketService = null;
        unbindWhenDone = false;
    }

    private Bundle makeRequest(String method) {
        Bundle request = new Bundle();
        request.putString(Consts.KEY_METHOD, method);
        // Every request names API version 1.
        request.putInt(Consts.KEY_API_VERSION, 1);
        request.putString(Consts.KEY_PACKAGE_NAME, context.getPackageName());
        return request;
    }

    private static Consts.ResponseCode responseCode(Bundle response) {
        // A missing KEY_RESPONSE_CODE reads as 0 from Bundle.getInt.
        return Consts.ResponseCode.valueOf(response.getInt(Consts.KEY_RESPONSE_CODE));
    }
}
