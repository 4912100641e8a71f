/*
 * Stand-in for the AVMP security component that ReaderApplication.getAVMP() hands out. It signs
 * for real, HMAC-SHA256 in hex under a key that it holds, and the backend stand-in checks it.
 */
package com.galvovex.yunganzi.stub;

import com.galvovex.yunganzi.home.security.HmacSigner;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

public class AVMPSigner {

    private static final String KEY = "avmp-stand-in-key";

    /**
     * The mode selects the signing scheme in the real component; this stand-in has one.
     */
    public byte[] avmpSign(int mode, byte[] input) throws GeneralSecurityException {
        return HmacSigner.sign(KEY, new String(input, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
    }
}
