/*
 * Shows the page whose URL arrives in the "url" extra inside a WebView, with an optional image
 * header, back button and navigation bar configured from the same extras. The extras are saved in
 * onSaveInstanceState and read back in onCreate, so a recreated activity rebuilds the same page.
 * Valid URLs stay in the web view, while other schemes and non-PDF downloads go to other apps
 * through openElsewhere. PDF downloads are reloaded in the same view through an embedding viewer,
 * and ProgressAwareClient shows a progress bar while a page loads.
 */
package hr.lanlelin.n156249769.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import hr.lanlelin.n156249769.R;
import hr.lanlelin.n156249769.IxlazoApp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Displays a browser.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebActivity extends Activity {

    private static final String TAG = WebActivity.class.getName();
    /**
     * Key under which the launch extras are kept across recreation.
     */
    private static final String INTENT_EXTRAS = "intent_extras";

    private WebView webView;
    /**
     * Set in onCreate and applied in onResume, which runs after it.
     */
    private boolean showNavigationBar;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_activity);
        Bundle extras;
        if (savedInstanceState == null) {
            extras = getIntent().getExtras();
        } else {
            extras = savedInstanceState.getBundle(INTENT_EXTRAS);
        }
        // An empty or invalid url closes the activity before any view is configured.
        final String url = extras.getString("url");

        if (TextUtils.isEmpty(url) || !URLUtil.isValidUrl(url)) {
            Log.e(TAG, "Not a valid url: " + url);
            finish();
            return;
        }

        showNavigationBar = extras.getBoolean("showNavigation",false);

        ImageLoader imageLoader = ImageLoader.getInstance();
        // Both image extras pass through resolveContent, so relative names can point at packaged
        // assets.
        String navigationBarBackground = resolveContent(extras.getString("navigationBarBackground"));
        if(!TextUtils.isEmpty(navigationBarBackground)) {
            imageLoader.loadImage(navigationBarBackground, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // Scales the image to the header height while keeping its aspect ratio, then
                    // tiles it horizontally. Example: a 200x96 image with a 48 px header gives
                    // factor 0.5 and a 100x48 tile.
                    int newHeight = getResources().getDimensionPixelSize(R.dimen.web_header_height);
                    double scaleFactor = (double) newHeight / loadedImage.getHeight();
                    int newWidth = (int) Math.round(scaleFactor * loadedImage.getWidth());
                    Bitmap scaledImage = Bitmap.createScaledBitmap(loadedImage, newWidth, newHeight, false);
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), scaledImage);
                    drawable.setTileModeX(Shader.TileMode.REPEAT);
                    View header = findViewById(R.id.header);
                    // setBackground exists only from Jelly Bean on; older releases use the
                    // deprecated setter.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        header.setBackgroundDrawable(drawable);
                    } else {
                        header.setBackground(drawable);
                    }
                }
            });
        }
        String backButton = resolveContent(extras.getString("backButton"));
        if(!TextUtils.isEmpty(backButton)){
            ImageView backBtn = (ImageView) findViewById(R.id.back_btn);
            // Raised in z-order so it draws above its siblings and receives the touch.
            backBtn.bringToFront();
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            imageLoader.displayImage(backButton,backBtn);
        }
        webView = (WebView) findViewById(R.id.web_view);
        // The client must be created after setContentView because its constructor looks up the
        // progress bar.
        webView.setWebViewClient(new ProgressAwareClient());
        webView.setVerticalScrollBarEnabled(true);
		webView.setHorizontalScrollBarEnabled(true);
        webView.setDownloadListener(new DownloadListener() {
            private final static String PDF_MIME_TYPE = "application/pdf";
            private final static String PDF_EXTENSION = ".pdf";
            private final static String GOOGLE_DOCS_EMBEDD_PDF_URL = "http://docs.google.com/gview?embedded=true&url=";

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Log.d(TAG, "Download requested: url - " + url + ", contentDisposition - " + contentDisposition +
                        ", mimetype - " + mimetype);
                // PDFs are not rendered by the web view itself. The URL is encoded as a query
                // value after the viewer prefix and loaded in place.
                if(isPdf(url,contentDisposition,mimetype)){
                    url = GOOGLE_DOCS_EMBEDD_PDF_URL + Uri.encode(url);
                    Log.i(TAG, "Opening PDF: " + url);
                    webView.loadUrl(url);
                } else {
                    openElsewhere(url);
                }
            }

            // True when the URL ends in ".pdf" or the MIME type is application/pdf; otherwise only
            // a quoted filename in Content-Disposition can make it true. Example: 'attachment;
            // filename="report.pdf"' matches "report.pdf" and returns true, while an unquoted
            // filename=report.pdf finds no match and returns false.
            private boolean isPdf(String url, String contentDisposition, String mimetype){
                boolean result = true;
                if ((TextUtils.isEmpty(url) || !url.endsWith(PDF_EXTENSION)) &&
                        !PDF_MIME_TYPE.equals(mimetype)) {
                    if(!TextUtils.isEmpty(contentDisposition)){
                        Pattern regex = Pattern.compile("(?<=filename=\").*?(?=\")");
                        Matcher regexMatcher = regex.matcher(contentDisposition);
                        if (regexMatcher.find()) {
                            String fileName = regexMatcher.group();
                            if(TextUtils.isEmpty(fileName) || !fileName.endsWith(PDF_EXTENSION)){
                                result = false;
                            }
                        } else {
                            result = false;
                        }
                    } else {
                        result = false;
                    }
                }
                return result;
            }
        });
        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage let script-driven pages run, and wide viewport with overview
        // mode fits wide pages to the screen.
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDomStorageEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // setDisplayZoomControls needs Honeycomb and TEXT_AUTOSIZING needs KitKat, hence the
        // version checks; pinch zoom stays on while the zoom buttons are hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            settings.setDisplayZoomControls(false);
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }

        webView.loadUrl(url);

    }

    private String resolveContent(String uri) {
        boolean loadLocalResources = Boolean.valueOf(IxlazoApp.config.getProperty("loadLocalResources"));
        return loadLocalResources && !TextUtils.isEmpty(uri) && !uri.startsWith("http") && !uri.startsWith("content://hr.lanlelin.n156249769.provider") ? "content://hr.lanlelin.n156249769.provider/assets/www/" + uri : uri;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The bar is only ever made visible here and never hidden, so its hidden state comes from
        // the layout.
        if(showNavigationBar){
            findViewById(R.id.nav_bar).setVisibility(View.VISIBLE);
        }
    }

    public void navigateBack(View v){
        // Does nothing when the history has no earlier page; navigateForward mirrors this.
        if(webView.canGoBack()){
            webView.goBack();
        }
    }

    public void navigateForward(View v){
        if(webView.canGoForward()){
            webView.goForward();
        }
    }

    public void reload(View v){
        webView.reload();
    }

    public void openInBrowser(View v){
        // Uses the URL currently shown, which after navigation can differ from the launch URL.
        String url = webView.getUrl();
        if(!TextUtils.isEmpty(url)){
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }
    }

    /**
     * Opens the url in the app that handles it; when no app does, the link is only logged.
     */
    private void openElsewhere(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No app opens " + url, e);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the original launch extras, not the current page, so recreation reloads the
        // starting URL.
        outState.putBundle(INTENT_EXTRAS, getIntent().getExtras());
    }


    /**
     * Toggles the progress bar around each page load, and the super calls keep the
     * HtmlWebViewClient behaviour.
     */
    private class ProgressAwareClient extends HtmlWebViewClient {

        private final ProgressBar progress;

        public ProgressAwareClient() {
            super();
            progress = (ProgressBar) findViewById(R.id.progress_bar);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progress.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The bar is hidden on the error path as well as on finish.
            progress.setVisibility(View.INVISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (URLUtil.isValidUrl(url)) {
                view.loadUrl(url);
            } else {
                // Schemes the web view cannot load, such as mailto: or tel:, go to the app that handles them.
                openElsewhere(url);
            }
            // Both branches handle the URL themselves, so returning true keeps the web view from
            // loading it a second time.
            return true;
        }
    }

}
