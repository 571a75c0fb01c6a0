/*
 * Declares the analytics hooks the bank code calls for Mobacoin debits, credit-item purchases, and
 * the create, continue, cancel, close, open and authorize transaction steps, plus visit control
 * and a replay flag. It extends Serializable, so every implementation must be serializable along
 * with its fields. The nested MobaIabAckValid event packs an order id and an order time into its
 * JSON data.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.android.analytics.internal.AnalyticsEvent;
import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.util.Logger;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is internal, do not use
 */
@PrivateAPI
public interface IBankAnalyticsManager extends Serializable {
	
	/**
	 * FailedTransactionManager.storeFailedTransaction reports this just before it writes signed
	 * purchase data to the device.
	 */
	public void reportMobaReceivedTxn();
	public void reportMobaNilReceipt(String param);
	public void reportMobaNilReceipt2(String param);
	public void reportMobaNilReceipt3(String param);
	public void reportMobaForwardedTxn();
	public void reportMobaForwardedTxn2();
	public void reportMobaForwardedTxnOk();
	public void reportMobaRetryTxn2();
	public void reportMobaCreditFailed(String error);
	public void reportMobaIap2Ok();
	public void reportMobaIap2Failed(String error);
	/**
	 * Both take an order id and its time, the same values MobaIabAckValid below puts into its
	 * data.
	 */
	public void reportMobaIabAckValid(String orderID, Date orderTime);
	public void reportMobaIabAckInvalid(String orderID, Date orderTime);
	/**
	 * The debit flow passes "Ralnevan", the item id, "Mobacoin" and the total cost as a decimal
	 * string, such as "150".
	 */
	public void reportMobaIapIntentOk(String game, String item, String currency, String cost);
	/**
	 * Takes the same arguments as reportMobaIapIntentOk; the debit flow sends it when the user
	 * cancels the confirm dialog, before cancelTransaction runs.
	 */
	public void reportMobaIapIntentCncl(String game, String item, String currency, String cost);

	public boolean isReplay();
	public void setPayloadJson(JSONObject payload);
	
	/**
	 * The time arguments in this group are long values, and each failure carries an error string.
	 */
	public void reportIapReqPurch(String param);
	public void reportIapReqPurchGooglOk(long time);
	public void reportIapReqPurchGooglFail(String error);
	public void reportIapReqPurchRspHndlrOk();
	public void reportIapReqPurchRspHndlrFail(String error);
	public void reportIapRespCode(long time, int responseCode);
	public void reportIapPurchInfo(long time);
	public void reportIapRespCodeBlgSvc();
	public void reportIapRespCodeRspHndlrOk();
	public void reportIapRespCodeRspHndlrFail(String error);
	public void reportIapPurchState(String orderId, String startTime, String stopTime);
	public void reportIapPurchStateBlgSvc(String param);
	public void reportIapPurchStateRspHndlrOk(String param);
	public void reportIapPurchStateRspHndlrFail(String error);
	public void reportIapReqPurchAnd2PreOk();
	public void reportIapReqPurchAnd2PreFail(String error);
	public void reportIapReqPurchAnd2PostOk();
	public void reportIapReqPurchAnd2PostFail(String error);
	public void reportIapIntentShow();
	public void reportIapShow();
	public void reportIapIntentShowFail(String error);
	public void reportIapShowFail(String error);
	public void reportIapConfReq(long time);
	public void reportIapNotify(String param);
	public void reportIapNotifyBlgSvc(String param);
	public void reportIapRestoreTrans(long time);
	public void reportIapCheckBlg();
	public void reportIapCheckBlgRspHndlrOk();
	public void reportIapCheckBlgRspHndlrFail(String error);
	public void reportIapSuccess(BankCreditItem item);
	public void reportIapFail(BankCreditItem item);
	public void reportIapIntentOk(BankCreditItem item);
	public void reportIapIntentCncl(BankCreditItem item);
	public void reportIapClose();
	public void reportIapInterest(BankCreditItem item);
	public void reportNgIabReceived(String orderID, Date orderTime);
	public void reportNgNilReceipt(String param);
	public void reportNgNilReceipt2(String param);

	public void startVisit();
	public String getStorVisitId();
	public void start();
	public void stop();
	
	
	/**
	 * Every step is keyed by transaction id. The create, continue and authorize Ok reports take a
	 * payload, while the cancel, close and open Ok reports take the item id; every Fail report
	 * takes the item id and an error string.
	 */
	public void reportCreateTransactionOk(String transactionId, String payload);
    public void reportCreateTransactionFail(String transactionId, String itemId, String errorString);
    public void reportCreateTransactionCancel(String transactionId, String itemId);
	
    public void reportContinueTransactionOk(String transactionId, String payload);
    public void reportContinueTransactionFail(String transactionId, String itemId, String errorString);
    public void reportContinueTransactionCancel(String transactionId, String itemId);
    public void reportCancelTransactionOk(String transactionId, String itemId);
    public void reportCancelTransactionFail(String transactionId, String itemId, String errorString);
    public void reportCloseTransactionOk(String transactionId, String itemId);
    public void reportCloseTransactionFail(String transactionId, String itemId, String errorString);
    
    public void reportOpenTransactionOk(String transactionId, String itemId);
    public void reportOpenTransactionFail(String transactionId, String itemId, String errorString);
    public void reportAuthorizeTransactionOk(String transactionId, String payload);
    public void reportAuthorizeTransactionFail(String transactionId, String itemId, String errorString);
    
    /**
     * Transaction locks occur as the result of a Create or Continue.
     */
    public void reportCreateTransactionLocked(String transactionId, BillingItem billingItem, String lockMessage);
    /**
     * Unlike the create variant, this takes only the transaction id.
     */
    public void reportContinueTransactionLocked(String transactionId);
    
    /**
     * Reported when the Bank balance button is clicked.
     */
    public void reportBankBalanceButtonClick();
    
    /**
     * Reported when the Bank is opened from the Ralnevan home.
     */
    public void reportBankRalnevanHomeBankClick();  
    
    /**
     * Reported if we show the dialog 
     */
    public void reportBankNeedMobaDlgShow();
    
    /**
     * Reported if user presses "Get Coins" button, user is sent to the Bank
     */
    public void reportBankNeedMobaSentToBank();

	/**
	 * An analytics event named "MOBAIABACKVALID" whose data holds the order id under "orderid" and
	 * the formatted time under "orderts".
	 */
	@PrivateAPI
	class MobaIabAckValid extends AnalyticsEvent {
		/**
		 * Locale.US keeps the digits and layout fixed whatever the device locale; the pattern uses
		 * a 24-hour clock and no zone, so the text is in the default time zone.
		 */
		private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

		public MobaIabAckValid(String orderId, Date orderTime) {
			super("MOBAIABACKVALID");
			// If building the JSON throws, data is not assigned here and the error is only logged.
			try {
				data = new JSONObject().put("orderid", orderId).put("orderts", DATE_FORMAT.format(orderTime));
			} catch (JSONException e) {
				Logger.error("MobaIabAckValid", "Error creating JSONObject");
				e.printStackTrace();
			}
		}
	}
}
