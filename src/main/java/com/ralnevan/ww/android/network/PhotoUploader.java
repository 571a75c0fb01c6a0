/*
 * Replaces a user's photo in two requests: a DELETE on users/{userId}/photo, then a multipart POST
 * to the same path. The POST is sent from inside the DELETE's success callback, so the upload
 * starts only after the delete has answered with an object. Each step uses an anonymous
 * JsonHttpResponseHandler that forwards errors and failures to the caller's ResponseHandler, and
 * the final success passes that handler the photo_url string. The body comes from photoFile when
 * it is set, otherwise from photoStream under fileName.
 */
package com.ralnevan.ww.android.network;

import com.ralnevan.ww.android.network.util.MultipartBody;

import java.io.File;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class PhotoUploader {
    private File photoFile;
    private ApiClient client;
    private String userId;
    /**
     * Receives the single final outcome: onSuccess with the photo URL, onError with the error and
     * the JSON text, or onFailure.
     */
    private ResponseHandler callback;
    private String fileName;
    private InputStream photoStream;

    public PhotoUploader(ApiClient client, String userId, File photoFile, ResponseHandler callback) {
        this.client = client;
        this.userId = userId;
        this.photoFile = photoFile;
        this.callback = callback;
    }

    public final void uploadPhoto() {
        this.deletePhoto(new JsonHttpResponseHandler() {

            @Override
            public final void onSuccessObject(JSONObject response) {
                try {
                    // A response without a boolean "success" makes getBoolean throw, and the outer
                    // catch turns that into onFailure with the exception message.
                    if (!response.getBoolean("success")) {
                        callback.onFailure(new Throwable(response.getString("error_msg")),
                                        response.getString("error_msg"));
                        return;
                    }

                    HttpRequest request = new HttpRequest();
                    request.setMethod("POST");
                    request.setPath("users/" + userId + "/photo");

                    MultipartBody body = new MultipartBody();
                    if (photoFile != null) {
                        body.addFile("photo", photoFile);
                    } else {
                        body.addStream("photo", fileName, photoStream);
                    }

                    request.setBody(body);
                    // Sent only after the delete succeeded. Its handler mirrors the outer one but
                    // also reads photo_url, so a reply that lacks it ends in onFailure too.
                    client.send(request, new JsonHttpResponseHandler() {
                        @Override
                        public final void onSuccessObject(JSONObject response) {
                            try {
                                if (!response.getBoolean("success")) {
                                    callback.onFailure(new Throwable(response.getString("error_msg")),
                                                    response.getString("error_msg"));
                                    return;
                                }

                                callback.onSuccess(response.getString("photo_url"));

                            } catch (JSONException ex) {
                                ex.printStackTrace();
                                callback.onFailure(ex, ex.getMessage());
                            }
                        }

                        @Override
                        public final void onError(com.ralnevan.global.android.lang.Error e, JSONObject responseBody) {
                            // The caller's onError takes the body as text, so the JSON object is
                            // passed in its string form.
                            callback.onError(e, responseBody.toString());
                        }

                        @Override
                        public final void onFailure(Throwable e, String responseBody) {
                            callback.onFailure(e, responseBody);
                        }
                    });

                } catch (JSONException ex) {
                    ex.printStackTrace();
                    callback.onFailure(ex, ex.getMessage());
                }
            }

            @Override
            public final void onError(com.ralnevan.global.android.lang.Error e, JSONObject responseBody) {
                callback.onError(e, responseBody.toString());
            }

            @Override
            public final void onFailure(Throwable e, String responseBody) {
                callback.onFailure(e, responseBody);
            }
        });
    }

    /**
     * Public so callers can delete a photo on its own; uploadPhoto passes its own handler here as
     * the first step.
     */
    public final void deletePhoto(JsonHttpResponseHandler callback) {

        HttpRequest request = new HttpRequest();
        request.setMethod("DELETE");
        request.setPath("users/" + userId + "/photo");
        client.send(request, callback);
    }
}
