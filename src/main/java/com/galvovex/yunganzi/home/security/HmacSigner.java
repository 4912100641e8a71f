/*
 * Computes an HMAC-SHA256 signature with javax.crypto.Mac and returns it as hex text.
 */
package com.galvovex.yunganzi.home.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacSigner {

    /**
     * HMAC-SHA256 of data under key, in lower-case hex.
     */
    public static String sign(String key, String data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        // A 32-byte MAC gives 64 hex characters. %02x prints each byte unsigned with a leading
        // zero, so 10 becomes 0a and -1 becomes ff.
        for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
