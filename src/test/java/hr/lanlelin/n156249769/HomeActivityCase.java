package hr.lanlelin.n156249769;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import hr.lanlelin.n156249769.service.AppHost;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app's HomeActivity as Android would; a test plays the page through its bridges.
 */
public abstract class HomeActivityCase {
    protected ActivityController<HomeActivity> controller;
    protected HomeActivity activity;
    protected WebView webView;

    @Before
    public void startHome() {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        AppHost.idle();
    }

    @After
    public void unregister() {
        AppHost.unregister(AppHost.app(), activity);
    }

    /** The object that the page reaches under this name. */
    @SuppressWarnings("unchecked")
    protected <T> T bridge(String name) {
        return (T) shadowOf(webView).getJavascriptInterface(name);
    }

    /** The URL that the WebView loaded last, such as a reply to the page. */
    protected String loaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }
}
