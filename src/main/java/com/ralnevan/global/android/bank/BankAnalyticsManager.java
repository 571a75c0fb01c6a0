/*
 * Builds analytics events for a purchase flow and sends them through an analytics activity
 * obtained from Ralnevan. Every report method packs its arguments into a small JSON payload, often
 * through one of the private report*Event helpers, and ends in reportEvent. reportEvent starts
 * from a default payload (store fields for the credit bank, the visit id when set, a replay flag),
 * overlays the persistent payload from setPayloadJson, then overlays the event payload. start
 * creates a visit id when none exists, and stop clears the visit id and persistent payload after
 * the close event. JSON and reporting failures are logged, not thrown.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.android.analytics.IAnalyticsActivity;
import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.android.analytics.internal.AnalyticsEvent;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.util.Logger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the state and events of the bank to analytics.
 *
 */
public class BankAnalyticsManager implements IBankAnalyticsManager {
    /**
     * Versions the custom stream layout written by writeObject and read by readObject.
     */
    private static final long serialVersionUID = 1L;

    private static final  String TAG = "BankAnalyticsManager";

    /**
     * One generator shared by all instances; startVisit draws 128 random bits from it for each new
     * visit id.
     */
    private static SecureRandom secureRandom = new SecureRandom();
    /**
     * Shared by every instance to format order timestamps; because of the UTC calendar set below,
     * a Date at epoch millisecond 0 formats as 1970-01-01 00:00:00 whatever the device time zone.
     */
    private static final DateFormat dateFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    static {
      // Use UTC because the date format above does not contain a timezone
      dateFormat.setCalendar(
          Calendar.getInstance(TimeZone.getTimeZone("UTC")));
    }


    // Whether this is the credit bank
    protected boolean isCredit;
    /**
     * Visit id added to every event payload when non-null; set by a constructor, startVisit or
     * start, and cleared by stop.
     */
    protected String storvisitid = null;
    /**
     * When true, reportEvent adds replay: true to every event; this flag is not among the values
     * writeObject stores.
     */
    protected boolean replay;

    /**
     * Created and resumed by init and again by readObject; reportEvent skips sending when it is
     * null.
     */
    private IAnalyticsActivity analytics;

    /**
     * Extra keys merged into every event after the defaults and before the event's own payload, so
     * it can override default keys but is overridden by event keys; set by setPayloadJson, cleared
     * by stop, and serialized as a JSON string.
     */
    JSONObject persistentPayload = null;

    /**
     * Constructor, assigns it as a credit bank.
     */
    public BankAnalyticsManager(boolean replay) {
        init(true, null, replay);
    }

    /**
     * Constructor
     *
     * @param isCredit Whether the bank should be a credit bank
     * @param storvisitid Set if existing visit
     */
    public BankAnalyticsManager(boolean isCredit,
            String storvisitid, boolean replay) {
        init(isCredit, storvisitid, replay);
    }

    /**
     * Constructor.  Uses default value storvisitid = null.
     *
     * @param isCredit Whether the bank should be a credit bank
     */
    public BankAnalyticsManager(boolean isCredit, boolean replay) {
        init(isCredit, null, replay);
    }

    /* (non-Javadoc)
     * @see com.ralnevan.global.android.bank.IBankAnalyticsManager#getStorVisitId()
     */
    @Override
	public String getStorVisitId() {
        return storvisitid;
    }

    /* (non-Javadoc)
     * @see com.ralnevan.global.android.bank.IBankAnalyticsManager#isReplay()
     */
    @Override
	public boolean isReplay() {
        return replay;
    }

    /**
     * Shared by all three constructors: stores the flags and visit id, then obtains a new
     * analytics activity and resumes it, so events can be reported as soon as construction
     * returns.
     */
    protected void init(boolean isCredit,
            String storvisitid, boolean replay) {
        this.isCredit = isCredit;
        this.storvisitid = storvisitid;
        this.replay = replay;

        analytics = Ralnevan.getInstance().newAnalyticsActivity("BankAnalytics");
        analytics.onResume();
    }

