/*
 * Stand-in for the push SDK's PushManager, which no registry serves. Only the members that the
 * app calls: it gives this install a client id, made at random on the first call and kept.
 */
package com.igexin.sdk;

import android.content.Context;

import java.util.UUID;

public class PushManager {

    private static final PushManager instance = new PushManager();

    private String clientId;

    public static PushManager getInstance() {
        return instance;
    }

    public synchronized String getClientid(Context context) {
        if (clientId == null) {
            // The real SDK gets its client id from its push service; it does not make one on the
            // device.
            clientId = UUID.randomUUID().toString().replace("-", "");
        }
        return clientId;
    }
}
