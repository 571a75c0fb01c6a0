package com.ralnevan.global.android.bank;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.TunnelTransmittable;
import com.ralnevan.global.android.data.tunnel.TunnelJson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bank transaction: its identifier, comment, state, timestamps and the
 * billing items it contains.
 * @see BillingItem
 * @see ItemData
 *
 */
@PublicAPI
public class Transaction implements TunnelTransmittable, Cloneable {
    /**
     * Defaults keep these getters from returning null before anything is set. The items list stays
     * null until setItems or setFromJson runs.
     */
    String id = "";
    String comment = "";
    TransactionState state = TransactionState.STATE_INVALID;
    String published = "";
    String updated = "";
    List<BillingItem> items;
    
    /**
     * Get the unique identifier/UID of the transaction
     * @return The identifier of the transaction
     */
    public String getId() {
        return id;
    }
    
    /**
     * getTransactionId and getUid are aliases of getId, and all three read the same field.
     */
    public String getTransactionId() {
        return id;
    }
    
    public String getUid() {
        return id;
    }
    
    /**
     * Set the unique identifier/UID of the transaction
     * @param id
     */
    public void setId(String id) {
        this.id = id;
    }
    
    /**
     * setTransactionId and setUid are aliases of setId.
     */
    public void setTransactionId(String id) {
        this.id = id;
    }
    
    public void setUid(String id) {
        this.id = id;
    }
    
    /**
     * Get the list of BillingItem objects that are part of the transaction.
     * @return A list of the {@link BillingItem} objects in the transaction.
     */
    public List<BillingItem> getItems() {
        return items;
    }
    
    /**
     * Set the list of BillingItem objects that are part of the transaction.
     * @param items
     */
    public void setItems(List<BillingItem> items) {
        this.items = items;
    }
    
    /**
     * Get the comment associated with the transaction.
     * @return The comment or description of the transaction.
     */
    public String getComment() {
        return comment;
    }
    
    /**
     * Set the comment or description of the transaction.
     * @param comment A description of the transaction.
     */
    public void setComment(String comment) {
        this.comment = comment;
    }
    
    /**
     * Get the state of the transaction as a string.
     * Possible strings are the following:
     * <ul>
     * <li><b>new</b>
     * <li><b>open</b>
     * <li><b>authorized</b>
     * <li><b>closed</b>
     * <li><b>canceled</b>
     * <li>an empty string for any other state.
     * </ul>
     * @return One of the aforementioned strings for the transaction.
     */
    public String getStateString() {
        return StringForState(state);
    }
    
    /**
     * Get the {@link Transaction.TransactionState} that describes the transaction.
     * @return The state of the transaction.
     */
    public TransactionState getState() {
        return state;
    }
         
    /**
     * Get the {@link Transaction.TransactionState} that describes the transaction.
     * @return The state of the transaction.
     */
    public TransactionState getStateEnum() {
        return state;
    }
    
    /**
     * @param state Pass one of the {@link Transaction.TransactionState} values.
     */
    public void setState(TransactionState state) {
        this.state = state;
    }
    
    public String getPublished() {
        return published;
    }
    
    public void setPublished(String published) {
        this.published = published;
    }
    
    /**
     * getUpdate and getUpdated read the same field, and setUpdate and setUpdated write it.
     */
    public String getUpdate() {
        return updated;
    }
    
    public void setUpdate(String update) {
        this.updated = update;
    }
    
    /**
     * Get the time and date of when the transaction was updated.
     * @return String of unparsed date/time, or "" if it was never set.
     */
    public String getUpdated() {
        return updated;
    }
    
    /**
     * Use Transaction.getUpdated() to read the updated time.
     * @param updated
     * @see #getUpdated()
     */
    public void setUpdated(String updated) {
        this.updated = updated;
    }
    
    /**
     * Create a Transaction object from the JSON object.
     * <p>
     * This parses the items and other content in the transaction information.
     * @param info The JSON data for the transaction.
     * @return A Transaction object that contains both its content and that of its BillingItems
     */
    public static Transaction createFromJson(JSONObject info) throws JSONException {
        Transaction transaction = new Transaction();
        transaction.setFromJson(info);
        return transaction;
    }
    
