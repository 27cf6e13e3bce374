/*
 * Drives the home activity that HomeActivityCase starts, through the objects the page reaches and
 * the WebView's clients, as the page or the system would. After each call the test idles the main
 * looper where the activity posts its work. It then reads the result from the URL loaded last, the
 * latest dialog or toast, the activities started, or view visibility. The rating-prompt tests
 * count launches through hideSplashScreen and move the first-launch time stored in the "appirater"
 * preferences to decide when the prompt may show. The notification test goes from PushReceiver
 * through a new intent back to the page.
 */
package hr.lanlelin.n156249769;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixlazo.javascript.ActivityIndicator;
import com.ixlazo.javascript.AndroidDevice;
import com.ixlazo.javascript.PreferencesStorage;
import com.urbanairship.push.PushManager;

import hr.lanlelin.n156249769.push.PushReceiver;
import hr.lanlelin.n156249769.service.AppHost;
import hr.lanlelin.n156249769.web.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The page's bridges and HomeActivity's link routing, from the app's start; the test plays the
 * page.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends HomeActivityCase {
    /**
     * The start page; link tests check that it stays the last load, meaning the WebView did not
     * navigate.
     */
    private static final String INDEX = "content://hr.lanlelin.n156249769.provider/assets/www/index.html";

    @Test
    public void pageReadsWhatIsStored() {
        PreferencesStorage storage = bridge("seStorage");
        activity.getSharedPreferences(IxlazoApp.CONFIG_PREFS, 0).edit()
                .putString(Bootstrap.CONFIGURATION_PATH, Bootstrap.ASSETS_CONFIGURATION_PATH).commit();

        storage.getItem(Bootstrap.CONFIGURATION_PATH, "gotPath");
        // The reply is JSON-quoted, which escapes "/" as "\/", so the expectation makes the same
        // replacement.
        assertEquals("javascript:gotPath(\"" + Bootstrap.ASSETS_CONFIGURATION_PATH.replace("/", "\\/") + "\")", loaded());

        storage.setItem("name", "say \"hi\"\nthen go");
        storage.getItem("name", "gotName");
        // Quotes and the newline come back escaped inside the string literal passed to the
        // callback.
        assertEquals("javascript:gotName(\"say \\\"hi\\\"\\nthen go\")", loaded());
        storage.getItem("never", "gotNothing");
        // A key that was never set is answered with null.
        assertEquals("javascript:gotNothing(null)", loaded());
    }

    @Test
    public void splashGivesWayToTheWebView() {
        // The WebView stays hidden while the splash screen shows.
        assertEquals(View.GONE, webView.getVisibility());

        this.<AndroidDevice>bridge("seDevice").hideSplashScreen();
        // Idling runs what the bridge posted to the main looper before the views are checked.
        AppHost.idle();

        assertEquals(View.GONE, activity.findViewById(R.id.splashscreen).getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void spinnerShowsUntilPause() {
        this.<ActivityIndicator>bridge("seActivityIndicator").show();
        AppHost.idle();
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());

        // Pausing the activity takes the spinner down.
        controller.pause();

        assertFalse(spinner.isShowing());
    }

    /**
     * Every hideSplashScreen call counts as one launch; getLatestDialog gives null if no dialog
     * has shown since the last reset.
     */
    private AlertDialog launch(int times) {
        for (int i = 0; i < times; i++) {
            activity.hideSplashScreen();
        }
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        AppHost.idle();
    }

    private void firstLaunchDaysAgo(int days) {
        activity.getSharedPreferences("appirater", 0).edit()
                .putLong("date_first_launch", System.currentTimeMillis() - days * 24L * 3600 * 1000).commit();
    }

    @Test
    public void ratingPromptComesAtTheThreshold() {
        launch(1);
        firstLaunchDaysAgo(4);
        // Total launches so far: 1 + 3 = 4, and no prompt shows even though the days have passed.
        assertNull(launch(3));
        // The fifth launch brings the prompt.
        AlertDialog prompt = launch(1);
        assertTrue(prompt.isShowing());

        click(prompt, DialogInterface.BUTTON_POSITIVE);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=hr.lanlelin.n156249769", market.getDataString());
        // The reset lets getLatestDialog see only new dialogs; after rating, ten more launches
        // show none.
        ShadowDialog.reset();
        assertNull(launch(10));
    }

    @Test
    public void ratingPromptWaitsForTheDays() {
        firstLaunchDaysAgo(2);
        // Two days are too few, however many launches there are.
        assertNull(launch(10));
    }

    @Test
    public void laterStartsTheCountAgainAndNoThanksEndsIt() {
        launch(1);
        firstLaunchDaysAgo(4);
        // Launch five brings the prompt. "Later" restarts the count, so four further launches show
        // nothing, and the prompt comes again on the fifth.
        click(launch(4), DialogInterface.BUTTON_NEUTRAL);
        ShadowDialog.reset();
        firstLaunchDaysAgo(4);
        assertNull(launch(4));
        // "No thanks" ends the prompts for good and opens no store page.
        click(launch(1), DialogInterface.BUTTON_NEGATIVE);
        ShadowDialog.reset();
        firstLaunchDaysAgo(4);
        assertNull(launch(10));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void linksAreRouted() {
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // The connect URL is kept from the WebView: a toast shows and the start page stays loaded.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.facebook.com/connect/window_comm.php?x=1"));
        assertEquals(activity.getString(R.string.logged_in_with_facebook_comments), ShadowToast.getTextOfLatestToast());
        assertEquals(INDEX, loaded());

        assertTrue(client.shouldOverrideUrlLoading(webView, "external://http://example.com/a"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.com/a", browser.getDataString());

        // A plain http link also goes to another activity, and the WebView stays on the start
        // page.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://example.com/b"));
        assertEquals(INDEX, loaded());
        assertEquals("http://example.com/b", shadowOf(activity).getNextStartedActivity().getDataString());

        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        // An SSL error cancels the load instead of proceeding.
        client.onReceivedSslError(webView, handler, null);
        assertTrue(shadowOf(handler).wasCancelCalled());
    }

    @Test
    public void deviceWebLinkOpensTheBrowser() {
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "device://web?url=http%3A%2F%2Fexample.com%2Fc&showNavigation=true&backButton=back.png");
        WebActivity browser = Robolectric.buildActivity(WebActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        WebView page = browser.findViewById(R.id.web_view);
        assertEquals("http://example.com/c", shadowOf(page).getLastLoadedUrl());
        ViewGroup nav = browser.findViewById(R.id.nav_bar);
        assertEquals(View.VISIBLE, nav.getVisibility());

        shadowOf(page).pushEntryToHistory("http://example.com/c");
        shadowOf(page).pushEntryToHistory("http://example.com/d");
        // The bar's children, in order: back, forward, reload, and open the current URL in another
        // activity.
        nav.getChildAt(0).performClick();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        nav.getChildAt(1).performClick();
        assertEquals(1, shadowOf(page).getGoForwardInvocations());
        nav.getChildAt(2).performClick();
        assertEquals(1, shadowOf(page).getReloadInvocations());
        nav.getChildAt(3).performClick();
        assertEquals(page.getUrl(), shadowOf(browser).getNextStartedActivity().getDataString());

        DownloadListener downloads = shadowOf(page).getDownloadListener();
        // An attachment named .pdf is loaded in the document viewer, with the download URL encoded
        // as its url parameter.
        downloads.onDownloadStart("http://example.com/get?id=1", "", "attachment; filename=\"report.pdf\"", "", 0);
        assertEquals("http://docs.google.com/gview?embedded=true&url=http%3A%2F%2Fexample.com%2Fget%3Fid%3D1",
                shadowOf(page).getLastLoadedUrl());
        // An audio MIME type is handed to another activity with ACTION_VIEW.
        downloads.onDownloadStart("http://example.com/song.mp3", "", "", "audio/mpeg", 0);
        Intent view = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.com/song.mp3", view.getDataString());

        browser.findViewById(R.id.back_btn).performClick();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void browserHidesTheNavigationUnlessAsked() {
        // Without showNavigation, the navigation bar is gone.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "device://web?url=http%3A%2F%2Fexample.com%2Fc");
        WebActivity browser = Robolectric.buildActivity(WebActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(View.GONE, browser.findViewById(R.id.nav_bar).getVisibility());
    }

    @Test
    public void backAsksThePage() {
        activity.onBackPressed();
        // Back asks the page. If navigateBack throws, the page's answer is false.
        assertEquals("javascript:try{seNavigation.onBackPressed(navigateBack(1))}catch(e){seNavigation.onBackPressed(false)}", loaded());
        HomeActivity.JsNavigation navigation = bridge("seNavigation");

        // true means the page went back itself, so the activity stays; false finishes it.
        navigation.onBackPressed(true);
        AppHost.idle();
        assertFalse(activity.isFinishing());

        navigation.onBackPressed(false);
        AppHost.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void alertAndConfirmAnswerThePage() {
        // An array so that the anonymous receiver can store the answer.
        final Boolean[] answer = new Boolean[1];
        JsResult.ResultReceiver receiver = new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
                answer[0] = result.getResult();
            }
        };
        shadowOf(webView).getWebChromeClient().onJsAlert(webView, INDEX, "Saved", new JsResult(receiver));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The alert shows and answers true at once, without waiting for a button.
        assertTrue(answer[0]);

        answer[0] = null;
        shadowOf(webView).getWebChromeClient().onJsConfirm(webView, INDEX, "Delete?", new JsResult(receiver));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // A confirm waits for a button before answering.
        assertNull(answer[0]);
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        assertTrue(answer[0]);

        JsResult cancelled = new JsResult(receiver);
        shadowOf(webView).getWebChromeClient().onJsConfirm(webView, INDEX, "Delete?", cancelled);
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        // The negative button cancels the result instead of giving false.
        assertTrue(shadowOf(cancelled).wasCancelled());
    }

    @Test
    public void openedNotificationReachesThePageOnce() {
        activity.hideSplashScreen();
        Intent opened = new Intent(PushManager.ACTION_NOTIFICATION_OPENED).putExtra(PushManager.EXTRA_ALERT, "News \"today\"");
        new PushReceiver().onReceive(activity, opened);
        // The receiver relaunches HomeActivity with the alert in the intent.
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());

        controller.pause().newIntent(launch).resume();
        // On resume after the new intent, the alert reaches the page, with its quotes escaped.
        assertEquals("javascript:onPushNotification(\"News \\\"today\\\"\")", loaded());

        controller.pause().resume();
        // A later resume only calls onResume, so the notification reaches the page once.
        assertEquals("javascript: onResume();", loaded());
    }
}
