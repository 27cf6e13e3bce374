/*
 * Hosts the app in a single WebView. onCreate configures the view and binds native helper objects
 * as JavaScript globals, but pages are only loaded when Otto bus events arrive after onResume
 * registers the activity. The inner web client decides for each URL whether to load it here, hand
 * it to another app or pass it to the device URL handler. The chrome client turns console output,
 * alerts and confirms into log lines and native dialogs. Lifecycle callbacks keep cookie sync,
 * location updates, IxlazoApp's visibility flag and the page's onResume/onPause hooks in step.
 */
package hr.lanlelin.n156249769;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.flurry.android.FlurryAgent;
import com.ixlazo.UrlHandler;
import com.ixlazo.fragment.DownloadFragment;
import com.ixlazo.javascript.ActivityIndicator;
import com.ixlazo.javascript.Advertisement;
import com.ixlazo.javascript.AndroidDevice;
import com.ixlazo.javascript.Appirater;
import com.ixlazo.javascript.Dialog;
import com.ixlazo.javascript.JavascriptAudioPlayer;
import com.ixlazo.javascript.LocationListener;
import com.ixlazo.javascript.Media;
import com.ixlazo.javascript.NativeStorage;
import com.ixlazo.javascript.PreferencesStorage;
import com.squareup.otto.Subscribe;

import hr.lanlelin.n156249769.event.BusProvider;
import hr.lanlelin.n156249769.event.HTML5AppStartEvent;
import hr.lanlelin.n156249769.event.WebViewLoadEvent;
import hr.lanlelin.n156249769.push.Push;
import hr.lanlelin.n156249769.push.PushReceiver;
import hr.lanlelin.n156249769.web.HtmlWebViewClient;

/**
 * Main activity hosting the application's web view.
 */
@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
public class HomeActivity extends FragmentActivity {
    private static final String TAG = HomeActivity.class.getName();

    private static final String ANALYTICS_CODE_KEY = "analyticsCode";
    private static final String DEFAULT_FLURRY_ANALYTICS_CODE = "YOUR_FLURRY_API_KEY";

    // global instance of the current activity
    public static HomeActivity mApp;

    // Receives every activity result in onActivityResult so its login flow can complete, and is
    // handed out through getFacebook.
    private final Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID"); // app id

    // Located in onCreate, so every method below assumes onCreate has already run.
    private WebView mWebview;

    // Updates are started in onResume and stopped in onPause, so location work runs only while the
    // activity is in the foreground.
    private LocationListener mLocationListener;
    // appLaunched is reported from hideSplashScreen, once the splash screen goes away.
    private Appirater appirater;
    // Kept as a field so onPause can dismiss any indicator the page left showing.
    private ActivityIndicator activityIndicator;
    // Kept as a field because onActivityResult forwards capture results to it.
    private Media media;
    // Gets a chance to consume a URL in shouldOverrideUrlLoading after the earlier special cases
    // and before the host check.
    private UrlHandler mDeviceHandler;

    // Looked up by tag before being created, so after a recreation the fragment the manager
    // restored is the one bound to seAudioPlayer.
    private JavascriptAudioPlayer audioPlayer;

