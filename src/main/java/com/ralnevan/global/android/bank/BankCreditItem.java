/*
 * Holds one purchasable credit item (sku, display price, value, currency) and fetches the list of
 * such items from the server. The JSON constructor and toJSON map fields to either full key names
 * or one-letter compact keys, and toJSON can shorten long SKUs. getItems builds an API client from
 * the analytics manager's visit id, sends a GET for the item list and returns the parsed items or
 * an error through ItemsCallback.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.webview.AuthRetryResponseHandler;
import com.ralnevan.ww.android.network.ApiClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BankCreditItem implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * onSuccess receives the whole parsed list; onFailure receives the response handler's error or
     * an INVALID_DATA error for a malformed response.
     */
    public interface ItemsCallback {
        void onSuccess(ArrayList<BankCreditItem> items);
        void onFailure(Error e);
    }

    private String sku;
    private String price;
    private String value;
    private String currency;

    public BankCreditItem() {
        // empty
    }

    /**
     * sku, value and currency are required and throw JSONException when missing, while price uses
     * optString and becomes "" when absent. With usecompact the keys are s, d, v and c instead of
     * the full names.
     */
    public BankCreditItem(final JSONObject json, boolean usecompact)
            throws JSONException {
        setSku(json.getString(usecompact ? "s" : "sku"));
        setPrice(json.optString(usecompact ? "d"
                : "display_origin_price"));
        setValue(json.getString(usecompact ? "v" : "value"));
        setCurrency(json
                .getString(usecompact ? "c" : "currency"));
    }

    /**
     * getSku() must be non-null, because its length is read before anything is written.
     */
    public JSONObject toJSON(boolean usecompact, int skuMaxLength)
            throws JSONException {
        JSONObject obj = new JSONObject();

        String skuToUse = getSku();
        // Abbreviate very long SKUs: first half, dots, last half
        if (getSku().length() > skuMaxLength) {
            int numDots = 3;
            // Example: skuMaxLength 11 and a 20-character sku give lengthSansDots 8, so the first
            // 4 characters, three dots and the last 4 characters make an 11-character result; an
            // odd value such as 7 from a limit of 10 keeps 3 on each side, giving 9 characters.
            int lengthSansDots = skuMaxLength - numDots;
            skuToUse = getSku().substring(0, (lengthSansDots) / 2)
                    + "..."
                    + skuToUse.substring(skuToUse.length()
                            - (lengthSansDots) / 2, skuToUse.length());
        }
        obj.put(usecompact ? "s" : "sku", skuToUse);
        obj.put(usecompact ? "d" : "display_origin_price", getPrice());
        obj.put(usecompact ? "v" : "value", getValue());
        obj.put(usecompact ? "c" : "currency", getCurrency());
        return obj;
    }

    public void setSku(final String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public void setPrice(final String pric) {
        this.price = pric;
    }

    public String getPrice() {
        return price;
    }

    public void setValue(final String val) {
        this.value = val;
    }

    public String getValue() {
        return value;
    }

    public void setCurrency(final String currency) {
        this.currency = currency;
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * A network setup failure is thrown to the caller as a RuntimeException and never reaches
     * done, so callers must handle both paths.
     */
    public static void getItems(final IBankAnalyticsManager aman,
            final ItemsCallback done) {

        ApiClient client;
        try {
            client = Ralnevan.__private
                    .createNetworkRequest(aman.getStorVisitId())
                    .getApiClient(2);
        } catch (InvalidCredentialsConfigurationException e) {
            Logger.verbose("BankCreditItem", "closeTrasaction exception:" + e);
            e.printStackTrace();
            throw new RuntimeException("Credentials are invalid");
        }
        client.setBaseUrl(UrlBuilder.defaultUrl(Ralnevan.__private.getSocialConsumerSecret(), Ralnevan.getInstance().getAppKey()));
        HttpRequest request = new HttpRequest();
        request.setMethod("GET");
        // The item list query is fixed: product_id=0 and os=Android.
        request.setPath("bank/items?product_id=0&os=Android");
        client.send(request, new AuthRetryResponseHandler(client, request) {
            @Override
            public final void onSuccessObject(final JSONObject response) {
                String message = "BankCreditItem.getItems onSuccess "
                        + response.toString();
                Logger.debug("BankCreditItem", message);
                JSONArray items;
                try {
                    items = response.getJSONArray("items");
                    ArrayList<BankCreditItem> credititems = new ArrayList<BankCreditItem>();
                    // Items are parsed with full key names; one malformed entry sends INVALID_DATA
                    // to onFailure, and no partial list is delivered.
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        credititems.add(new BankCreditItem(item, false));
                    }
                    done.onSuccess(credititems);
                } catch (JSONException e) {
                    e.printStackTrace();
                    done.onFailure(new Error(ErrorMap.INVALID_DATA, e));
                }
            }

            @Override
            public final void onError(final Error error, final JSONObject errorBlock) {
                // Errors from the response handler are passed to the callback unchanged.
                done.onFailure(error);
            }
        });
    }

}
