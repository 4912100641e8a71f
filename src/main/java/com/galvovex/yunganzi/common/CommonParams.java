/*
 * Builds the header map that ApiService calls take as commonParams: the platform name and the SDK
 * level.
 */
package com.galvovex.yunganzi.common;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * The values that every request carries, sent as headers.
 */
public class CommonParams {

    public static Map<String, String> getParams() {
        // A new map is made on each call, so a caller may add entries without affecting others.
        // osVersion is the API level as text, such as "29".
        Map<String, String> params = new HashMap<>();
        params.put("platform", "android");
        params.put("osVersion", String.valueOf(Build.VERSION.SDK_INT));
        return params;
    }
}
