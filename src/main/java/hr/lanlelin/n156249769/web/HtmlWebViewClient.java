package hr.lanlelin.n156249769.web;

import android.webkit.WebViewClient;

/**
 * The WebViewClient that the app's web views extend.
 */
public class HtmlWebViewClient extends WebViewClient {
}
