/*
 * Sends reward requests to the social API root and reports every result through a callback rather
 * than by return value or exception. Each method first checks initialization, builds an API client
 * whose base URL is the root for the consumer and app keys, then sets a method and path on an
 * HttpRequest and sends it with a JSON handler. redeemRewardCode also needs a logged-in user and
 * posts the code as a form field; getActiveCampaigns needs no session. The handlers turn the
 * answer object into a user or into a list of campaigns.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.CommonAPIBase;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.us.android.data.RewardCampaign;
import com.ralnevan.ww.android.network.ApiClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.FormParams;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reward codes and the game's active reward campaigns, below the social API's root
 * ("rewards/redeem" and "rewards/campaigns"). Every outcome goes to the callback.
 */
public final class Reward {

    public interface IRedeemRewardCodeCallback {
        /**
         * On success inviter is the user who handed out the code, offerId the offer it grants and
         * text the text to show for it. On error they are null, 0 and null.
         */
        void onComplete(SimpleAPIStatus status, Error error, User inviter, int offerId, String text);
    }

    public interface IGetActiveCampaignsCallback {
        void onComplete(SimpleAPIStatus status, Error error, List<RewardCampaign> campaigns);
    }

    /**
     * Redeems code for the current user: POST rewards/redeem with the form field "code". The
     * answer carries "inviter" (a user), "offer_id" and "text".
     */
    public static void redeemRewardCode(String code, final IRedeemRewardCodeCallback callback) {
        // Errors before the request still fill every callback argument, with the same null, 0 and
        // null as a failed response.
        if (!Ralnevan.isInitialized()) {
            callback.onComplete(SimpleAPIStatus.error, CommonAPIBase.__private.notInitializedError(), null, 0, null);
            return;
        }
        // Redeeming is tied to the current user, so it stops here without a session.
        if (!Ralnevan.__private.isLoggedIn()) {
            callback.onComplete(SimpleAPIStatus.error, CommonAPIBase.__private.invalidSessionError(), null, 0, null);
            return;
        }
        try {
            ApiClient apiClient = Ralnevan.__private.createDefaultNetworkRequest().getApiClient(1);
            // The root URL is only the base; the path set below names the endpoint.
            apiClient.setBaseUrl(UrlBuilder.rootUrl(Ralnevan.__private.getSocialConsumerKey(),
                    Ralnevan.getInstance().getAppKey()));
            HttpRequest httpRequest = new HttpRequest();
            httpRequest.setMethod("POST");
            httpRequest.setPath("rewards/redeem");
            // The code travels as a form field, not in the URL or as JSON.
            FormParams body = new FormParams();
            body.add("code", code);
            httpRequest.setBody(body);
            apiClient.send(httpRequest, new JsonHttpResponseHandler() {

                @Override
                public void onSuccessObject(JSONObject response) {
                    Logger.debug("Reward", "redeemRewardCode - response: " + response);
                    JSONObject inviterJson = response.optJSONObject("inviter");
                    // A missing or non-object inviter gives a null user, not an error.
                    User inviter = inviterJson != null ? User.createFromJson(inviterJson) : null;
                    // optInt and optString give 0 and an empty string when offer_id or text is
                    // absent, so a success can carry those defaults.
                    callback.onComplete(SimpleAPIStatus.success, null, inviter, response.optInt("offer_id"),
                            response.optString("text"));
                }

                @Override
                public void onError(Error error, JSONObject response) {
                    // The response body is not read; only the handler's error is passed on.
                    callback.onComplete(SimpleAPIStatus.error, error, null, 0, null);
                }
            });
        } catch (InvalidCredentialsConfigurationException e) {
            // The configuration failure is logged at debug level and reported as
            // INVALID_CONFIGURATION with the exception attached.
            Logger.debug("Reward", "Invalid config", e);
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_CONFIGURATION, e), null, 0, null);
        }
    }

    /**
     * Lists the game's active campaigns: GET rewards/campaigns, answered with a "campaigns" array.
     */
    public static void getActiveCampaigns(final IGetActiveCampaignsCallback callback) {
        // Campaigns are read without a session; only initialization is checked.
        if (!Ralnevan.isInitialized()) {
            callback.onComplete(SimpleAPIStatus.error, CommonAPIBase.__private.notInitializedError(), null);
            return;
        }
        try {
            ApiClient apiClient = Ralnevan.__private.createDefaultNetworkRequest().getApiClient(1);
            apiClient.setBaseUrl(UrlBuilder.rootUrl(Ralnevan.__private.getSocialConsumerKey(),
                    Ralnevan.getInstance().getAppKey()));
            HttpRequest httpRequest = new HttpRequest();
            httpRequest.setMethod("GET");
            httpRequest.setPath("rewards/campaigns");
            apiClient.send(httpRequest, new JsonHttpResponseHandler() {

                @Override
                public void onSuccessObject(JSONObject response) {
                    List<RewardCampaign> campaigns = new ArrayList<RewardCampaign>();
                    JSONArray array = response.optJSONArray("campaigns");
                    // No campaigns array yields an empty list with success status; non-object
                    // entries are skipped, so [{...}, null, {...}] gives two campaigns.
                    for (int i = 0; array != null && i < array.length(); i++) {
                        if (array.optJSONObject(i) != null) {
                            RewardCampaign campaign = new RewardCampaign();
                            // Each campaign starts empty and is filled from its JSON object before
                            // it is added.
                            campaign.setFromJson(array.optJSONObject(i));
                            campaigns.add(campaign);
                        }
                    }
                    callback.onComplete(SimpleAPIStatus.success, null, campaigns);
                }

                @Override
                public void onError(Error error, JSONObject response) {
                    callback.onComplete(SimpleAPIStatus.error, error, null);
                }
            });
        } catch (InvalidCredentialsConfigurationException e) {
            Logger.debug("Reward", "Invalid config", e);
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_CONFIGURATION, e), null);
        }
    }
}
