package com.ralnevan.global.android.social.common;

import android.app.Activity;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.ww.android.network.ApiClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.RequestParams;
import com.ralnevan.ww.android.network.util.UrlBuilder;
import com.ralnevan.ww.android.social.AuthService;

import org.json.JSONArray;
import org.json.JSONObject;

/** Interface for all Auth methods. This class is used by social classes for operations like 
 *  authentication, upgrade etc.
 */
@PublicAPI
public final class Auth extends CommonAPIBase
{

	/**
	 * Interface to validade Ralnevan ID authorization token and create a session for current user.
	 */
	@PublicAPI
	public interface IAuthorizeTokenCallback {
	    /**
	     * On success verifier carries the string from the token handler; on error it is null.
	     */
	    public void onComplete (SimpleAPIStatus status, Error error, String verifier);
	}
	
	/**
	 * Interface to default callback method.
	 */
	@PublicAPI
	public interface IUpgradeGuestUserCallback {
	    public void onComplete (SimpleAPIStatus status, Error error);
	}
	
	/**
	 * Interface to callback inovcation when getting facebook user details.
	 */
	@PublicAPI
	public interface IGetFacebookUserDetailsCallback {
	    public void onComplete (SimpleAPIStatus status, Error error, JSONObject userDetails);
	}
	
	/**
	 * Interface to callback invocation when upgrading guest user with facebook.
	 */
	@PublicAPI
	public interface IUpgradeGuestUserWithFacebookCallback {
	    public void onComplete (SimpleAPIStatus status, Error error);
	}
	
	/**
	 * Interface to callback invocation when executing user upgrade.
	 */
	@PublicAPI
	public interface IExecuteUserUpgradeCallback {
	    public void onComplete (CancelableAPIStatus status, Error error);
	}
	
