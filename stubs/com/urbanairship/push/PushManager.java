/*
 * Stand-in for the Urban Airship push SDK (not served by any registry): push is enabled locally,
 * with an APID made on this device; no push service is reached, so no push arrives by itself.
 */
package com.urbanairship.push;

import android.content.BroadcastReceiver;

import java.util.UUID;

public class PushManager {
    public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED";
    public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";

    private static final PushManager SHARED = new PushManager();

    private final PushPreferences preferences = new PushPreferences();
    private Class<? extends BroadcastReceiver> intentReceiver;
    private String apid;

    public static void enablePush() {
        if (SHARED.apid == null) {
            SHARED.apid = UUID.randomUUID().toString();
        }
    }

    public static PushManager shared() {
        return SHARED;
    }

    public void setIntentReceiver(Class<? extends BroadcastReceiver> receiver) {
        intentReceiver = receiver;
    }

    public PushPreferences getPreferences() {
        return preferences;
    }

    public String getAPID() {
        return apid;
    }
}
