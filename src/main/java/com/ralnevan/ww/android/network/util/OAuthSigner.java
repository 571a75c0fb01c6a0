/*
 * Produces an OAuth 1.0 Authorization header signed with HMAC-SHA1. buildAuthorizationHeader calls
 * collectParams, which URL-encodes the request parameters and appends the oauth_* parameters.
 * collectParams then builds the signature base string through buildSignatureBase and signs it with
 * HmacSigner, keyed by the consumer secret and token secret from the Credentials. The header lists
 * the oauth parameters plus the signature. The first header built is cached in authHeader and
 * returned by later calls whatever their arguments, so one instance serves one request.
 */
package com.ralnevan.ww.android.network.util;

import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import java.util.concurrent.TimeUnit;

public final class OAuthSigner {

    private static final SecureRandom RANDOM = new SecureRandom();

    private Credentials credentials;
    private String authHeader;
    private String timestamp;
    private String nonce;
    /**
     * Holds the request and oauth parameters, then the signature, and is sorted in place by
     * buildSignatureBase; signedParams holds only the oauth parameters and the signature, in
     * header order.
     */
    private ArrayList<Pair<String, String>> encodedParams = new ArrayList<Pair<String, String>>();
    private ArrayList<Pair<String, String>> signedParams = new ArrayList<Pair<String, String>>();

    public OAuthSigner(Credentials credentials) {
        this.credentials = credentials;
        this.authHeader = null;
        this.nonce = null;
    }

    /**
     * Build an authorization header expected by the OAuth security scheme.
     *
     * @param httpMethod HTTP verb of the request
     * @param baseUrl URI to be invoked of the request
     * @param params request parameters
     * @return authorization header string
     */
    public final String buildAuthorizationHeader(String httpMethod, String baseUrl,
                    ArrayList<Pair<String, String>> params) {

        // Only the first call builds the header; later calls skip this block and return the cached
        // string, even for a different method, URL or parameter list.
        if (this.authHeader == null) {
            this.authHeader = null;
            this.encodedParams = new ArrayList<Pair<String, String>>();
            this.signedParams = new ArrayList<Pair<String, String>>();

            this.collectParams(httpMethod, baseUrl, params);

            this.authHeader = "OAuth ";
            int index = 0;
            try {
                for (Pair<String, String> p : signedParams) {
                    String encodedParamName = p.first;
                    String encodedParamValue = p.second;
                    if (index != 0) {
                        this.authHeader = authHeader + ",";
                    }
                    // Values are URL-encoded here on top of the encoding from collectParams. The
                    // signature is stored unencoded and is encoded only here, so a Base64 '+', '/'
                    // or '=' becomes %2B, %2F or %3D.
                    this.authHeader = authHeader + encodedParamName + "=\""
                                    + java.net.URLEncoder.encode(encodedParamValue, "UTF-8") + "\"";
                    index++;
                }
            } catch (UnsupportedEncodingException uex) {
                Logger.error("OAuth", "UnsupportedEncodingException", uex);
            }
        }

        return this.authHeader;
    }

