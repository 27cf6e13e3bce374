package com.ixlazo.javascript;

import android.webkit.JavascriptInterface;

import hr.lanlelin.n156249769.HomeActivity;

/**
 * The page's "seDevice" object.
 */
public class AndroidDevice {

    private final HomeActivity activity;

    public AndroidDevice(HomeActivity activity) {
        this.activity = activity;
    }

    /**
     * Called by the page once it is loaded: the splash screen gives way to the web view.
     */
    @JavascriptInterface
    public void hideSplashScreen() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.hideSplashScreen();
            }
        });
    }
}
