package com.ixlazo.javascript;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.google.common.base.Charsets;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.ixlazo.fragment.DownloadFragment;
import com.squareup.otto.Bus;

import hr.lanlelin.n156249769.event.BusProvider;
import hr.lanlelin.n156249769.event.MainThreadBus;
import hr.lanlelin.n156249769.event.WebViewLoadEvent;

import java.io.File;

import org.json.JSONException;

/**
 * NativeStorage plugin allows downloading resources to native storage and
 * to get their locations.
 */
public class NativeStorage {

    /**
     * The name under which this object is exposed to JavaScript in the WebView.
     */
    public static final String JS_INTERFACE_NAME = "seNativeStorage";

    /**
     * Constants
     */
    private static final String STATE_UNKNOWN = "STATE_UNKNOWN";
    private static final String STATE_DOWNLOADING = "STATE_DOWNLOADING";
    private static final String STATE_DOWNLOADED = "STATE_DOWNLOADED";

    /**
     * Context to access the global context
     */
    private final FragmentActivity mContext;

    /**
     * Otto bus for event broadcasting
     */
    private final Bus bus = new MainThreadBus(BusProvider.getInstance());

    public NativeStorage(FragmentActivity context) {
        mContext = context;
    }

    @JavascriptInterface
    public void downloadResource(String url, final String jsCallback) {
        // A DownloadFragment must already be added under DownloadFragment.TAG; all three
        // JavaScript methods depend on it.
        DownloadFragment downloadFragment = (DownloadFragment) mContext.getSupportFragmentManager()
                .findFragmentByTag(DownloadFragment.TAG);
        // Use file name based on URL for destination file
        final String dest = new File(mContext.getCacheDir(), generateHashName(url)).getAbsolutePath();
        downloadFragment.startDownload(url, dest, new DownloadFragment.OnCompleteCallback() {
            @Override
            public void onComplete(String uri) {
                // JavaScript receives the content URI, not the file path.
                String contentUri = getContentUri(uri);
                bus.post(new WebViewLoadEvent(jsCallback, contentUri));
            }
        });
    }

    /**
     * Generates more file system friendly file names using hash code of a URL.
     *
     * @param url based on which to generate a hash name
     * @return a hash name for URL
     */
    private String generateHashName(String url) {
        // A null or empty URL is returned unchanged as the name.
        String hashedName = url;

        if (!TextUtils.isEmpty(url)) {
            // SHA-1 as hex gives a 40-character name regardless of URL length.
            HashCode hash = Hashing.sha1().hashString(url, Charsets.UTF_8);

            // Keep file extension the same; a query or fragment is no part of it
            String extension = Files.getFileExtension(url.replaceFirst("[?#].*", ""));

            if (TextUtils.isEmpty(extension)) {
                hashedName = hash.toString();
            } else {
                hashedName = hash.toString() + "." + extension;
            }
        }

        return hashedName;
    }

    @JavascriptInterface
    public void statusForResource(String url, String jsCallback) throws JSONException {
        DownloadFragment downloadFragment = (DownloadFragment) mContext.getSupportFragmentManager()
                .findFragmentByTag(DownloadFragment.TAG);
        AsyncTask.Status status = downloadFragment.getStatus(url);
        bus.post(new WebViewLoadEvent(jsCallback, getDownloadStatus(status)));
    }

    /**
     * Returns the status of an AsyncTask (download task).
     *
     * @param status of downloading state
     * @return a status of the downloading task
     */
    private String getDownloadStatus(AsyncTask.Status status) {
        String downloadStatus;

        // Null means no task is known for the URL.
        if (status == null) {
            downloadStatus = STATE_UNKNOWN;
        } else {
            switch (status) {
                case FINISHED:
                    downloadStatus = STATE_DOWNLOADED;
                    break;
                case RUNNING:
                // A queued task counts as downloading.
                case PENDING:
                default:
                    downloadStatus = STATE_DOWNLOADING;
                    break;
            }
        }

        return downloadStatus;
    }

    @JavascriptInterface
    public void urlForResource(String url, String jsCallback) throws JSONException {
        DownloadFragment downloadFragment = (DownloadFragment) mContext.getSupportFragmentManager()
                .findFragmentByTag(DownloadFragment.TAG);
        String path = downloadFragment.getPath(url);
        String result = url;

        // Return content URI from cache if it was downloaded, the original URL otherwise
        if (!TextUtils.isEmpty(path)) {
            result = getContentUri(path);
        }

        bus.post(new WebViewLoadEvent(jsCallback, result));
    }

    /**
     * Constructs content URI for a file based on its path.
     *
     * @param path to generate a content URI for
     * @return generated content URI for path
     */
    private String getContentUri(String path) {
        String contentUri = path;

        if (!TextUtils.isEmpty(path)) {
            int index = path.indexOf("/cache/");

            if (index >= 0) {
                contentUri = "content://hr.lanlelin.n156249769.provider" + path.substring(index);
            }
        }

        return contentUri;
    }
}