    /**
     * @param name Event name
     * @param payload Additional custom payload
     */
    protected void reportEvent(String name, JSONObject payload) {
        try {

            // Fragment spliced into a JSON literal below; for visit id abc it is
            // "storvisitid":"abc", and it stays empty when there is no visit id.
            String storVisitIdPart = "";
            if (storvisitid != null) {
                storVisitIdPart = "\"storvisitid\":\"" + storvisitid + "\"";
            }
            JSONObject defaultPayload;

            if (isCredit) {
                // The comma is added only when a visit id follows, so the literal stays valid
                // JSON; without an id it parses as just the storid and storver keys.
                String separator = "";
                if (storvisitid != null) {
                    separator = ", ";
                }
                defaultPayload = new JSONObject("{\"storid\":\"MobacoinBank\","
                        + " \"storver\":1.0"
                        + separator
                        + storVisitIdPart
                        +"}");
            } else {
                // For a non-credit bank the default holds only the visit id, or is {} when none is
                // set.
                defaultPayload = new JSONObject("{" + storVisitIdPart + "}");
            }

            // Added before the merges, so a persistent or event payload with its own replay key
            // replaces this value.
            if (replay) {
                defaultPayload.put("replay", true);
            }
            // Merge order sets precedence: persistent keys overwrite defaults, then event keys
            // overwrite both; an event payload containing storvisitid, for example, replaces the
            // default one. The stored persistent payload itself is not changed, only copied into
            // this event's object.
            mergePayload(defaultPayload, persistentPayload);
            mergePayload(defaultPayload, payload);

            // With no analytics activity the built payload is dropped without any log entry.
            if (analytics != null)
                analytics.report(new AnalyticsEvent(name, defaultPayload));
        } catch (IEventReporter.EventReportException e) {
            // Both failures are logged and swallowed, so no report method passes these checked
            // exceptions to its caller.
            Logger.error(TAG, "Error reporting revenue event:", e);
        } catch (JSONException je) {
            Logger.error(TAG, "Error creating revenue event:", je);
        }
    }

    /**
     * Copies each top-level key of newpayload into toalter in place, replacing any existing value
     * under the same key; newpayload is only read. A null newpayload leaves toalter unchanged,
     * which is how events with no payload and a cleared persistent payload are handled.
     */
    private static void mergePayload(final JSONObject toalter,
            final JSONObject newpayload) throws JSONException {

        if (newpayload != null) {
            // Add the payload given
            @SuppressWarnings("unchecked")
            Iterator<String> it = newpayload.keys();
            while (it.hasNext()) {
                String key = it.next();
                toalter.put(key, newpayload.get(key));
            }
        }
    }

    /**
     * Writes three values in a fixed order: credit flag, visit id, then the persistent payload as
     * JSON text or null. readObject must read them back in the same order, and any field added to
     * the form needs matching writes and reads.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeBoolean(isCredit);
        oos.writeObject(storvisitid);
        oos.writeObject(persistentPayload == null ? null : persistentPayload
                .toString());
    }

    private void readObject(ObjectInputStream oos) throws IOException,
            ClassNotFoundException {
        // The analytics activity is not stored in the stream, so a fresh one is obtained and
        // resumed before the stored fields are restored.
        analytics = Ralnevan.getInstance().newAnalyticsActivity("BankAnalytics");
        analytics.onResume();

        isCredit = oos.readBoolean();
        storvisitid = (String) oos.readObject();

        // A null string restores a null persistent payload; otherwise the text written by
        // writeObject is parsed back into an object.
        String payloadString = (String) oos.readObject();
        try {
            persistentPayload = (payloadString == null ? null
                    : new JSONObject(payloadString));
        } catch (JSONException e) {
            e.printStackTrace();
            // A parse failure is rethrown as IOException, so the whole read fails instead of
            // returning an object without its persistent payload.
            IOException ioe = new IOException("Deserialization failed: "
                    + e.getMessage());
            throw ioe;
        }
    }

    /* (non-Javadoc)
     * @see com.ralnevan.global.android.bank.IBankAnalyticsManager#setPayloadJson(org.json.JSONObject)
     */
    @Override
	public void setPayloadJson(final JSONObject json) {
        // Kept by reference, so later changes the caller makes to json show up in subsequent
        // events; null turns off the persistent merge.
        persistentPayload = json;
    }

