/*
 * Turns an HTTP response body into JSON and routes it to typed callbacks. onSuccess parses the
 * text and sends objects the server flags as errors to onError as a ServerError, other objects to
 * onSuccessObject, arrays to onSuccessArray, and text that does not parse to onFailure. Subclasses
 * must implement onError and override whichever of onSuccessObject or onSuccessArray they expect,
 * because the defaults report INVALID_DATA. onFailure maps transport failures onto onError:
 * SERVER_ERROR when a body came back, NETWORK_UNAVAILABLE when none did.
 */
package com.ralnevan.ww.android.network;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.ServerError;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.ww.android.network.util.CallbackGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class JsonHttpResponseHandler extends ResponseHandler {
    /**
     * Set only by the one-argument constructor and read only in onFinish; the no-argument
     * constructor leaves it null.
     */
    private Object target;

    public JsonHttpResponseHandler(Object target) {
        super();
        this.target = target;
    }

    public JsonHttpResponseHandler() {
        super();
    }

    @Override
    public void onSuccess(String responseBody) {
        Logger.debug("RalnevanJsonHttpResponseHandler", "onSuccess");
        // The catch also covers the getInt and getString calls below, so an error object that
        // lacks error_msg or has a non-numeric error lands in onFailure with the raw body; e.g.
        // {"error": true} passes isErrorResponse, but getInt then throws.
        try {
            // The tokener reads only the first JSON value. A bare string or number matches neither
            // of the first two branches below, and is reported as INVALID_DATA.
            Object response = JsonHttpResponseHandler.parseJson(responseBody);
            if (response instanceof JSONObject) {
                JSONObject jsonResponse = (JSONObject) response;
                if (JsonHttpResponseHandler.isErrorResponse(jsonResponse)) {
                    if (jsonResponse.has("error")) {
                        int errorCode = jsonResponse.getInt("error");
                        String errorMsg = jsonResponse.getString("error_msg");
                        onError(new ServerError(errorCode, errorMsg), jsonResponse);
                    } else if (jsonResponse.has("Error")) {
                        JSONObject error = jsonResponse.getJSONObject("Error");
                        // Code is read as a string and then parsed, so a non-numeric Code throws
                        // NumberFormatException, which the JSONException catch below does not
                        // handle.
                        int errorCode = Integer.parseInt(error.getString("Code"));
                        String errorMsg = error.getString("Message");
                        onError(new ServerError(errorCode, errorMsg), jsonResponse);
                    } else {
                        // Reached for e.g. {"success": false} with no error fields, which gives
                        // code 0 and the whole object's text as the message.
                        onError(new ServerError(0, jsonResponse.toString()), jsonResponse);
                    }
                } else {
                    onSuccessObject((JSONObject) response);
                }
            } else if (response instanceof JSONArray) {
                onSuccessArray((JSONArray) response);
            } else {
                // A literal null body also lands here, since nextValue returns JSONObject.NULL
                // rather than a JSONObject; an empty body instead throws and goes to onFailure.
                onError(new Error(ErrorMap.INVALID_DATA, new RuntimeException(
                                "Unexpectedly received a non-object, non-array response")), new JSONObject());
            }
        } catch (JSONException plainText) {
            Logger.error("RalnevanJsonHttpResponseHandler",
                            "fail to parse the response to JSON Object from the server response: " + responseBody);
            // With a non-null body, onFailure parses it again, fails again and reports
            // SERVER_ERROR carrying that second JSONException.
            onFailure(plainText, responseBody);
        }
    }

    public void onSuccessObject(JSONObject response) {
        Logger.error("RalnevanJsonHttpResponseHandler", "onSuccess - got unexpected object.");
        onError(new Error(ErrorMap.INVALID_DATA, new RuntimeException(
                                        "Unexpectedly received an object response")), response);
    }

    public void onSuccessArray(JSONArray response) {
        Logger.error("RalnevanJsonHttpResponseHandler", "onSuccess - got unexpected array.");
        try {
            // The array is wrapped under the key "array" because onError accepts only a
            // JSONObject; the catch falls back to an empty object.
            onError(new Error(ErrorMap.INVALID_DATA,
                            new RuntimeException("Unexpectedly received an object response")),
                            new JSONObject().put("array", response));
        } catch (JSONException e) {
            onError(new Error(ErrorMap.INVALID_DATA,
                            new RuntimeException("Unexpectedly received an object response")),
                            new JSONObject());
        }
    }

    /**
     * Every call from this class passes a non-null JSONObject, empty when there is nothing to
     * report, so implementations can use errResponse without a null check.
     */
    public abstract void onError(Error error, JSONObject errResponse);

    @Override
    public void onFailure(Throwable e, String errResponse) {
        Logger.error("RalnevanJsonHttpResponseHandler", "onFailure called with responseBody: " + errResponse, e);
        // A null body is taken as no response at all; any non-null body, even plain text, counts
        // as a server reply.
        if (errResponse != null) {
            try {
                Object response = JsonHttpResponseHandler.parseJson(errResponse);
                if (response instanceof JSONObject) {
                    JSONObject jsonResponse = (JSONObject) response;
                    onError(new Error(ErrorMap.SERVER_ERROR), jsonResponse);
                } else {
                    onError(new Error(ErrorMap.SERVER_ERROR), new JSONObject());
                }
            } catch (JSONException plainText) {
                Logger.error("RalnevanJsonHttpResponseHandler",
                                "fail to parse the response to JSON Object from the server response: " + errResponse);
                onError(new Error(ErrorMap.SERVER_ERROR, plainText), new JSONObject());
            }
        } else {
            onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, e), new JSONObject());
        }
    }

    @Override
    public final void onFinish() {
        if (this.target instanceof CallbackGroup) {
            CallbackGroup callbackgroup = ((CallbackGroup) this.target);
        }
    }

    /**
     * Checks keys in priority order: "success" (error when false), then "error" (error when true or a number),
     * then any "Error" key. If the value is neither a boolean nor the string "true" or "false",
     * getBoolean throws and the object counts as a success.
     */
    private static boolean isErrorResponse(JSONObject response) {

        try {
            if (response.has("success")) {
                return !response.getBoolean("success");
            } else if (response.has("error")) {
                // The Number test comes first, so any numeric error counts: {"error": 0} is an
                // error, while {"error": false} is not.
                return response.get("error") instanceof Number || response.getBoolean("error");
            } else if (response.has("Error")) {
                return true;
            }
        } catch (JSONException e) {
            // getBoolean throws a JSONException, but parsing of the rest of
            // the object was OK
        }
        return false;
    }

    private static Object parseJson(String json) throws JSONException {
        return new JSONTokener(json).nextValue();
    }

}
