/*
 * Reads the platform's ANDROID_ID secure setting through the context it was given, looking it up
 * again on every call.
 */
package com.galvovex.yunganzi.common;

import android.content.Context;
import android.provider.Settings;

public class DeviceIdProvider {

    private final Context context;

    public DeviceIdProvider(Context context) {
        this.context = context;
    }

    public String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