    /* (non-Javadoc)
     * @see com.ralnevan.global.android.bank.IBankAnalyticsManager#startVisit()
     */
    @Override
	public void startVisit() {
        // Replaces any current visit id with a random 128-bit number written in base 36, at most
        // 25 characters since 36^25 exceeds 2^128; leading zero digits are dropped, so shorter ids
        // also occur.
        storvisitid = new BigInteger(128, secureRandom)
                .toString(36);
    }

    /**
     * Generate a visit id if none is set.  Reports IAPSHOW for the credit bank.
     */
    @Override
	public void start() {
        // An existing visit id, such as one passed to a constructor or restored from a stream, is
        // kept; only a null id is replaced, so the IAPSHOW event always carries a visit id.
        if (storvisitid == null)
            startVisit();
        if (isCredit) {
            reportIapShow();
        }
    }

    /* (non-Javadoc)
     * @see com.ralnevan.global.android.bank.IBankAnalyticsManager#stop()
     */
    @Override
	public void stop() {
        // IAPCLOSE is reported before the visit id and persistent payload are cleared, so the
        // close event still carries both; reversing these steps would send it without them.
        if (isCredit) {
            reportIapClose();
        }
        persistentPayload = null;
        storvisitid = null;
    }

    /* (non-Javadoc)
     * @see com.ralnevan.global.android.bank.IBankAnalyticsManager#reportIapShow()
     */
    @Override
	public void reportIapShow() {
        reportEvent("IAPSHOW", null);
    }
    @Override
	public void reportIapClose() {
        reportEvent("IAPCLOSE", null);
    }

    /* (non-Javadoc)
     * @see com.ralnevan.global.android.bank.IBankAnalyticsManager#reportIapIntentShow()
     */
    @Override
	public void reportIapIntentShow() {
        reportEvent("IAPINTENTSHOW", null);
    }

    /* (non-Javadoc)
     * @see com.ralnevan.global.android.bank.IBankAnalyticsManager#reportIapIntentShowFail(java.lang.String)
     */
    @Override
	public void reportIapIntentShowFail(final String err) {
        reportErrorEvent("IAPINTENTSHOWFAIL", err);
    }

    /* (non-Javadoc)
     * @see com.ralnevan.global.android.bank.IBankAnalyticsManager#reportIapIntentOk(com.ralnevan.global.android.bank.BankCreditItem)
     */
    @Override
	public void reportIapIntentOk(final BankCreditItem selectedItem) {
        // A null item yields an empty payload, so IAPINTENTOK is still reported with only the
        // default and persistent keys.
        reportEvent("IAPINTENTOK", itemToPayload(selectedItem));
    }

    /* (non-Javadoc)
     * @see com.ralnevan.global.android.bank.IBankAnalyticsManager#reportIapShowFail(java.lang.String)
     */
    @Override
	public void reportIapShowFail(final String err) {
        reportErrorEvent("IAPSHOWFAIL", err);
    }

