package com.ralnevan.ww.android.network.util;

import com.ralnevan.global.android.util.Base64Encoder;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class HmacSigner {

    private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";

    /**
     * Returns the base64 HMAC-SHA1 of data under key, trimmed of surrounding whitespace. Both
     * strings use the platform default charset. Any failure is printed and yields "".
     */
    public static String sign(String key, String data) {

        String encodedBytes = "";

        try {
            // construct a key from the given secret
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), HMAC_SHA1_ALGORITHM);

            // get an hmac_sha1 Mac instance and init it with the key
            Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
            mac.init(signingKey);

            // compute the hmac on input data bytes
            byte[] rawHmac = mac.doFinal(data.getBytes());

            // base64-encode signature
            byte[] bytes = Base64Encoder.encode(rawHmac);
            encodedBytes = new String(bytes).trim();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return encodedBytes;
    }
}
