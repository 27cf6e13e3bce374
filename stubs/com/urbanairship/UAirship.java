/*
 * Stand-in for the Urban Airship push SDK (not served by any registry): take-off only logs; no
 * push service is reached.
 */
package com.urbanairship;

import android.app.Application;

public class UAirship {
    public static void takeOff(Application app, AirshipConfigOptions options) {
        Logger.info("Took off with app key " + options.getAppKey());
    }
}
