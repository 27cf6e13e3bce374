/*
 * Stand-in for the old Facebook SDK (not served by any registry). Sign-in is not rebuilt: no
 * authorization is ever started, so a result has nothing to complete.
 */
package com.facebook.android;

import android.content.Intent;

public class Facebook {
    private final String appId;

    public Facebook(String appId) {
        this.appId = appId;
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }
}
