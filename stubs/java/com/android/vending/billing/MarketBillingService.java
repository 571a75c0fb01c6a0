// Stand-in for Google Play's in-app billing (version 2) service: the market app's service that
// the SDK binds with the action com.android.vending.billing.MarketBillingService.BIND. It answers
// every purchase unpaid: the market reports that the player cancelled it. A test alone may set
// paid; then it answers as the market does for a paid purchase: the response code, the purchase
// notification (IN_APP_NOTIFY), and, when the SDK asks for it, the purchase state
// (PURCHASE_STATE_CHANGED) with the signed data. The SDK's confirmations are recorded.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketBillingService extends Service {
	/** Only a test sets this: true answers purchases paid. */
	public static boolean paid = false;

	/** The notification ids that the SDK has confirmed. */
	public static final List<String> confirmedNotifications = new ArrayList<String>();

	private static long lastRequestId = 0;
	private static final Map<String, JSONObject> orders = new HashMap<String, JSONObject>();

	private final Handler handler = new Handler(Looper.getMainLooper());

	private final IMarketBillingService.Stub binder = new IMarketBillingService.Stub() {
		@Override
		public Bundle sendBillingRequest(Bundle request) {
			return answer(request);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	private synchronized Bundle answer(Bundle request) {
		String method = request.getString("BILLING_REQUEST");
		long requestId = ++lastRequestId;
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", 0);
		response.putLong("REQUEST_ID", requestId);
		try {
			if ("REQUEST_PURCHASE".equals(method)) {
				response.putParcelable("PURCHASE_INTENT",
						PendingIntent.getBroadcast(this, 0, new Intent("com.android.vending.billing.BUY_PAGE"), 0));
				purchase(requestId, request);
			} else if ("GET_PURCHASE_INFORMATION".equals(method)) {
				sendPurchaseState(request.getLong("NONCE"), request.getStringArray("NOTIFY_IDS"));
			} else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
				for (String notifyId : request.getStringArray("NOTIFY_IDS")) {
					orders.remove(notifyId);
					confirmedNotifications.add(notifyId);
				}
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return response;
	}

	private void purchase(long requestId, Bundle request) throws JSONException {
		if (!paid) {
			send(responseCode(requestId, 1)); // RESULT_USER_CANCELED
			return;
		}
		String notifyId = "notify-" + requestId;
		orders.put(notifyId, new JSONObject()
				.put("notificationId", notifyId)
				.put("orderId", "order-" + requestId)
				.put("packageName", request.getString("PACKAGE_NAME"))
				.put("productId", request.getString("ITEM_ID"))
				.put("purchaseTime", System.currentTimeMillis())
				.put("purchaseState", 0) // PURCHASED
				.put("developerPayload", request.getString("DEVELOPER_PAYLOAD")));
		send(responseCode(requestId, 0)); // RESULT_OK
		Intent notify = new Intent("com.android.vending.billing.IN_APP_NOTIFY");
		notify.putExtra("notification_id", notifyId);
		send(notify);
	}

	private void sendPurchaseState(long nonce, String[] notifyIds) throws JSONException {
		JSONArray list = new JSONArray();
		for (String notifyId : notifyIds) {
			if (orders.containsKey(notifyId)) {
				list.put(orders.get(notifyId));
			}
		}
		Intent state = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
		state.putExtra("inapp_signed_data", new JSONObject().put("nonce", nonce).put("orders", list).toString());
		state.putExtra("inapp_signature", "stand-in-signature");
		send(state);
	}

	private static Intent responseCode(long requestId, int code) {
		Intent intent = new Intent("com.android.vending.billing.RESPONSE_CODE");
		intent.putExtra("request_id", requestId);
		intent.putExtra("response_code", code);
		return intent;
	}

	/** Sent after the request has returned, as the market answers later. */
	private void send(final Intent intent) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				sendBroadcast(intent);
			}
		});
	}
}
