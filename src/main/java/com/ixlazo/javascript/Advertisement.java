package com.ixlazo.javascript;

import android.app.Activity;

/**
 * The page's "seAdvertisement" object. The page calls nothing on it yet, and no ad network is
 * named.
 */
public class Advertisement {

    public Advertisement(Activity activity) {
    }
}
