/*
 * Stand-in for Flurry analytics (not served by any registry): sessions are logged, not sent.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
    public static void onStartSession(Context context, String apiKey) {
        Log.i("FlurryAgent", "Session started for " + apiKey);
    }

    public static void onEndSession(Context context) {
        Log.i("FlurryAgent", "Session ended");
    }
}
