package hr.lanlelin.n156249769.event;

import android.net.Uri;

import org.json.JSONObject;

/**
 * A reply to the page: a javascript: URL that calls the page's callback with the given values.
 */
public class WebViewLoadEvent {
    private final String url;

    public WebViewLoadEvent(String callback, boolean success) {
        url = call(callback, success);
    }

    public WebViewLoadEvent(String callback, double latitude, double longitude) {
        url = call(callback, true, latitude, longitude);
    }

    public WebViewLoadEvent(String callback, boolean success, String data, Uri uri) {
        url = call(callback, success, data, uri == null ? null : uri.toString());
    }

    public WebViewLoadEvent(String callback, String result) {
        url = call(callback, result);
    }

    public String getUrl() {
        return url;
    }

    /**
     * Strings become JavaScript string literals, so that quotes or line breaks in a value keep it
     * one argument; other values are written as they print.
     */
    private static String call(String callback, Object... args) {
        StringBuilder sb = new StringBuilder("javascript:").append(callback).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(args[i] instanceof String ? JSONObject.quote((String) args[i]) : String.valueOf(args[i]));
        }
        return sb.append(')').toString();
    }
}