	/**
	 * Authorize the given token.
	 *
     * @param token the token to authorize.
     * @param responseHandler callback to be executed when the authorization completes.
     */
	public static void authorizeToken (
			String token, 
			IRalnevanHttpResponseHandler.OnAuthorizeTokenResponseHandler responseHandler) {
	    
	    // check that there is a valid session
	    if (!__private.isLoggedIn()) {
	        // No network request is made without a valid session; the handler gets the
	        // invalid-session error instead.
	        responseHandler.onError(__private.invalidSessionError());
	        return;
        }
	    
	    // Only InvalidParameterException is converted here; it becomes an invalid-argument error
	    // with the exception as cause.
	    try {
    		AuthService.authorizeToken(
    				token,
    				Ralnevan.__private.createDefaultNetworkRequest(),
					Ralnevan.__private.getSocialConsumerKey(),
    				Ralnevan.getInstance().getAppKey(),
    				responseHandler);
	    } catch (InvalidParameterException e) {
            Error error = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT);
            error.setCause(e);
            Logger.error("Auth", error.getDescription(), error);
            responseHandler.onError(error);
            return;
	    }

	}
	
	/**
	 * Authorize the given token.
	 */
	public static void authorizeToken (String token, final IAuthorizeTokenCallback onComplete) {
	    // Maps the handler's two outcomes onto the status callback; error is null on success.
	    authorizeToken(token, new IRalnevanHttpResponseHandler.OnAuthorizeTokenResponseHandler() {
            @Override
            public void onComplete(String validApiToken) {
                onComplete.onComplete(SimpleAPIStatus.success, null, validApiToken);
            }
            
            @Override
            public void onError(Error error) {
                onComplete.onComplete(SimpleAPIStatus.error, error, null);
            }
	    });
	}
	
	/**
	 * Upgrades the current guest user to a registered user.
	 *
     * @param nickname nickname to be set for user.
     * @param password password to be set for user.
     * @param emailAddress email address to be set for user.
     * @param optIn to be opt in for Ralnevan communications?
     * @param onComplete block to be execute when the upgrade completes.
	 */
	public static void upgradeGuestUser (
			String nickname, 
			String password,
			final String emailAddress, 
			final int optIn, 
			final IUpgradeGuestUserCallback onComplete) {
        // check that there is a user signed in
        final MBUUser user = (MBUUser) Ralnevan.__private.getSession().getCurrentUser();
        // No signed-in user ends the call with MISSING_DATA before any request is built.
        if (user == null) {
            onComplete.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA));
            return;
        }

	    // only guest users (grade 1) can upgrade
        if (user.getGrade() != 1) {
            onComplete.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_DATA));
            return;
        }
	    
        // Final copies are needed because the anonymous response handler below captures these
        // values.
        final String nicknameValue = nickname;
        final String passwordValue = password;  
        
        try {
            // Build parameters for the request
            RequestParams params = new RequestParams();
            params.put("gamertag", nicknameValue);
            // optIn is sent as its decimal string, e.g. 1 becomes "1".
            params.put("opt_in", ""+optIn);
            params.put("password", passwordValue);
            // The confirmation field is always sent equal to the password, so the two can never
            // mismatch.
            params.put("password_confirmation", passwordValue);
            
            // check email id
            if (emailAddress != null  &&  emailAddress.length() > 0) {
                params.put("email", emailAddress);
            }
            
            // creating api client
            final ApiClient handler = Ralnevan.__private.createDefaultNetworkRequest().getApiClient(1);
            
            // setting base url    
            handler.setBaseUrl(
                    UrlBuilder.usersUrl(
                            Ralnevan.__private.getSocialConsumerKey(), 
                            Ralnevan.getInstance().getAppKey()));
           
            // reconstructing the path     
            StringBuilder pathBuilder = new StringBuilder();
            // The path is "/" followed by the user id, e.g. "/42", relative to the users base URL.
            pathBuilder.append('/');
            pathBuilder.append(user.getId());
            
            // HTTP PUT request to upgrade guest user
            HttpRequest request = new HttpRequest();
            request.setMethod("PUT");
            request.setPath(pathBuilder.toString());
            request.setBody(params);
            
            // execute request
    		handler.send(request, new JsonHttpResponseHandler() {
                @Override
                public void onSuccessObject(JSONObject response) {
                    Logger.debug("RalnevanJsonHttpResponseHandler", "UpgradeGuestUser Success: " + response.toString());
                    // Local user fields change only after the server returns an object, so any
                    // failure leaves the cached user a guest.
                    user.setGamertag(nicknameValue);
                    user.setNickname(nicknameValue);
                    user.setEmail(emailAddress);
                    // Any nonzero optIn counts as opted in, e.g. 2 gives true.
                    user.setOptIn((optIn != 0) ? true : false);
                    user.setPassword(passwordValue);
                    // grade 2: upgraded user
                    user.setGrade(2);
                    onComplete.onComplete(SimpleAPIStatus.success, null);
                }
    
                @Override
                public void onSuccessArray(JSONArray response) {
                    // An array body is not the expected shape, so it is reported as an error and
                    // the user is left unchanged.
                    onComplete.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE));
                }

    		    @Override
    		    public void onError(Error error, JSONObject ex) {
    		        onComplete.onComplete(SimpleAPIStatus.error, error);
    		    }
    		    
    		    @Override
    		    public void onFailure(Throwable e, String responseBody) {
    		        // Every transport failure is reported as NETWORK_UNAVAILABLE, whatever the
    		        // throwable was.
    		        onComplete.onComplete (SimpleAPIStatus.error, new Error(ErrorMap.NETWORK_UNAVAILABLE));
    		    }
    		});
        } catch (InvalidCredentialsConfigurationException e) {
            // Credentials problems surface as INVALID_CONFIGURATION, with the exception attached.
            onComplete.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_CONFIGURATION, e));
        }
	}
	
	/**
     * Gets the Facebook details of the user.
     */
	public static void getFacebookUserDetails (final IGetFacebookUserDetailsCallback onComplete) {
	    FacebookSession.getUserDetails(onComplete);
	}
	
	/**
     * Upgrade guest user with facebook.
     */
	public static void upgradeGuestUserWithFacebook (
	        String nickname, 
	        int optIn, 
	        final IUpgradeGuestUserWithFacebookCallback onComplete) {
	    FacebookSession.upgradeGuestUser(nickname, optIn, onComplete);
	}
	
	/**
     * Executes the SDK's user upgrade flow.
     */
	public static void executeUserUpgrade (
	        final Activity activity,
	        final IExecuteUserUpgradeCallback onComplete) {
	    // The logged-in User is ignored; the callback only gets success, cancel or error.
	    Ralnevan.__private.showUpgradeDialog(activity, new IRalnevanHttpResponseHandler.OnLoginResponseHandler () {
            @Override
            public void onComplete(User user) {
                onComplete.onComplete(CancelableAPIStatus.success, null);
            }

            @Override
            public void onCancel() {
                onComplete.onComplete(CancelableAPIStatus.cancel, null);
            }

            @Override
            public void onError(Error error) {
                onComplete.onComplete(CancelableAPIStatus.error, error);
            }
	    });
	}

}
