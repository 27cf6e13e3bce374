package hr.lanlelin.n156249769;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;

import com.google.common.io.ByteStreams;
import com.ixlazo.server.UpdateServer;

import hr.lanlelin.n156249769.service.AppHost;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The app's start (README): IxlazoApp and HomeActivity from the manifest in Robolectric, with the
 * update server from stubs/ serving the bundles in ./bundles; prints what the screen holds.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends HomeActivityCase {

    @Test
    public void start() throws Exception {
        UpdateServer server = new UpdateServer(new File("bundles"), 0);
        IxlazoApp.config.setProperty(IxlazoApp.IXLAZO_API, "http://127.0.0.1:" + server.getPort() + "/api");
        AppHost.runUpdateServices();
        server.stop();

        boolean splash = activity.findViewById(R.id.splashscreen).getVisibility() == View.VISIBLE;
        System.out.println("WebView loaded: " + loaded());
        System.out.println(splash ? "The splash screen shows (the page's seDevice.hideSplashScreen() lifts it)"
                : "The WebView shows");

        assertEquals("content://hr.lanlelin.n156249769.provider/assets/www/index.html", loaded());
        // Robolectric's pipe is a file, so the provider's writer runs at once, before the read
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String page = new String(ByteStreams.toByteArray(
                activity.getContentResolver().openInputStream(Uri.parse(loaded()))), "UTF-8");
        assertTrue(page, page.contains("seDevice.hideSplashScreen()"));
    }
}