    /**
     * Builds the purchase payload for a credit item: sku, a fixed vcur name, itemamt from the
     * item's value, amt from its price and cur from its currency, with each null field sent as "".
     * A null item logs an error and returns an empty object. A JSON error returns null, which
     * reportEvent's merge then ignores.
     */
    private static JSONObject itemToPayload(final BankCreditItem selectedItem) {
        try {
            JSONObject emptyitemobj = null;
            if (selectedItem == null) {
                Logger.error(TAG, "No item available for analytics event");
                emptyitemobj = new JSONObject();
            }
            // Each field tests emptyitemobj first, which is non-null exactly when the item is
            // null, so no getter is ever called on a null item.
            final  String sku = (emptyitemobj != null) ? "" :
                    (selectedItem.getSku() == null) ? "" :
                        selectedItem.getSku();
            final String itemamt = (emptyitemobj != null) ? "" :
                    (selectedItem.getValue() == null) ? "" :
                        selectedItem.getValue();
            final String amt = (emptyitemobj != null) ? "" :
                    (selectedItem.getPrice() == null) ? "" :
                        selectedItem.getPrice();
            final  String cur = (emptyitemobj != null) ? "" : (selectedItem
                    .getCurrency() == null) ? "" : selectedItem.getCurrency();
            // Example: sku a, value 100, null price and currency USD give sku "a", itemamt "100",
            // amt "" and cur "USD", plus the fixed vcur entry.
            return (emptyitemobj != null) ? emptyitemobj : new JSONObject()
                    .put("sku", sku).put("vcur", "MobaCoin")
                    .put("itemamt", itemamt).put("amt", amt).put("cur", cur);
        } catch (JSONException jsone) {
            Logger.error(TAG, "Error creating JSONObject", jsone);
        }
        return null;
    }

    /* (non-Javadoc)
     * @see com.ralnevan.global.android.bank.IBankAnalyticsManager#reportIapInterest(com.ralnevan.global.android.bank.BankCreditItem)
     */
    @Override
	public void reportIapInterest(final BankCreditItem selectedItem) {
        reportEvent("IAPINTEREST", itemToPayload(selectedItem));
    }

    @Override
	public void reportIapIntentCncl(final BankCreditItem selectedItem) {
        reportEvent("IAPINTENTCNCL", itemToPayload(selectedItem));
    }

    @Override
	public void reportIapSuccess(final BankCreditItem selectedItem) {
        reportEvent("IAPSUCCESS", itemToPayload(selectedItem));
    }

    @Override
	public void reportIapFail(final BankCreditItem selectedItem) {
        reportEvent("IAPFAIL", itemToPayload(selectedItem));
    }

