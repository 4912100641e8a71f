/*
 * Base64-encodes text with the platform's android.util.Base64.
 */
package com.galvovex.yunganzi.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class EncodeUtils {

    /**
     * Base64 of the UTF-8 bytes on one line, so the result can travel in a header.
     */
    public static String encode(String text) {
        // Example: "ab" becomes "YWI=".
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
