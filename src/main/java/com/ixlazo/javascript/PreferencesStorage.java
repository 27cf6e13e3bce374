/*
 * Bridges the page to the config preferences. setItem writes a string synchronously. getItem
 * answers asynchronously by posting a WebViewLoadEvent that calls the page's named callback with
 * the stored value.
 */
package com.ixlazo.javascript;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import com.squareup.otto.Bus;

import hr.lanlelin.n156249769.IxlazoApp;
import hr.lanlelin.n156249769.event.BusProvider;
import hr.lanlelin.n156249769.event.MainThreadBus;
import hr.lanlelin.n156249769.event.WebViewLoadEvent;

/**
 * Lets the page read and store strings in the app's config.properties preferences, where
 * Bootstrap keeps configuration_path.
 */
public class PreferencesStorage {

    private final SharedPreferences preferences;

    /**
     * Otto bus for event broadcasting
     */
    private final Bus bus = new MainThreadBus(BusProvider.getInstance());

    public PreferencesStorage(Context context) {
        preferences = context.getSharedPreferences(IxlazoApp.CONFIG_PREFS, Context.MODE_PRIVATE);
    }

    @JavascriptInterface
    public void getItem(String key, String jsCallback) {
        // A missing key yields null, which is no String, so the event writes it as the bare word
        // null, for example javascript:cb(null). A stored value becomes a quoted literal such as
        // cb("a").
        bus.post(new WebViewLoadEvent(jsCallback, preferences.getString(key, null)));
    }

    @JavascriptInterface
    public void setItem(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }
}
