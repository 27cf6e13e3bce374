package com.ixlazo;

import android.content.Intent;
import android.net.Uri;

import hr.lanlelin.n156249769.HomeActivity;
import hr.lanlelin.n156249769.web.WebActivity;

/**
 * Handles the app's own device:// links.
 */
public class UrlHandler {

    /**
     * device://web?url=…&showNavigation=…&navigationBarBackground=…&backButton=… opens WebActivity.
     *
     * @return true when the URL was handled
     */
    public boolean handleUrl(String url) {
        Uri uri = Uri.parse(url);
        if (!"device".equals(uri.getScheme()) || !"web".equals(uri.getHost())) {
            return false;
        }
        Intent intent = new Intent(HomeActivity.mApp, WebActivity.class);
        // A query parameter that is absent is put in the intent as a null extra.
        intent.putExtra("url", uri.getQueryParameter("url"));
        // Boolean.valueOf gives true only for the text true, in any letter case; a missing or
        // different value gives false.
        intent.putExtra("showNavigation", Boolean.valueOf(uri.getQueryParameter("showNavigation")));
        intent.putExtra("navigationBarBackground", uri.getQueryParameter("navigationBarBackground"));
        intent.putExtra("backButton", uri.getQueryParameter("backButton"));
        HomeActivity.mApp.startActivity(intent);
        return true;
    }
}
