package com.ixlazo.javascript;

import android.app.Activity;

/**
 * The page's "seDialog" object. The page calls nothing on it yet.
 */
public class Dialog {

    public Dialog(Activity activity) {
    }
}
