// Stand-in for FacebookError of Facebook's old Android SDK (com.facebook.android): the error that
// a request reports when Facebook cannot answer it.
package com.facebook.android;

public class FacebookError extends RuntimeException {

    public FacebookError(String message) {
        super(message);
    }
}