    /* (non-Javadoc)
     * @see com.ralnevan.global.android.bank.IBankAnalyticsManager#reportBankBalanceButtonClick()
     */
    @Override
	public void reportBankBalanceButtonClick() {
        reportEvent("BANKBALANCEBUTTONCLICK", null);
    }
    @Override
	public void reportBankRalnevanHomeBankClick() {
        reportEvent("BANKMOBAGEHOMEBANKCLICK", null);
    }
    @Override
	public void reportBankNeedMobaDlgShow() {
        reportEvent("BANKNEEDMOBADLGSHOW", null);
    }
    @Override
	public void reportBankNeedMobaSentToBank() {
        reportEvent("BANKNEEDMOBASENTTOBANK", null);
    }
    @Override
	public void reportNgIabReceived(final String orderid,
            final Date orderts) {
        try {
            // orderts must be non-null, because formatting a null Date throws
            // NullPointerException, which the JSONException handler does not catch. A null orderid
            // leaves the orderid key out, since put with a null value removes the key.
            final JSONObject payload = new JSONObject()
                    .put("orderid", orderid)
                    .put("orderts", dateFormat.format(orderts));
            reportEvent("NGIABRECEIVED", payload);
        } catch (JSONException jsone) {
            Logger.error(TAG, "Error creating JSONObject", jsone);
        }
    }
    @Override
	public void reportNgNilReceipt(final String err) {
        reportErrorEvent("NGNILRECEIPT", err);
    }
    @Override
	public void reportNgNilReceipt2(final String err) {
        reportErrorEvent("NGNILRECEIPT2", err);
    }
    @Override
	public void reportMobaReceivedTxn() {
        reportEvent("MOBARECEIVEDTXN", null);
    }
    @Override
	public void reportMobaForwardedTxn() {
        reportEvent("MOBAFORWARDEDTXN", null);
    }
    @Override
	public void reportMobaForwardedTxnOk() {
        reportEvent("MOBAFORWARDEDTXNOK", null);
    }
    @Override
	public void reportMobaCreditFailed(final String err) {
        reportErrorEvent("MOBACREDITFAILED", err);
    }
    @Override
	public void reportMobaRetryTxn2() {
        reportEvent("MOBARETRYTXN2", null);
    }
    @Override
	public void reportMobaForwardedTxn2() {
        reportEvent("MOBAFORWARDEDTXN2", null);
    }
    @Override
	public void reportMobaIap2Ok() {
        reportEvent("MOBAIAP2OK", null);
    }
    @Override
	public void reportMobaIap2Failed(final String err) {
        reportErrorEvent("MOBAIAP2FAILED", err);
    }
    @Override
	public void reportMobaIabAckValid(final String orderid,
            final Date orderts) {
        try {
            // Same payload shape as NGIABRECEIVED: orderid plus orderts formatted in UTC.
            final JSONObject payload = new JSONObject()
                    .put("orderid", orderid)
                    .put("orderts", dateFormat.format(orderts));
            reportEvent("MOBAIABACKVALID", payload);
        } catch (JSONException jsone) {
            Logger.error(TAG, "Error creating JSONObject", jsone);
        }
    }
    @Override
	public void reportMobaIabAckInvalid(final String orderid,
            final Date orderts) {
        try {
            final JSONObject payload = new JSONObject()
                    .put("orderid", orderid)
                    .put("orderts", dateFormat.format(orderts));
            reportEvent("MOBAIABACKINVALID", payload);
        } catch (JSONException jsone) {
            Logger.error(TAG, "Error creating JSONObject", jsone);
        }
    }
    @Override
	public void reportMobaNilReceipt(final String err) {
        reportErrorEvent("MOBANILRECEIPT", err);
    }
    @Override
	public void reportMobaNilReceipt2(final String err) {
        reportErrorEvent("MOBANILRECEIPT2", err);
    }
    @Override
	public void reportMobaNilReceipt3(final String err) {
        reportErrorEvent("MOBANILRECEIPT3", err);
    }
    @Override
	public void reportMobaIapIntentOk(final String paymentMethod,
            final String sku, final String valueCurrency,
            final String amt) {
        try {
            // Reuses the sku, vcur and itemamt keys of itemToPayload but takes the values straight
            // from the caller and adds pymntmd; there is no amt or cur key, and amt is sent under
            // itemamt.
            final JSONObject payload = new JSONObject()
                    .put("pymntmd", paymentMethod).put("sku", sku)
                    .put("vcur", valueCurrency).put("itemamt", amt);
            reportEvent("MOBAIAPINTENTOK", payload);
        } catch (JSONException jsone) {
            Logger.error(TAG, "Error creating JSONObject", jsone);
        }
    }
    @Override
	public void reportMobaIapIntentCncl(final String paymentMethod,
            final String sku, final String valueCurrency,
            final String amt) {
        try {
            final JSONObject payload = new JSONObject()
                    .put("pymntmd", paymentMethod).put("sku", sku)
                    .put("vcur", valueCurrency).put("itemamt", amt);
            reportEvent("MOBAIAPINTENTCNCL", payload);
        } catch (JSONException jsone) {
            Logger.error(TAG, "Error creating JSONObject", jsone);
        }
    }
    @Override
	public void reportOpenTransactionOk(final String transactionId,
            final String sku) {
        reportTransactionEvent("OPENTRANSACTIONOK", transactionId, sku);
    }
    @Override
	public void reportAuthorizeTransactionOk(final String transactionId,
            final String sku) {
        reportTransactionEvent("AUTHORIZETRANSACTIONOK", transactionId, sku);
    }
    @Override
	public void reportCancelTransactionOk(final String transactionId,
            final String sku) {
        reportTransactionEvent("CANCELTRANSACTIONOK", transactionId, sku);
    }
    @Override
	public void reportCloseTransactionOk(final String transactionId,
            final String sku) {
        reportTransactionEvent("CLOSETRANSACTIONOK", transactionId, sku);
    }
    @Override
	public void reportContinueTransactionOk(final String transactionId,
            final String sku) {
        reportTransactionEvent("CONTINUETRANSACTIONOK", transactionId, sku);
    }
    @Override
	public void reportCreateTransactionLocked(final String transactionToken,
            final BillingItem item, final String transactionType) {
        try {
            // transactionId is added only for a non-empty token; a null or empty token sends the
            // event with just sku and comment. sku comes from billingItemSku and is "" for a null
            // item.
            if (transactionToken != null && transactionToken.length() > 0) {
                final String transactionId = transactionToken;
                final JSONObject payload = new JSONObject()
                        .put("transactionId", transactionId)
                        .put("sku", billingItemSku(item))
                        .put("comment", transactionType);
                reportEvent("CREATETRANSACTIONLOCKED", payload);
            } else {
                final JSONObject payload = new JSONObject()
                        .put("sku", billingItemSku(item))
                        .put("comment", transactionType);
                reportEvent("CREATETRANSACTIONLOCKED", payload);
            }
        } catch (JSONException jsone) {
            Logger.error(TAG, "Error creating JSONObject", jsone);
        }
    }
    @Override
	public void reportCreateTransactionOk(final String transactionId,
            final String sku) {
        reportTransactionEvent("CREATETRANSACTIONOK", transactionId, sku);
    }
    @Override
	public void reportOpenTransactionFail(final String transactionId,
            final String sku, final String err) {
        reportTransactionErrorEvent("OPENTRANSACTIONFAIL", transactionId, sku,
                err);
    }
    @Override
	public void reportAuthorizeTransactionFail(final String transactionId,
            final String sku, final String err) {
        reportTransactionErrorEvent("AUTHORIZETRANSACTIONFAIL", transactionId,
                sku, err);
    }
    @Override
	public void reportCancelTransactionFail(final String transactionId,
            final String sku, final String err) {
        reportTransactionErrorEvent("CANCELTRANSACTIONFAIL", transactionId,
                sku, err);
    }
    @Override
	public void reportCloseTransactionFail(final String transactionId,
            final String sku, final String err) {
        reportTransactionErrorEvent("CLOSETRANSACTIONFAIL", transactionId, sku,
                err);
    }
    @Override
	public void reportContinueTransactionLocked(final String transactionId) {
        try {
            // Only the transaction id is sent; this event has no sku.
            final JSONObject payload = new JSONObject().put("transactionId",
                    transactionId);
            reportEvent("CONTINUETRANSACTIONLOCKED", payload);
        } catch (JSONException jsone) {
            Logger.error(TAG, "Error creating JSONObject", jsone);
        }
    }
    @Override
	public void reportContinueTransactionFail(final String transactionId,
            final String sku, final String err) {
        reportTransactionErrorEvent("CONTINUETRANSACTIONFAIL", transactionId,
                sku, err);
    }
    @Override
	public void reportCreateTransactionFail(final String transactionId,
            final String sku, final String err) {
        reportTransactionErrorEvent("CREATETRANSACTIONFAIL", transactionId,
                sku, err);
    }
    @Override
	public void reportContinueTransactionCancel(final String transactionId,
            final String sku) {
        reportTransactionEvent("CONTINUETRANSACTIONCANCEL", transactionId, sku);
    }
    @Override
	public void reportCreateTransactionCancel(final String transactionId,
            final String sku) {
        reportTransactionEvent("CREATETRANSACTIONCANCEL", transactionId, sku);
    }
    @Override
	public void reportIapPurchState(final String msg, final String state,
            final String payload) {
        try {
            // A null msg, state or payload leaves that key out; the key named payload here is
            // event data, unrelated to the persistent payload merge.
            final JSONObject pay = new JSONObject().put("msg", msg)
                    .put("state", state).put("payload", payload);
            reportEvent("IAPPURCHSTATE", pay);
        } catch (JSONException jsone) {
            Logger.error(TAG, "Error creating JSONObject", jsone);
        }
    }
    @Override
	public void reportIapPurchStateBlgSvc(final String msg) {
        reportMsgEvent("IAPPURCHSTATEBLGSVC", msg);
    }
    @Override
	public void reportIapPurchStateRspHndlrOk(final String msg) {
        reportMsgEvent("IAPPURCHSTATERSPHNDLROK", msg);
    }
    @Override
	public void reportIapPurchStateRspHndlrFail(final String err) {
        reportErrorEvent("IAPPURCHSTATERSPHNDLRFAIL", err);
    }
    @Override
	public void reportIapNotify(final String id) {
        // The id goes under notifyId, while reportIapNotifyBlgSvc sends the same kind of id under
        // msg.
        reportFieldEvent("IAPNOTIFY", "notifyId", id);
    }
    @Override
	public void reportIapNotifyBlgSvc(final String id) {
        reportMsgEvent("IAPNOTIFYBLGSVC", id);
    }
    @Override
	public void reportIapRespCode(final long requestId,
            final int responseCode) {
        try {
            // Both values are stored as JSON numbers, and responseCode is sent under the key
            // responseCodeIndex.
            final JSONObject pay = new JSONObject()
                    .put("requestId", requestId)
                    .put("responseCodeIndex", responseCode);
            reportEvent("IAPRESPCODE", pay);
        } catch (JSONException jsone) {
            Logger.error(TAG, "Error creating JSONObject", jsone);
        }
    }
    @Override
	public void reportIapRespCodeBlgSvc() {
        reportEvent("IAPRESPCODEBLGSVC", null);
    }
    @Override
	public void reportIapRespCodeRspHndlrOk() {
        reportEvent("IAPRESPCODERSPHNDLROK", null);
    }
    @Override
	public void reportIapRespCodeRspHndlrFail(final String err) {
        reportErrorEvent("IAPRESPCODERSPHNDLRFAIL", err);
    }
    @Override
	public void reportIapCheckBlg() {
        reportEvent("IAPCHECKBLG", null);
    }
    @Override
	public void reportIapCheckBlgRspHndlrOk() {
        reportEvent("IAPCHECKBLGRSPHNDLROK", null);
    }
    @Override
	public void reportIapCheckBlgRspHndlrFail(final String err) {
        reportErrorEvent("IAPCHECKBLGRSPHNDLRFAIL", err);
    }
    @Override
	public void reportIapReqPurch(final String productId) {
        reportFieldEvent("IAPREQPURCH", "productId", productId);
    }
    @Override
	public void reportIapReqPurchGooglFail(final String err) {
        reportErrorEvent("IAPREQPURCHGOOGLFAIL", err);
    }
    @Override
	public void reportIapReqPurchRspHndlrOk() {
        reportEvent("IAPREQPURCHRSPHNDLROK", null);
    }
    @Override
	public void reportIapReqPurchRspHndlrFail(final String err) {
        reportErrorEvent("IAPREQPURCHRSPHNDLRFAIL", err);
    }
    @Override
	public void reportIapReqPurchAnd2PostOk() {
        reportEvent("IAPREQPURCHAND2POSTOK", null);
    }
    @Override
	public void reportIapReqPurchAnd2PostFail(final String err) {
        reportErrorEvent("IAPREQPURCHAND2POSTFAIL", err);
    }
    @Override
	public void reportIapReqPurchAnd2PreOk() {
        reportEvent("IAPREQPURCHAND2PREOK", null);
    }
    @Override
	public void reportIapReqPurchAnd2PreFail(final String err) {
        reportErrorEvent("IAPREQPURCHAND2PREFAIL", err);
    }

