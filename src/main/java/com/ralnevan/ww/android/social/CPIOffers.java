/*
 * Calls the social API for install offers and hands every outcome to a caller's callback.
 * getProducts checks that the SDK is initialized, builds an API client aimed at the products URL,
 * sends a GET and turns each object in the answer's products array into a CPIProduct. acceptOffer
 * also needs a logged-in user and delegates to CpiService, forwarding its status and error
 * unchanged. A configuration problem while building or sending the request ends in an error
 * callback instead of an exception.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.CommonAPIBase;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.us.android.data.CPIProduct;
import com.ralnevan.ww.android.network.ApiClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The games offered for install (CPI offers): the list of products and the acceptance of one.
 */
public final class CPIOffers {

    public interface IGetProductsCallback {
        void onComplete(SimpleAPIStatus status, Error error, List<CPIProduct> products);
    }

    public interface IAcceptOfferCallback {
        void onComplete(SimpleAPIStatus status, Error error);
    }

    /**
     * GET cpi/products, answered with a "products" array.
     */
    public static void getProducts(final IGetProductsCallback callback) {
        // Without initialization there is no key or client to build, so the error goes through the
        // callback and no request is made.
        if (!Ralnevan.isInitialized()) {
            callback.onComplete(SimpleAPIStatus.error, CommonAPIBase.__private.notInitializedError(), null);
            return;
        }
        try {
            ApiClient apiClient = Ralnevan.__private.createDefaultNetworkRequest().getApiClient(1);
            // The products URL is the whole target, so the request sets no path.
            apiClient.setBaseUrl(UrlBuilder.cpiProductsUrl(Ralnevan.__private.getSocialConsumerKey(),
                    Ralnevan.getInstance().getAppKey()));
            HttpRequest httpRequest = new HttpRequest();
            httpRequest.setMethod("GET");
            apiClient.send(httpRequest, new JsonHttpResponseHandler() {

                @Override
                public void onSuccessObject(JSONObject response) {
                    List<CPIProduct> products = new ArrayList<CPIProduct>();
                    JSONArray array = response.optJSONArray("products");
                    // A missing or non-array products field leaves the list empty and still
                    // reports success.
                    for (int i = 0; array != null && i < array.length(); i++) {
                        // Entries that are not objects are skipped: for [{...}, 5, {...}] the list
                        // gets two products.
                        if (array.optJSONObject(i) != null) {
                            CPIProduct product = new CPIProduct();
                            product.setFromJson(array.optJSONObject(i));
                            products.add(product);
                        }
                    }
                    callback.onComplete(SimpleAPIStatus.success, null, products);
                }

                @Override
                public void onError(Error error, JSONObject response) {
                    callback.onComplete(SimpleAPIStatus.error, error, null);
                }
            });
        } catch (InvalidCredentialsConfigurationException e) {
            Logger.debug("CPIOffers", "Invalid config", e);
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_CONFIGURATION, e), null);
        }
    }

    /**
     * Accepting an offer is the "click" ping of CpiService for the current user, with the cpi type
     * "products".
     */
    public static void acceptOffer(CPIProduct product, final IAcceptOfferCallback callback) {
        if (!Ralnevan.isInitialized()) {
            callback.onComplete(SimpleAPIStatus.error, CommonAPIBase.__private.notInitializedError());
            return;
        }
        // The ping names the current user's id, so a missing session ends with an invalid session
        // error before any call.
        if (!Ralnevan.__private.isLoggedIn()) {
            callback.onComplete(SimpleAPIStatus.error, CommonAPIBase.__private.invalidSessionError());
            return;
        }
        // The offer is identified by its offer id; the "click" action and "products" type are the
        // same for every acceptance.
        CpiService.requestCpiStatus(Ralnevan.__private.createDefaultNetworkRequest(),
                Ralnevan.__private.getSocialConsumerKey(), Ralnevan.getInstance().getAppKey(), "click",
                product.getOfferId(), Ralnevan.__private.getSession().getCurrentUser().getId(), "products",
                new CpiService.StatusCallback() {
                    @Override
                    public void onResult(SimpleAPIStatus status, Error error) {
                        callback.onComplete(status, error);
                    }
                });
    }
}
