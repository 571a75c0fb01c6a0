package com.ralnevan.ww.android.network;

/**
 * Callbacks of one request, run on the main thread. A 2xx answer goes to onSuccess with the body.
 * A transport error or any other status goes to onFailure(Throwable, String): the body is null
 * when no answer was read, and for a status the Throwable is an HttpResponseException that carries
 * it. onFinish runs last in both cases. Every default does nothing, except that
 * onFailure(Throwable, String) hands on to onError(Throwable, String).
 */
public abstract class ResponseHandler {

    public void onSuccess(String responseBody) {
    }

    public void onFailure(Throwable error, String responseBody) {
        onError(error, responseBody);
    }

    public void onFailure(Throwable error) {
    }

    public void onError(Throwable error, String responseBody) {
    }

    public void onParseFailure(Throwable error, String responseBody) {
    }

    public void onFinish() {
    }
}