    private void collectParams(String httpMethod, String baseUrl, ArrayList<Pair<String, String>> params) {
        try {
            // encode incoming names and values
            for (Pair<String, String> p : params) {
                String encodedName = p.first;
                String encodedValue = p.second;
                // A null value stays null and later shows up as the text null in the signature
                // base; e.g. the pair (x, null) contributes x=null.
                if (p.second != null) {
                    encodedValue = java.net.URLEncoder.encode(encodedValue, "UTF-8");
                }

                this.encodedParams.add(new Pair<String, String>(java.net.URLEncoder.encode(encodedName, "UTF-8"),
                                encodedValue));
            }

            // the order of signedParams is the order of the header entries
            this.signedParams.add(new Pair<String, String>("oauth_consumer_key", java.net.URLEncoder.encode(
                            this.credentials.getConsumerKey(), "UTF-8")));

            this.signedParams.add(new Pair<String, String>("oauth_nonce", java.net.URLEncoder.encode(generateNonce(),
                            "UTF-8")));

            this.signedParams.add(new Pair<String, String>("oauth_signature_method", java.net.URLEncoder.encode(
                            "HMAC-SHA1", "UTF-8")));

            // Uses the timestamp field when it is set, otherwise the current time in whole
            // seconds; e.g. 5,999 ms since the epoch gives "5".
            this.signedParams
                            .add(new Pair<String, String>("oauth_timestamp", java.net.URLEncoder.encode(
                                            timestamp != null ? timestamp : Long.toString(TimeUnit.SECONDS.convert(
                                                            new Date().getTime(), TimeUnit.MILLISECONDS)), "UTF-8")));

            // URLEncoder.encode throws NullPointerException on null, so the token and the consumer
            // key must be non-null; Credentials starts the consumer key as null and the token as
            // an empty string.
            this.signedParams.add(new Pair<String, String>("oauth_token", java.net.URLEncoder.encode(
                            this.credentials.getOAuthToken(), "UTF-8")));

            this.signedParams.add(new Pair<String, String>("oauth_version", java.net.URLEncoder.encode("1.0", "UTF-8")));

            // now compute the hmac over all the incoming + oauth security
            // params
            for (Pair<String, String> pair : signedParams) {
                // The oauth parameters are copied into encodedParams so the signature covers them
                // along with the request parameters.
                this.encodedParams.add(pair);
            }

            String signatureBase = buildSignatureBase(httpMethod, baseUrl, this.encodedParams);
            // The HMAC key is the two secrets joined by '&' with no encoding; e.g. secret cs and
            // an empty token secret give cs&.
            Pair<String, String> signature = new Pair<String, String>("oauth_signature", HmacSigner.sign(
                            this.credentials.getConsumerSecret() + "&" + this.credentials.getOAuthTokenSecret(),
                            signatureBase));

            // add the signature to the end of the parameters
            this.encodedParams.add(signature);
            // Appended after signing, so the signature is never part of its own base string.
            this.signedParams.add(signature);
        } catch (UnsupportedEncodingException uex) {
            uex.printStackTrace();
        }
    }

    /**
     * Sorts the list it is given in place, so encodedParams stays in sorted order after this
     * returns.
     */
    private String buildSignatureBase(String httpMethod, String baseUrl,
                    ArrayList<Pair<String, String>> encodedAndSortedParams) {

        // first build a base string from normalized parameters
        String paramString = "";

        Collections.sort(encodedAndSortedParams, new Comparator<Pair<String, String>>() {
            @Override
            public int compare(Pair<String, String> one, Pair<String, String> two) {
                // Comparing name, a space, then value orders by name first even when one name is a
                // prefix of another: (a, z) comes before (ab, c) because the space sorts below b.
                return (one.first + " " + one.second).compareTo(two.first + " " + two.second);
            }
        });

        int nParamsNum = 0;
        for (Pair<String, String> p : encodedAndSortedParams) {
            if (nParamsNum != 0) {
                paramString += "&";
            }
            String encodedParamName = p.first;
            String encodedParamValue = p.second;
            paramString += (encodedParamName + "=" + encodedParamValue);
            nParamsNum++;
        }

        String signatureBase = "";

        try {
            // method, URL and parameter string are each URL-encoded and joined by "&"
            signatureBase = java.net.URLEncoder.encode(httpMethod, "UTF-8") + "&";
            signatureBase += java.net.URLEncoder.encode(baseUrl, "UTF-8") + "&";
            // Turns URLEncoder's form encoding into percent-encoding: a '+' from a space becomes
            // %20 and '*' becomes %2A. The whole string is then encoded again, so a value a b ends
            // up as a%2520b in the base string.
            paramString = paramString.replaceAll("\\+", "\\%20").replaceAll("!", "\\%21")
                            .replaceAll("\\*", "\\%2A").replaceAll("'", "\\%27").replaceAll("\\(", "\\%28")
                            .replaceAll("\\)", "\\%29");
            signatureBase = signatureBase + java.net.URLEncoder.encode(paramString, "UTF-8");

        } catch (UnsupportedEncodingException uex) {
            uex.printStackTrace();
        }
        return signatureBase;
    }

    /**
     * Returns the nonce field when it is set; otherwise draws six characters with the shared
     * SecureRandom, fresh on each call.
     */
    private String generateNonce() {
        if (nonce != null) {
            return nonce;
        }

        StringBuffer rv = new StringBuffer(6);
        final String allowedChars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXTZabcdefghiklmnopqrstuvwxyz";
        for (int j = 0; j < 6; j++) {
            rv.append(allowedChars.charAt(RANDOM.nextInt(allowedChars.length())));
        }

        return new String(rv);

    }

}