    /**
     * Convert String to TransactionState.
     */
    public static TransactionState StateFromString(String state) 
    {
        
        // Matching is exact and case-sensitive. Any other string, including "", gives
        // STATE_INVALID. A null argument throws NullPointerException.
        if (state.equals("authorized")) {
            return TransactionState.STATE_AUTHORIZED;
        } else if (state.equals("canceled")) {
            return TransactionState.STATE_CANCELED;
        } else if (state.equals("closed")) {
            return TransactionState.STATE_CLOSED;
        } else if (state.equals("new")) {
            return TransactionState.STATE_NEW;
        } else if (state.equals("open")) {
            return TransactionState.STATE_OPEN;
        } else {
            return TransactionState.STATE_INVALID;
        }
    }
    
    /**
     * Convert TransactionState to String. 
     */
    public static String StringForState(TransactionState state) 
    {
        // STATE_SAME has no case here, so it maps to "" like STATE_INVALID. A null state throws
        // NullPointerException at the switch.
        String result = "";
        switch (state) {
        case STATE_AUTHORIZED:
            result = "authorized";
            break;
        case STATE_CANCELED:
            result = "canceled";
            break;
        case STATE_CLOSED:
            result = "closed";
            break;
        case STATE_NEW:
            result = "new";
            break;
        case STATE_OPEN:
            result = "open";
            break;
        case STATE_INVALID:
            result = "";
            break;
        }
        return result;
    }
    
    /**
     * Auto parse JSON object.
     * 
     * @param info
     * @throws JSONException
     */
    public void setFromJson(JSONObject info) throws JSONException {
        // id and comment are optional and default to "". state, published and updated use
        // getString, which throws JSONException when the key is missing. In that case id and
        // comment have already been overwritten.
        setId(info.optString("id", ""));
        setComment(info.optString("comment", ""));
        {
            String state = info.getString("state");
            setState(StateFromString(state));
        }
        setPublished(info.getString("published"));
        setUpdated(info.getString("updated"));
        
        // items is always replaced with a new list, which is empty when "items" is absent. After a
        // successful parse, getItems never returns null.
        ArrayList<BillingItem> items = new ArrayList<BillingItem>();
        JSONArray itemsJson = info.optJSONArray("items");
        if (itemsJson != null) {
            for (int i = 0; i < itemsJson.length(); i++) {
                BillingItem item = BillingItem.createFromJson(itemsJson
                        .optJSONObject(i));

                items.add(item);
            }
        }
        this.setItems(items);
    }
    
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            // A null or empty id is left out. Every other field is always written, even when it is
            // empty.
            if (null != getId() && getId().length() != 0) {
                json.put("id", getId());
            }
            json.put("comment", getComment());
            json.put("state", getStateString());
            json.put("published", getPublished());
            json.put("updated", getUpdated());

            JSONArray jsonItems = new JSONArray();
            // A null items list is written as an empty array.
            if (null != items) {
                for (BillingItem item : items) {
                    jsonItems.put(item.toJsonObject());
                }
            }
            json.put("items", jsonItems);
            return json;
        } catch (JSONException e) {
            // A JSONException is only logged. The caller gets whatever fields were put before it.
            e.printStackTrace();
        }
        return json;
    }
    
    @PublicAPI
    public enum TransactionState {
        /** The Transaction is just created. */
        STATE_NEW,
        
        /** The transaction is authorized. */
        STATE_AUTHORIZED,
        
        /** The transaction is canceled. */
        STATE_CANCELED,
        
        /** The transaction is open, but is not yet authorized. */
        STATE_OPEN,
        
        /** The transaction is closed. */
        STATE_CLOSED,
        
        /**
         * StateFromString never returns STATE_SAME, and StringForState gives "" for both of these.
         */
        STATE_SAME,
        STATE_INVALID
    }
    
    @Override
    public Object clone() {
        Object o = null;
        try {
            // This is a shallow copy. The clone shares the same items list and BillingItem objects
            // with the original.
            o = super.clone();
        } catch(Exception ex) {
        }
        return o;
    }
    
    // TunnelTransmittable functions
    @Override
    public void updateWithJsonObjectFromTunnel(JSONObject jsonObject) {

        // This method declares no checked exceptions, so parse failures are rethrown unchecked.
        try {
            this.setFromJson(jsonObject);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toJsonStringForTunnel() {
        JSONObject jsonObject = this.toJsonObject();

        // This string is the name the tunnel payload is wrapped under, so changing it changes the
        // payload.
        final String JSON_WRAPPER_NAME = "Tranaction";
        String wrappedJson = TunnelJson.toTunnelString(JSON_WRAPPER_NAME, jsonObject);

        return wrappedJson;
    }
}