    @Override
	public void reportIapReqPurchGooglOk(final long requestId) {
        reportRequestIdEvent("IAPREQPURCHGOOGLOK", requestId);
    }
    @Override
	public void reportIapConfReq(final long requestId) {
        reportRequestIdEvent("IAPCONFREQ", requestId);
    }
    @Override
	public void reportIapPurchInfo(final long requestId) {
        reportRequestIdEvent("IAPPURCHINFO", requestId);
    }
    @Override
	public void reportIapRestoreTrans(final long requestId) {
        reportRequestIdEvent("IAPRESTORETRANS", requestId);
    }

    /**
     * Shared by all failure events that carry only an error text: payload {err: err}; a null err
     * sends the event with no err key.
     */
    private void reportErrorEvent(final String eventName, final String err) {
        try {
            final JSONObject pay = new JSONObject().put("err", err);
            reportEvent(eventName, pay);
        } catch (JSONException jsone) {
            Logger.error(TAG, "Error creating JSONObject", jsone);
        }
    }

    /**
     * Same single-key pattern as reportErrorEvent, with the text under msg.
     */
    private void reportMsgEvent(final String eventName, final String msg) {
        try {
            final JSONObject pay = new JSONObject().put("msg", msg);
            reportEvent(eventName, pay);
        } catch (JSONException jsone) {
            Logger.error(TAG, "Error creating JSONObject", jsone);
        }
    }

