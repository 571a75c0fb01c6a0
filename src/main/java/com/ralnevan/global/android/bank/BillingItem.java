/*
 * Holds one ItemData with a quantity and converts it to and from a JSON object keyed "item" and
 * "quantity". The tunnel methods reuse that same JSON form: outgoing data is wrapped under the
 * "BillingItem" tag, and incoming parse failures are rethrown unchecked.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.data.TunnelTransmittable;
import com.ralnevan.global.android.data.tunnel.TunnelJson;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingItem implements TunnelTransmittable, Serializable, Cloneable {

    private static final long serialVersionUID = 1;
    private ItemData          mItem;
    /**
     * Starts at 1, the same value setFromJson falls back to when "quantity" is absent.
     */
    private int               mQuantity        = 1;

    public ItemData getItem() {
        return mItem;
    }

    public void setItem(ItemData item) {
        mItem = item;
    }

    public int getQuantity() {
        return mQuantity;
    }

    public void setQuantity(int quantity) {
        mQuantity = quantity;
    }

    /************************************
     ************** JSON *****************
     ************************************/
    public static BillingItem createFromJson(JSONObject jsonObject) throws JSONException {
        BillingItem item = new BillingItem();
        item.setFromJson(jsonObject);
        return item;
    }

    public void setFromJson(JSONObject jsonObject) throws JSONException {
        // "item" is required: getJSONObject throws JSONException when it is missing, and quantity
        // is then left unchanged because this line runs first.
        setItem(ItemData.createFromJson(jsonObject.getJSONObject("item")));
        setQuantity(jsonObject.optInt("quantity", 1));
    }

    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            // An item must be set first; with none, getItem() returns null and this throws
            // NullPointerException, which the JSONException handler does not catch.
            json.put("item", getItem().toJsonObject());
            json.put("quantity", getQuantity());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public Object clone() {
        try {
            // Object.clone copies fields shallowly, so the clone shares the same ItemData instance
            // as the original.
            return super.clone();
        } catch (Exception e) {
            return null;
        }
    }

    /************************************
     * @ TunnelTransmittable interface
     ************************************/
    @Override
    public void updateWithJsonObjectFromTunnel(JSONObject jsonObject) {
        try {
            setFromJson(jsonObject);
        } catch (JSONException e) {
            // A malformed tunnel payload reaches the caller as an unchecked exception wrapping the
            // JSONException.
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toJsonStringForTunnel() {
        return TunnelJson.toTunnelString("BillingItem", toJsonObject());
    }
}
