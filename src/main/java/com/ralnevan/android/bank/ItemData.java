package com.ralnevan.android.bank;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an item. Use this class with {@link Debit.BillingItem} and {@link Inventory}.
 */
@Deprecated
public class ItemData {
	/**
	 * The keys read by {@link com.ralnevan.global.android.bank.ItemData#setFromJson(JSONObject)}.
	 */
	private static final String KEY_ID          = "id";
	private static final String KEY_NAME        = "name";
	private static final String KEY_PRICE       = "price";
	private static final String KEY_DESCRIPTION = "description";
	private static final String KEY_IMAGE_URL   = "imageUrl";

	String mId          = "";
	String mName        = "";
	String mDescription = "";
	String mImageUrl    = "";
	int    mPrice       = 0;

	public void setId(String id) {
		mId = id;
	}

	public void setName(String name) {
		mName = name;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public void setImageUrl(String imageUrl) {
		mImageUrl = imageUrl;
	}

	public void setPrice(int price) {
		mPrice = price;
	}

	/**
	 * Creates a new ItemData from a JSONObject; null gives null.
	 */
	public static ItemData createFromJson(JSONObject json) {
		if (json == null) {
			return null;
		}
		ItemData itemData = new ItemData();
		itemData.setId(json.optString(KEY_ID));
		itemData.setName(json.optString(KEY_NAME));
		itemData.setDescription(json.optString(KEY_DESCRIPTION));
		itemData.setImageUrl(json.optString(KEY_IMAGE_URL));
		itemData.setPrice(json.optInt(KEY_PRICE));
		return itemData;
	}

	/**
	 * Creates and returns a JSONObject populated by this ItemData
	 */
	public JSONObject toJsonObject() {
		JSONObject json = new JSONObject();
		try {
			json.put(KEY_ID, mId);
			json.put(KEY_NAME, mName);
			json.put(KEY_PRICE, mPrice);
			json.put(KEY_DESCRIPTION, mDescription);
			json.put(KEY_IMAGE_URL, mImageUrl);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