    public Facebook getFacebook() {
        return facebook;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setting instance
        mApp = this;
        mDeviceHandler = new UrlHandler();
        media = new Media(this);
        mLocationListener = new LocationListener(this);
        appirater = new Appirater(this);
        activityIndicator = new ActivityIndicator(this);
        setContentView(R.layout.main);
        // The cookie sync manager is created right after this; onResume and onPause later call
        // getInstance, which needs this createInstance call to have happened first.
        mWebview = (WebView) findViewById(R.id.webview);

        // Sync cookies
        CookieSyncManager.createInstance(this).startSync();

        // Enable javascript support
        WebSettings webSettings = mWebview.getSettings();
        // JavaScript and DOM and database storage are needed because the app runs as an HTML5 page
        // that talks to the native objects added below.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSaveFormData(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        // Both clients are inner classes, so they reach the activity's fields and the IxlazoApp
        // visibility flag directly.
        mWebview.setWebViewClient(new IxlaZoWebViewClient());
        mWebview.setWebChromeClient(new IxlaZoWebChromeClient());
        mWebview.setVerticalScrollBarEnabled(true);
        mWebview.setHorizontalScrollBarEnabled(true);
        mWebview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        mWebview.requestFocus();
        mWebview.setFocusableInTouchMode(true);

        // Make properties available to web
        mWebview.addJavascriptInterface(new PreferencesStorage(this), "seStorage");
        // Each object becomes a page-script global under the given name, and the back-key script
        // relies on seNavigation. Objects added this way appear in script after the next page
        // load, and no page has been loaded yet at this point.
        mWebview.addJavascriptInterface(new NativeStorage(this), "seNativeStorage");
        mWebview.addJavascriptInterface(new AndroidDevice(this), "seDevice");
        mWebview.addJavascriptInterface(new Advertisement(this), "seAdvertisement");
        mWebview.addJavascriptInterface(activityIndicator, "seActivityIndicator");
        mWebview.addJavascriptInterface(new Dialog(this), "seDialog");
        mWebview.addJavascriptInterface(new Push(this), "sePush");
        mWebview.addJavascriptInterface(media, "seMedia");
        mWebview.addJavascriptInterface(new JsNavigation(), "seNavigation");
        mWebview.addJavascriptInterface(mLocationListener, "seLocation");
        mWebview.addJavascriptInterface(appirater, "seAppirater");

        // One transaction adds both headless fragments, each only if the manager holds none under
        // its tag, so a recreated activity does not end up with duplicates.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        if (fm.findFragmentByTag(DownloadFragment.TAG) == null) {
            ft.add(Fragment.instantiate(this, DownloadFragment.class.getName()), DownloadFragment.TAG);
        }

        audioPlayer = (JavascriptAudioPlayer) fm.findFragmentByTag(JavascriptAudioPlayer.TAG);
        if (audioPlayer == null) {
            audioPlayer = (JavascriptAudioPlayer) Fragment.instantiate(this, JavascriptAudioPlayer.class.getName());
            ft.add(audioPlayer, JavascriptAudioPlayer.TAG);
        }

        ft.commit();

