/*
 * Starts process-wide services when the app launches: it loads config.properties into the static
 * config, sets up push and the image loader, then starts Bootstrap. It joins the Otto bus before
 * Bootstrap runs, so a start event posted before HomeActivity exists is kept and handed out again
 * by the producer whenever a subscriber registers. HomeActivity flips the static visibility flag
 * from onResume and onPause, and its web client reads that flag.
 */
package hr.lanlelin.n156249769;

import android.app.Application;
import android.os.Handler;
import android.text.TextUtils;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.Logger;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;

import hr.lanlelin.n156249769.event.BusProvider;
import hr.lanlelin.n156249769.event.HTML5AppStartEvent;
import hr.lanlelin.n156249769.push.PushReceiver;

import java.io.IOException;

public class IxlazoApp extends Application {
    public static final String TAG = IxlazoApp.class.getName();

    public static final String NETWORK_ID = "networkId";
    public static final String IXLAZO_API = "ixlazoApi";
    public static final String DEBUG = "debug";
    public static final String DESIGN_MODE = "designMode";
    public static final String LOAD_LOCAL_RESOURCES = "loadLocalResources";

    public static final String CONFIG_PREFS = "config.properties";

    /**
     * Filled in onCreate before push or Bootstrap setup; HomeActivity reads the analyticsCode
     * entry from it.
     */
    public static AssetsProperties config;

    /**
     * Set by activityResumed and cleared by activityPaused, both called from HomeActivity.
     */
    private static boolean activityVisible;

    // Start event that is produced and passed to HomeActivity after being
    // produced by IxlazoApp. This is needed because start event can happen
    // sometimes before HomeActivity is created and otto does not remember
    // events after they have been published
    private HTML5AppStartEvent startEvent;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registration comes before Bootstrap starts, so a start event it posts is captured by
        // start below.
        BusProvider.getInstance().register(this);

        // Assets properties file
        config = new AssetsProperties(this);
        try {
            config.load(CONFIG_PREFS);
        } catch (IOException e) {
            // A missing or unreadable config.properties is rethrown unchecked, so app startup
            // fails.
            throw new RuntimeException("Application configuration could not be loaded.", e);
        }

        // Push
        initUAirship();

        initImageLoader();

        Bootstrap bootstrap = new Bootstrap(new Handler(), this);
        bootstrap.start();
    }

    @Subscribe
    public void start(HTML5AppStartEvent event) {
        // Only the latest event is kept; a later start event replaces it.
        startEvent = event;
    }

    /**
     * Otto calls this whenever a subscriber for the event registers; a null return before any
     * start event means nothing is delivered.
     */
    @Produce
    public HTML5AppStartEvent produceStartEvent() {
        return startEvent;
    }

    private void initUAirship() {
        AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(this);
        // Push setup is skipped entirely when the default options lack an app key or secret.
        if (TextUtils.isEmpty(options.getAppKey()) || TextUtils.isEmpty(options.getAppSecret())) {
            return;
        }

        // Take off
        UAirship.takeOff(this, options);

        // Enable push
        PushManager.enablePush();

        // Push intents are routed to PushReceiver, which HomeActivity also uses to handle the
        // intent that opened it.
        PushManager.shared().setIntentReceiver(PushReceiver.class);

        // Configure push notifications
        PushPreferences prefs = PushManager.shared().getPreferences();
        prefs.setSoundEnabled(true);
        prefs.setVibrateEnabled(true);

        // Log the Application APID on startup
        String apid = PushManager.shared().getAPID();
        Logger.info("IxlaZo App APID: " + apid);
    }

    /*
    * Init with default imageloader config
    * */
    private void initImageLoader() {
        // Use default display image options
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory()
                .cacheOnDisc()
                .displayer(new FadeInBitmapDisplayer(300))
                .build();

        // Create global configuration and initialize ImageLoader with this configuration
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .defaultDisplayImageOptions(defaultOptions)
                .build();

        // Images are cached in memory and on disk and fade in over 300 ms. They load on threads of
        // priority 3 (normal 5 minus 2), and the newest request is served first (LIFO).
        ImageLoader.getInstance().init(config);
    }
}
