/*
 * Runs three kinds of background work, each chosen by the intent action and each reporting one
 * result code through the ResultReceiver passed in the intent extras. An update check asks the
 * remote API for the latest bundle. It compares that bundle with the configuration id and screen
 * density stored in the "config.properties" shared preferences, and downloads the bundle when
 * either differs. An unpack request extracts a zip into a destination directory, and a rewrite
 * request applies a regex replacement to a text file. The static helpers seed and update the same
 * preferences that the update check reads, and as an IntentService it handles one intent at a time
 * on a worker thread.
 */
package hr.lanlelin.n156249769.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.google.common.base.Charsets;
import com.google.common.base.Stopwatch;
import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixlazo.api.LatestVersion;
import com.ixlazo.api.IxlazoService;
import com.squareup.okhttp.OkHttpClient;

import hr.lanlelin.n156249769.IxlazoApp;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

/**
 * Handles updates asynchronously.
 */
public class UpdateService extends IntentService {
    private static final String TAG = UpdateService.class.getName();
    private static final String DATE_FORMAT_RFC_822 = "EEE, dd MMM yyyy HH:mm:ss Z";
    /**
     * Fixed to Locale.US so day and month names parse and format in English whatever the device
     * locale; the same pattern is given to Gson so API dates and stored dates share one format.
     */
    private static final SimpleDateFormat RFC_822 = new SimpleDateFormat(DATE_FORMAT_RFC_822, Locale.US);

    public static final String ACTION_CHECK_FOR_UPDATE = "com.ixlazo.intent.action.CHECK_FOR_UPDATE";
    public static final String ACTION_UNPACK = "com.ixlazo.intent.action.UNPACK";
    public static final String ACTION_REWRITE_CONFIGURATION_URIS = "com.ixlazo.intent.action.REWRITE_CONFIGURATION_URIS";
    public static final String EXTRA_RECEIVER = "receiver";
    public static final String EXTRA_DESTINATION_PATH = "destination_path";
    public static final String EXTRA_FILE_PATH = "file_path";
    public static final String EXTRA_DELETE_AFTER_UNPACK = "delete_after_unpack";
    public static final String EXTRA_NAME_AFTER_UNPACK = "name_after_unpack";
    public static final String EXTRA_REGEX = "regex";
    public static final String EXTRA_REPLACEMENT = "replacement";
    public static final String EXTRA_RESULT_LATEST_VERSION = "latestVersion";
    public static final String EXTRA_RESULT_BUNDLE = "bundle";

    public static final String BUNDLE_CONFIGURATION_ID = "bundle.configurationId";
    public static final String BUNDLE_URL = "bundle.url";
    public static final String BUNDLE_HASH = "bundle.hash";
    public static final String BUNDLE_CRITICAL = "bundle.critical";
    public static final String BUNDLE_MODIFICATION_TIME = "bundle.modificationTime";
    public static final String BUNDLE_PATH = "bundle.path";

    public static final int RESULT_UPDATE_AVAILABLE = 1;
    public static final int RESULT_UPDATE_NOT_AVAILABLE = 2;
    public static final int RESULT_UPDATE_DOWNLOAD_ERROR = 3;
    public static final int RESULT_UNPACK_SUCCESS = 4;
    public static final int RESULT_UNPACK_ERROR = 5;
    public static final int RESULT_CONFIGURATION_REWRITE_SUCCESS = 6;
    public static final int RESULT_CONFIGURATION_REWRITE_ERROR = 7;

    /**
     * Opens the bundle download connection in download.
     */
    private final OkHttpClient client = new OkHttpClient();

