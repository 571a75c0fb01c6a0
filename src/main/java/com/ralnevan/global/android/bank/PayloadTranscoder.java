/*
 * Encodes a store visit id and a BankCreditItem into a JSON payload and decodes such payloads back
 * into a pair. makePayload writes the visit id under "s", the item under "i" and, when available,
 * the current user id. decodePayload reads only "s" and "i".
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.util.Pair;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PayloadTranscoder
implements Serializable
{
	private static final long serialVersionUID = 1L;
	private static final String TAG = "PayloadTranscoder";

	public PayloadTranscoder() { }

	public JSONObject makePayload(String storeVisitId, BankCreditItem item)
	{
		Logger.debug(TAG, "makePayload: storeVisitId=" + storeVisitId);

		JSONObject json = new JSONObject();

		try {
			json.put("s", storeVisitId);
			json.put("i", item.toJSON(true, 190));
			try {
				// If the session, user or id lookup hits a null, userid is left out and the
				// payload is still returned.
				json.put("userid", Ralnevan.__private.getSession().getCurrentUser().getId());
			} catch (NullPointerException e) {
				Logger.debug(TAG, "NullPointerException in makePayload: " , e);
			}
		} catch (JSONException e) {
			Logger.debug(TAG, "JSONException in makePayload: " , e);
		}

		Logger.debug(TAG, "makePayload: " + json);
		return json;
	}

	public Pair<String, BankCreditItem> decodePayload(String payload)
	{
		// Null or unparseable text yields Pair.of("") instead of an exception.
		if (payload == null) {
			return Pair.of("");
		}
		try {
			return decodePayload(new JSONObject(payload));
		} catch (JSONException e) {
			return Pair.of("");
		}
	}


	public Pair<String, BankCreditItem> decodePayload(JSONObject payload)
	{
		String storeVisitId = null;
		Logger.debug(TAG, "decodePayload: " + payload);
		BankCreditItem credit = null;
		try {
			JSONObject item = payload.getJSONObject("i");
			// The item is parsed before "s" is read, so a payload missing only "s" still returns
			// the credit with a null visit id.
			credit = new BankCreditItem(item, true);
			storeVisitId = payload.getString("s");
		} catch (JSONException e) {
			Logger.debug(TAG, "JSONException in decodePayload: " , e);
		}
		return new Pair<String, BankCreditItem>(storeVisitId, credit);
	}
}
