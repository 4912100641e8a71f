/*
 * Stand-in for the AVMP security component that ReaderApplication.getAVMP() hands out. It signs
 * for real, HMAC-SHA256 in hex under a key that it holds, and the backend stand-in checks it.
 */
package com.galvovex.yunganzi.stub;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AVMPSigner {

    private static final byte[] KEY = "avmp-stand-in-key".getBytes(StandardCharsets.UTF_8);

    /**
     * The mode selects the signing scheme in the real component; this stand-in has one.
     */
    public byte[] avmpSign(int mode, byte[] input) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(input)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString().getBytes(StandardCharsets.UTF_8);
    }
}