    /**
     * requestId is stored as a JSON number, not a string.
     */
    private void reportRequestIdEvent(final String eventName,
            final long requestId) {
        try {
            final JSONObject pay = new JSONObject().put("requestId", requestId);
            reportEvent(eventName, pay);
        } catch (JSONException jsone) {
            Logger.error(TAG, "Error creating JSONObject", jsone);
        }
    }

    /**
     * Payload {transactionId, sku}, used by every *TransactionOk and *TransactionCancel report; a
     * null argument leaves its key out.
     */
    private void reportTransactionEvent(final String eventName,
            final String transactionId, final String sku) {
        try {
            final JSONObject payload = new JSONObject()
                    .put("transactionId", transactionId).put("sku", sku);
            reportEvent(eventName, payload);
        } catch (JSONException jsone) {
            Logger.error(TAG, "Error creating JSONObject", jsone);
        }
    }

    /**
     * One-key payload whose key is chosen by the caller, such as notifyId or productId.
     */
    private void reportFieldEvent(final String eventName,
            final String fieldName, final String fieldValue) {
        try {
            final JSONObject pay = new JSONObject().put(fieldName, fieldValue);
            reportEvent(eventName, pay);
        } catch (JSONException jsone) {
            Logger.error(TAG, "Error creating JSONObject", jsone);
        }
    }

    /**
     * Same keys as reportTransactionEvent plus err; used by every *TransactionFail report.
     */
    private void reportTransactionErrorEvent(final String eventName,
            final String transactionId, final String sku, final String err) {
        try {
            final JSONObject payload = new JSONObject()
                    .put("transactionId", transactionId).put("err", err)
                    .put("sku", sku);
            reportEvent(eventName, payload);
        } catch (JSONException jsone) {
            Logger.error(TAG, "Error creating JSONObject", jsone);
        }
    }

    /**
     * Returns "" for a null item or an item whose getItem() is null; otherwise the id of
     * getItem().
     */
    private static String billingItemSku(final BillingItem item) {
        String sku = (item == null) ? "" : (item.getItem() == null) ? ""
                : item.getItem().getId();
        return sku;
    }
}
