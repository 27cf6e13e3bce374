/*
 * Stand-in for the Urban Airship push SDK (not served by any registry): its log.
 */
package com.urbanairship;

import android.util.Log;

public class Logger {
    public static void info(String message) {
        Log.i("UAirship", message);
    }
}
