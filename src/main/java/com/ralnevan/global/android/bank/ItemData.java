package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.data.TunnelTransmittable;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.data.tunnel.TunnelJson;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ItemData is a bean class to store the item information.
 */
public final class ItemData implements TunnelTransmittable, Serializable {
    /**
     * Every field starts with a non-null default. A getter returns null only if a setter was given
     * null.
     */
    private static final long serialVersionUID = 1L;
    String mId                  = "";
    String mName                = "";
    String mOriginPriceLabel    = "";
    /**
     * The origin price, both labels and the cash flag are never read or written by the JSON
     * methods, so a tunnel round trip drops them.
     */
    double mOriginPrice         = 0.0;
    int mPrice                  = 0;
    String mOriginCurrencyLabel = "";
    String mLongDescription     = "";
    String mImageUrl            = "";
    boolean mItemForCash        = false;

    /**
     * Returns the item identifier.
     * @return the item identifier
     */
    public String getId() {
        return this.mId;
    }
    /**
     * Returns the item identifier.
     * @return the item identifier
     */
    public String getItemId() {
        // Alias of getId; both read the same field.
        return this.mId;
    }

    /**
     * Sets the item identifier.
     * @param itemId the item identifier
     */
    public void setId(final String itemId) {
        this.mId = itemId;
    }
    /**
     * Sets the item identifier.
     * @param itemId the item identifier
     */
    public void setItemId(final String itemId) {
        // Alias of setId; both write the same field.
        this.mId = itemId;
    }

    /**
     * Returns the item name.
     * @return the item name
     */
    public String getName() {
        return mName;
    }

    /**
     * Sets the item name.
     * @param name the item name
     */
    public void setName(final String name) {
        mName = name;
    }

    /**
     * Returns the item price.
     * @return the item price
     */
    public int getPrice() {
        return mPrice;
    }

    /**
     * Sets the item price.
     * @param price the price
     */
    public void setPrice(final int price) {
        mPrice = price;
    }

    /**
     * Returns the long description of the item.
     * @return the description
     */
    public String getLongDescription() {
        return mLongDescription;
    }

    /**
     * Sets the long description of the item.
     * @param longDescription the description
     */
    public void setLongDescription(final String longDescription) {
        mLongDescription = longDescription;
    }

    /**
     * Returns the item image url.
     * @return the image url
     */
    public String getImageUrl() {
        return mImageUrl;
    }

    /**
     * Sets the item image url.
     * @param imageUrl  image url
     */
    public void setImageUrl(final String imageUrl) {
        mImageUrl = imageUrl;
    }

    /**
     * Returns the label of the origin price.
     *
     * @return the price label
     */
    public String getOriginPriceLabel() {
        return mOriginPriceLabel;
    }

    /**
     * Sets the label of the origin price.
     *
     * @param originPriceLabel the price label
     */
    public void setOriginPriceLabel(final String originPriceLabel) {
        mOriginPriceLabel = originPriceLabel;
    }

    /**
     * Returns the number of the origin price.
     *
     * @return the price
     */
    public double getOriginPrice() {
        return mOriginPrice;
    }

    /**
     * Sets the number of the origin price.
     *
     * @param originPrice the price
     */
    public void setOriginPrice(final double originPrice) {
        mOriginPrice = originPrice;
    }

    /**
     * Returns the string of the origin currency type.
     *
     * @return the origin currency type
     */
    public String getOriginCurrencyLabel() {
        return mOriginCurrencyLabel;
    }

    /**
     * Sets the string of the origin currency type.
     *
     * @param label the origin currency type
     */
    public void setOriginCurrencyLabel(final String label) {
        mOriginCurrencyLabel = label;
    }

    /**
     * Returns whether this item can be purchased using cash.
     * @return True if the item can be purchased using cash.
     */
    public boolean getItemForCash() {
        return mItemForCash;
    }

    /**
     * Sets the flag of the item whether this can be purchased with cash.
     * @param itemForCash True if the item can be purchased using cash.
     */
    public void setItemForCash(final boolean itemForCash) {
        mItemForCash = itemForCash;
    }

    /**
     * Creates the new item data from the json object.
     *
     * @param obj The json object
     * @return the item data
     * @throws JSONException  when the id or the price is missing
     */
    public static ItemData createFromJson(final JSONObject obj) throws JSONException {
        // Throws under the same conditions as setFromJson.
        ItemData itemData = new ItemData();
        itemData.setFromJson(obj);
        return itemData;
    }

    /**
     * Sets this instance from the json object.
     *
     * @param obj The json object
     * @throws JSONException  when the id or the price is missing
     *
     */
    public void setFromJson(final JSONObject obj) throws JSONException {
        // "id" and "price" are required and throw if missing. The other keys fall back to an empty
        // string. getInt truncates decimals, so a price of 9.99 is stored as 9.
        this.setId(obj.getString("id"));
        this.setName(obj.optString("name", ""));
        this.setPrice(obj.getInt("price"));
        this.setLongDescription(obj.optString("description", ""));
        this.setImageUrl(obj.optString("imageUrl", ""));
    }

    /**
     * Converts this instance to json object.
     *
     * @return the json object
     */
    public JSONObject toJsonObject() {
        // Keys are constants and the price is an int, so put is not expected to throw. A null
        // string field drops its key, because put with a null value removes the key.
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("id", this.getId());
            jsonObj.put("name", this.getName());
            jsonObj.put("price", this.getPrice());
            jsonObj.put("description", this.getLongDescription());
            jsonObj.put("imageUrl", this.getImageUrl());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return jsonObj;
    }

    /**
     * Sets this instance from the json object received through the tunnel.
     * @param obj the json object from tunnel
     */
    @Override
    public void updateWithJsonObjectFromTunnel(JSONObject obj) {
        try {
            // Copies "itemId" under the key of User.Field.ID before setFromJson reads the object.
            // If "itemId" is missing, the copied value is an empty string. This changes the
            // caller's object.
            obj.put(User.Field.ID.getKey(), obj.optString("itemId"));
            this.setFromJson(obj);
        } catch (JSONException e) {
            // A missing required key, such as "price", escapes as an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * Converts this instance to the json string for the tunnel.
     * @return the json string for tunnel
     */
    @Override
    public String toJsonStringForTunnel() {
        // Wraps the object under the type name "ItemData".
        String jsonObj = TunnelJson.toTunnelString("ItemData", this.toJsonObject());
        return jsonObj;
    }

}