    public UpdateService() {
        super("UpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent whose action matches none of the three constants is ignored and sends no
        // result.
        String action = intent.getAction();
        ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
        if (ACTION_CHECK_FOR_UPDATE.equals(action)) {
            // Any exception from the remote call, the config parsing or the download is reported
            // as a download error instead of being rethrown.
            try {
                String destination = intent.getStringExtra(EXTRA_DESTINATION_PATH);
                checkForUpdate(receiver, destination);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(),e);
                receiver.send(RESULT_UPDATE_DOWNLOAD_ERROR, null);
            }
        } else if (ACTION_UNPACK.equals(action)) {
            String filePath = intent.getStringExtra(EXTRA_FILE_PATH);
            String destination = intent.getStringExtra(EXTRA_DESTINATION_PATH);
            try {
                // The stream is closed in finally even when unpacking fails, so the archive is
                // released before any delete or rename.
                InputStream is = new FileInputStream(filePath);
                try {
                    unpack(is, destination);
                } finally {
                    is.close();
                }
                // This step runs only after a successful unpack. The delete flag takes precedence,
                // so a new name given together with it is ignored, and a failed rename is only
                // logged while success is still reported.
                boolean deleteAfterUnpack = intent.getBooleanExtra(EXTRA_DELETE_AFTER_UNPACK, false);
                String nameAfterUnpack = intent.getStringExtra(EXTRA_NAME_AFTER_UNPACK);
                File file = new File(filePath);
                if (deleteAfterUnpack) {
                    file.delete();
                } else if (!TextUtils.isEmpty(nameAfterUnpack)) {
                    File newPath = new File(file.getParentFile(), nameAfterUnpack);
                    boolean success = file.renameTo(newPath);
                    Log.d(TAG, "File " + file + " renamed to " + newPath + " with succes=" + success);
                }
                // The request extras are sent back on both success and failure so the receiver can
                // tell which file was handled.
                receiver.send(RESULT_UNPACK_SUCCESS, intent.getExtras());
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(),e);
                receiver.send(RESULT_UNPACK_ERROR, intent.getExtras());
            }
        } else if (ACTION_REWRITE_CONFIGURATION_URIS.equals(action)) {
            try {
                File configuration = new File(intent.getStringExtra(EXTRA_FILE_PATH));
                String regex = intent.getStringExtra(EXTRA_REGEX);
                String replacement = intent.getStringExtra(EXTRA_REPLACEMENT);
                rewrite(configuration, regex, replacement);
                receiver.send(RESULT_CONFIGURATION_REWRITE_SUCCESS, intent.getExtras());
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(),e);
                receiver.send(RESULT_CONFIGURATION_REWRITE_ERROR, intent.getExtras());
            }
        }
    }

    /**
     * Throws on any failure; onHandleIntent turns that into RESULT_UPDATE_DOWNLOAD_ERROR.
     */
    private void checkForUpdate(ResultReceiver receiver, String dir) throws IOException {
        Gson gson = new GsonBuilder().setDateFormat(DATE_FORMAT_RFC_822).create();
        String endpoint = IxlazoApp.config.getProperty("ixlazoApi");
        if(endpoint.endsWith("/api")){
            endpoint = endpoint.substring(0,endpoint.lastIndexOf("/api"));
        }
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(endpoint)
                .setConverter(new GsonConverter(gson))
                .build();
        IxlazoService service = restAdapter.create(IxlazoService.class);
        // networkId and apiVersion must be integer strings; a missing or malformed value makes
        // parseInt throw, and the check ends as a download error.
        int nid = Integer.parseInt(IxlazoApp.config.getProperty("networkId"));
        int version = Integer.parseInt(IxlazoApp.config.getProperty("apiVersion"));
        String screenDensity = getDensityName();
        LatestVersion latestVersion = service.getLatestVersion(nid, version, screenDensity);
        // A download happens when the server's configuration id is newer or when the stored bundle
        // URL was built for another density, so a device whose density changed fetches a bundle
        // even at the same id.
        if (isUpdateAvailable(latestVersion) || !isScreenDensitySameAsBundled(screenDensity)) {
            // The file name is guessed from the URL, so a bundle with the same name replaces the
            // earlier file in dir.
            File bundle = new File(dir, URLUtil.guessFileName(latestVersion.url, null, "application/octet-stream"));
            download(latestVersion.url, bundle);
            Log.d(TAG, "Bundle downloaded: " + bundle.exists() + " from " + latestVersion.url);
            // Only the path is recorded here. The configuration id and the other bundle.* keys are
            // written by updateBundlePreferences, which this method does not call, so
            // isUpdateAvailable compares against the previously stored id until that happens.
            writeBundlePathToPreferences(bundle);
            Bundle resultData = new Bundle();
            resultData.putSerializable(EXTRA_RESULT_LATEST_VERSION, latestVersion);
            resultData.putString(EXTRA_RESULT_BUNDLE, bundle.getAbsolutePath());
            receiver.send(RESULT_UPDATE_AVAILABLE, resultData);
        } else {
            receiver.send(RESULT_UPDATE_NOT_AVAILABLE, null);
        }
    }

    /**
     * Reads the screen_density query parameter from the stored bundle URL; for example
     * ".../bundle?screen_density=hdpi&v=3" yields "hdpi". With no stored URL the empty default
     * never matches, so the result is false and a download is forced.
     */
    private boolean isScreenDensitySameAsBundled(String screenDensity) {
        boolean sameDensity = false;
        String url = getSharedPreferences("config.properties", MODE_PRIVATE).getString("bundle.url", "");
        Pattern patt = Pattern.compile("screen_density=([^&]+)");
        Matcher matcher = patt.matcher(url);
        if (matcher.find()) {
            String bundledScreenDensity = matcher.group(1);
            sameDensity = screenDensity.equals(bundledScreenDensity);
        }
        return sameDensity;
    }

    /**
     * Maps display density to a bucket by lower bound: 3.0 and up is xxhdpi, 2.0 xhdpi, 1.5 hdpi,
     * 1.0 mdpi and anything lower ldpi. Example: 2.625 gives "xhdpi".
     */
    private String getDensityName() {
        float density = getResources().getDisplayMetrics().density;
        return density >= 3.0 ? "xxhdpi" : density >= 2.0 ? "xhdpi" : density >= 1.5 ? "hdpi" : density >= 1.0 ? "mdpi" : "ldpi";
    }

    /**
     * Extracts each entry under path, creating directories as needed and overwriting existing
     * files; the caller also closes the underlying stream.
     */
    private void unpack(InputStream is, String path) throws IOException {
        Stopwatch stopwatch = Stopwatch.createStarted();
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
        // The canonical base is computed once and each entry is checked against it before anything
        // is written. An entry such as "../x" therefore aborts the whole unpack with an
        // IOException, and files written before that entry stay on disk.
        String basePath = new File(path, "").getCanonicalPath();
        ZipEntry entry;
        while ((entry = zis.getNextEntry()) != null) {
            File file = new File(path, entry.getName());
            if (!isInsideDirectory(basePath, file)) {
                zis.close();
                throw new IOException("Zip entry outside of destination: " + entry.getName());
            }
            if (entry.isDirectory()) {
                file.mkdirs();
            } else {
                File parent = file.getParentFile();
                // A zip may list a file without a preceding entry for its directory, so the parent
                // is created on demand.
                if (!parent.exists()) {
                    parent.mkdirs();
                }
                OutputStream os = new FileOutputStream(file);
                try {
                    ByteStreams.copy(zis, os);
                } finally {
                    os.close();
                }
                zis.closeEntry();
            }
        }
        zis.close();
        Log.d(TAG, "Unzipping to " + path + " in " + stopwatch.stop());
    }

    /**
     * Compares canonical paths, so ".." segments are resolved first. The separator suffix stops
     * sibling names from matching: with base "/data/app", "/data/app2/f" fails while "/data/app/f"
     * passes.
     */
    private static boolean isInsideDirectory(String basePath, File file) throws IOException {
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }

    /**
     * A missing stored id defaults to -1, so any server id of 0 or more counts as newer; equal ids
     * mean no update.
     */
    private boolean isUpdateAvailable(LatestVersion latestVersion) {
        int configurationId = getSharedPreferences("config.properties", MODE_PRIVATE).getInt(BUNDLE_CONFIGURATION_ID, -1);
        return latestVersion.configurationId > configurationId;
    }

    /**
     * Streams the response straight into file, replacing its content. The finally block closes
     * both streams and disconnects even when copying fails.
     */
    private void download(String url, File file) throws IOException {
        HttpURLConnection connection = client.open(new URL(url));
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try {
            ByteStreams.copy(in, out);
        } finally {
            out.close();
            in.close();
            connection.disconnect();
        }
    }

    private void writeBundlePathToPreferences(File file) {
        SharedPreferences config = getSharedPreferences("config.properties", MODE_PRIVATE);
        SharedPreferences.Editor editor = config.edit();
        editor.putString(BUNDLE_PATH, file.getAbsolutePath());
        // commit writes synchronously, so the path is stored before checkForUpdate notifies the
        // receiver.
        editor.commit();
    }

    /**
     * Seeds the preferences from the packaged app config only when no configuration id is stored
     * yet, so packaged values never overwrite later updates. The config's bundle.configurationId
     * must parse as an integer, and an unparseable modification time is logged and left unset
     * while the other fields are still written.
     */
    public static void copyBundlePropertiesToPreferences(Context ctx) {
        boolean contains = ctx.getSharedPreferences("config.properties", MODE_PRIVATE).contains(BUNDLE_CONFIGURATION_ID);
        if(!contains) {
            LatestVersion version = new LatestVersion();
            version.configurationId = Integer.parseInt(IxlazoApp.config.getProperty(BUNDLE_CONFIGURATION_ID));
            version.url = IxlazoApp.config.getProperty(BUNDLE_URL);
            version.hash = IxlazoApp.config.getProperty(BUNDLE_HASH);
            version.critical = Boolean.valueOf(IxlazoApp.config.getProperty(BUNDLE_CRITICAL));
            try {
                version.modificationTime = RFC_822.parse(IxlazoApp.config.getProperty(BUNDLE_MODIFICATION_TIME));
            } catch (ParseException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            updateBundlePreferences(ctx, version);
        }
    }

    /**
     * Overwrites every bundle.* key except bundle.path. Formatting the time is wrapped so that a
     * failure there only drops that key and the remaining values are still committed.
     */
    public static void updateBundlePreferences(Context ctx, LatestVersion version) {

        SharedPreferences config = ctx.getSharedPreferences("config.properties", MODE_PRIVATE);
        SharedPreferences.Editor editor = config.edit();
        editor.putInt(BUNDLE_CONFIGURATION_ID, version.configurationId);
        editor.putString(BUNDLE_URL, version.url);
        editor.putString(BUNDLE_HASH, version.hash);
        editor.putBoolean(BUNDLE_CRITICAL, version.critical);
        try {
            editor.putString(BUNDLE_MODIFICATION_TIME, RFC_822.format(version.modificationTime));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(),e);
        }
        editor.commit();
    }

    /**
     * Reads the whole file as UTF-8 into memory and writes the result back over it. The
     * replacement follows String.replaceAll rules, so "$1" inserts a captured group and
     * backslashes escape; with no match the file is rewritten unchanged.
     */
    private void rewrite(File file, String regex, String replacement) throws IOException {
        Stopwatch stopwatch = Stopwatch.createStarted();
        InputStream in = new FileInputStream(file);
        InputStreamReader reader = new InputStreamReader(in, Charsets.UTF_8);
        String content = CharStreams.toString(reader);
        in.close();

        content = content.replaceAll(regex, replacement);
        InputStream is = new ByteArrayInputStream(content.getBytes());

        OutputStream out = new FileOutputStream(file);
        ByteStreams.copy(is, out);
        out.close();
        Log.d(TAG, "Rewriting configuration in " + stopwatch.stop());
    }

}
