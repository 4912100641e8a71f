/*
 * Emptiness checks that accept null.
 */
package com.galvovex.yunganzi.util;

public class StringUtils {

    public static boolean isEmpty(CharSequence text) {
        // Only null or zero length counts as empty; text of spaces is not empty.
        return text == null || text.length() == 0;
    }

    /**
     * The text "null" in any case counts as empty too.
     */
    public static boolean isNullOrEmpty(CharSequence text) {
        return isEmpty(text) || "null".equalsIgnoreCase(text.toString());
    }
}