        // Bound after commit; the commit runs later, but the binding holds the same instance that
        // the transaction adds or that was restored.
        mWebview.addJavascriptInterface(audioPlayer, "seAudioPlayer");
    }

    // Receives the start event when it is posted and also, through IxlazoApp's producer, each time
    // onResume registers this activity.
    @Subscribe
    public void start(HTML5AppStartEvent event) {
        String url = event.getUrl();
        // Loads only when the event carries a URL and the WebView has no page yet, so the event
        // replayed on every resume does not reload the app: after the first load getUrl is
        // non-empty and later replays are ignored.
        if (!TextUtils.isEmpty(url) && TextUtils.isEmpty(mWebview.getUrl())) {
            mWebview.loadUrl(url);
        }
    }

    /**
     * Method called when back key is pressed.
     */
    @Override
    public void onBackPressed() {
        // Give web content a chance to handle navigation on its own
        // Fall back to native back on failure
        if (mWebview != null) {
            // The script asks the page's navigateBack(1) whether it went back and reports that to
            // JsNavigation.onBackPressed. If navigateBack is missing or throws, false is reported,
            // and false makes JsNavigation perform the native back action.
            mWebview.loadUrl("javascript:try{seNavigation.onBackPressed(navigateBack(1))}catch(e){seNavigation.onBackPressed(false)}");
        } else {
            super.onBackPressed();
        }
    }

    // Loads any URL posted on the bus, without the empty checks that start applies, and is
    // delivered only while the activity is registered, between onResume and onPause.
    @Subscribe
    public void onWebViewLoad(WebViewLoadEvent event) {
        Log.d(TAG, "Loading url: " + event.getUrl());
        mWebview.loadUrl(event.getUrl()); // load webpage
    }

    /**
     * Method called when the Home activity resumes from background/bring view
     * to front event.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause limit bus delivery to the foreground;
        // registering also triggers IxlazoApp's producer, which replays the stored start event.
        BusProvider.getInstance().register(this);

        // mark the activity as visible
        IxlazoApp.activityResumed();

        CookieSyncManager.getInstance().startSync();
        mLocationListener.startUpdates();

        // The WebView becomes visible only in hideSplashScreen, so until then the page's onResume
        // hook is not called and the pending intent is left for hideSplashScreen to pass to
        // PushReceiver.
        if (mWebview.getVisibility() == View.VISIBLE) {
            mWebview.loadUrl("javascript: onResume();");
            PushReceiver.handleIntent(this, getIntent());
        }
    }

    /**
     * Called whenever activity will receive new intent.
     * <p/>
     * Important to call setIntent(intent), so that getIntent() returns the new intent
     * instead of the old one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        setIntent(intent);
    }

    /**
     * Method called when the Home activity goes into background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);

        // set the activity state as not visible
        IxlazoApp.activityPaused();

        CookieSyncManager.getInstance().stopSync();
        mLocationListener.stopUpdates();
        activityIndicator.dismiss();
        // Lets the page react to going into the background; unlike the onResume call, it runs
        // whether or not the splash screen is still up.
        mWebview.loadUrl("javascript: onPause();");
    }

    /**
     * Method called when activity becomes visible to the user.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Uses the analyticsCode entry from config.properties and falls back to the default
        // constant when it is absent or empty.
        String flurryAPIKey = IxlazoApp.config.getProperty(ANALYTICS_CODE_KEY);
        if (TextUtils.isEmpty(flurryAPIKey)) {
            flurryAPIKey = DEFAULT_FLURRY_ANALYTICS_CODE;
        }

        // The session started here is closed in onStop, so analytics sessions match the period the
        // activity is visible.
        FlurryAgent.onStartSession(this, flurryAPIKey);
    }

    /**
     * Method called when activity is stopping.
     */
    @Override
    protected void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(this);
    }

    /**
     * Hides splash screen and shows the web view.
     */
    public void hideSplashScreen() {
        // Reports a launch and hands the intent that opened the activity to PushReceiver before
        // switching views; on later resumes, once the WebView is visible, onResume hands intents
        // over instead.
        appirater.appLaunched();
        PushReceiver.handleIntent(this, getIntent());

        View view = findViewById(R.id.splashscreen);
        view.setVisibility(View.GONE);
        mWebview.setVisibility(View.VISIBLE);
    }

    /**
     * Destroys the current activity.
     */
    @Override
    public void onDestroy() {
        // detaching the instance of the current activity on every onDestroy
        mApp = null;

        super.onDestroy();
    }

    /**
     * Handles activity results, e.g. at media capture and facebook login.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        BusProvider.getInstance().register(this);

        // Both media and the login handler receive every result, with no filtering by request code
        // here.
        media.onActivityResult(requestCode, resultCode, intent);
        facebook.authorizeCallback(requestCode, resultCode, intent);
    }

    /**
     * Hook to store web browser's state.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Writes the WebView's back/forward history into the saved bundle along with the activity
        // state.
        mWebview.saveState(savedInstanceState);
    }

    //JavaScript interface that handles navigation
    class JsNavigation {
        /**
         * Matches the name this object is bound under in onCreate and the name the back-key script
         * calls.
         */
        public final static String JS_INTERFACE_NAME = "seNavigation";

        /**
         * Called by the script in HomeActivity.onBackPressed. Bridge calls arrive off the main
         * thread, so the native back action is posted with runOnUiThread; true means the page
         * already handled navigation and nothing more happens.
         */
        @JavascriptInterface
        public void onBackPressed(final boolean success) {
            if (!success) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // HomeActivity.super reaches FragmentActivity's back handling and bypasses
                        // the override, which would otherwise ask the page again.
                        HomeActivity.super.onBackPressed();
                    }
                });
            }
        }
    }

    // The WebViewClient
    private class IxlaZoWebViewClient extends HtmlWebViewClient {
        private final static String TAG = "WebViewClient";
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (super.shouldOverrideUrlLoading(view, url)) 
			{
				return true;
            } 
			else if (url.indexOf("www.facebook.com/connect/window_comm.php") >= 0) 
			{
                // When the comments sign-in window finishes, the app's own start page is reloaded
                // through the content provider and a toast at the bottom tells the user.
                view.loadUrl("content://hr.lanlelin.n156249769.provider/assets/www/index.html");
                String loggedInWithFcomments = getString(R.string.logged_in_with_facebook_comments);
                Toast toast = Toast.makeText(HomeActivity.this, loggedInWithFcomments , Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.show();
				return true;
            } 
			else if (!IxlazoApp.isActivityVisible()) 
			{
                // While the activity is paused, false lets the WebView load the URL itself and
                // skips all the checks below.
                return false;
            } 
			else if ("about:blank".equalsIgnoreCase(url)) 
			{
                // If the target url is "about:blank", ignore it.
                return false;
            } 
			else if (url.startsWith("external://")) 
			{
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.substring("external://".length()))));
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "No app opens " + url, e);
                }
				return true;
            } 
			
			if (url.startsWith("device:") && !view.getUrl().startsWith("file://")) 
			{
                view.clearHistory();
            }

            if (mDeviceHandler.handleUrl(url)) 
			{
                return true;
            }
			
            String host = Uri.parse(url).getHost();
            if (!url.startsWith(Bootstrap.CONTENT_PROVIDER_AUTHORITY + "/") && !(url.startsWith("https://") && host != null
                    && (host.equals("facebook.com") || host.endsWith(".facebook.com"))))
			{
                // The app's own pages and Facebook's https pages (the comments sign-in) load here: other sites open outside the app.
                return shouldOverrideUrlLoading(view, "external://" + url);
            }
            // Loading the URL explicitly and returning true keeps every allowed navigation inside
            // this WebView.
            view.loadUrl(url);
            return true;   // do not allow WebView to handle url loading
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Refuse to load content with an invalid SSL certificate
            handler.cancel();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
            Log.e(TAG, "Failing url: " + failingUrl + " because: " + description);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    // The WebChromeClient
    private class IxlaZoWebChromeClient extends WebChromeClient {
        private static final String TAG = "WebChromeClient";

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            String msg = consoleMessage.message() + " -- From line " +
                    consoleMessage.lineNumber() + " of " +
                    consoleMessage.sourceId();

            // Errors go to Log.e, warnings to Log.w and every other level to Log.d; returning true
            // marks the message as handled.
            switch (consoleMessage.messageLevel()) {
                case ERROR:
                    Log.e(TAG, msg);
                    break;
                case WARNING:
                    Log.w(TAG, msg);
                    break;
                default:
                    Log.d(TAG, msg);
                    break;
            }
            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            AlertDialog.Builder dlg = new AlertDialog.Builder(HomeActivity.this);
            dlg.setMessage(message);
            dlg.setPositiveButton(android.R.string.ok,null);
            dlg.show();
            // The result is confirmed at once, so page script carries on without waiting for the
            // dialog to close; returning true stops the WebView from showing its own alert.
            result.confirm();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            AlertDialog.Builder dlg = new AlertDialog.Builder(HomeActivity.this);
            // The cancel button and dismissing the dialog, for example with back, both cancel the
            // result, so the waiting script gets an answer however the dialog closes.
            dlg.setTitle(R.string.confirm).setMessage(message).setCancelable(true);
            dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            });
            dlg.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                }
            });
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    result.cancel();
                }
            });
            dlg.create().show();
            return true;
        }
    }}
