/*
 * Decides how the HTML5 app starts, and receives UpdateService results as a ResultReceiver.
 * Without loadLocalResources, start posts the start event at once. Otherwise an existing bundle
 * file named in preferences is unpacked. On success the configuration's relative resource URIs are
 * rewritten, and the app starts with the files-dir configuration if the rewrite works or with the
 * assets one if it fails. A failed unpack falls back to the archived bundle and then to the assets
 * configuration; with no bundle the app starts at once and an update check runs.
 */
package hr.lanlelin.n156249769;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.ixlazo.api.LatestVersion;

import hr.lanlelin.n156249769.event.BusProvider;
import hr.lanlelin.n156249769.event.HTML5AppStartEvent;
import hr.lanlelin.n156249769.service.UpdateService;

import java.io.File;

public class Bootstrap extends ResultReceiver {

    private static final String ARCHIVED_BUNDLE_NAME = "bundle_archive.zip";

    public static final String CONFIGURATION_PATH = "configuration_path";
    public static final String FILES_DIR_CONFIGURATION_PATH = "content://hr.lanlelin.n156249769.provider/files/resources/configuration.json";
    public static final String ASSETS_CONFIGURATION_PATH = "content://hr.lanlelin.n156249769.provider/assets/www/resources/configuration.json";
    public static final String CONTENT_PROVIDER_AUTHORITY = "content://hr.lanlelin.n156249769.provider";

    private final String filesDir;
    private final Application app;

    public Bootstrap(Handler handler, Application application) {
        super(handler);
        app = application;
        filesDir = application.getFilesDir().getAbsolutePath();
    }

    void start() {
        boolean loadLocalResources = Boolean.valueOf(IxlazoApp.config.getProperty("loadLocalResources"));
        if (!loadLocalResources) {
            startApp();
        } else {
            UpdateService.copyBundlePropertiesToPreferences(app);

            SharedPreferences sharedPreferences = app.getSharedPreferences("config.properties", Context.MODE_PRIVATE);
            File bundle = new File(sharedPreferences
                    .getString("bundle.path", ""));

            if (bundle.exists()) {
                unpackUpdate(bundle);
            } else {
                startApp();
                // The app starts before the update check, so checking never delays startup; an
                // available update is only recorded in preferences by onReceiveResult.
                checkForUpdate();
            }
        }
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);

        // UpdateService's other results, such as RESULT_UPDATE_NOT_AVAILABLE, are ignored.
        if (resultCode == UpdateService.RESULT_UPDATE_AVAILABLE) {
            LatestVersion latestVersion = (LatestVersion) resultData.getSerializable("latestVersion");
            UpdateService.updateBundlePreferences(app, latestVersion);
        } else if (resultCode == UpdateService.RESULT_UNPACK_SUCCESS) {
            rewriteConfigurationUris();
        } else if (resultCode == UpdateService.RESULT_UNPACK_ERROR) {
            String filePath = resultData.getString("file_path");

            File archivedBundle = new File(filesDir, ARCHIVED_BUNDLE_NAME);
            // recoveryFail is true when the archive that failed is the archived bundle itself,
            // which stops the retries. Example: unpacking bundle.path fails, the archive exists,
            // so it is unpacked; if that fails too, file_path equals the archive path and the
            // assets configuration is used.
            boolean recoveryFail = archivedBundle.getAbsolutePath().equals(filePath);

            if (recoveryFail || !archivedBundle.exists()) {
                startAppWith(ASSETS_CONFIGURATION_PATH);
            } else {
                unpackUpdate(archivedBundle);
            }
        } else if (resultCode == UpdateService.RESULT_CONFIGURATION_REWRITE_SUCCESS) {
            startAppWith(FILES_DIR_CONFIGURATION_PATH);
        } else if (resultCode == UpdateService.RESULT_CONFIGURATION_REWRITE_ERROR) {
            startAppWith(ASSETS_CONFIGURATION_PATH);
        }
    }

    private void startAppWith(String configurationPath) {
        SharedPreferences sharedPreferences = app.getSharedPreferences("config.properties", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sharedPreferences.edit();
        e.putString(CONFIGURATION_PATH, configurationPath);
        // commit writes synchronously, so the configuration path is saved before the start event
        // is posted.
        e.commit();

        startApp();
    }

    private void startApp() {
        // The start page always comes from assets; only the configuration path chosen above
        // differs.
        HTML5AppStartEvent appStartEvent = new HTML5AppStartEvent(CONTENT_PROVIDER_AUTHORITY + "/assets/www/index.html");
        BusProvider.getInstance().post(appStartEvent);
    }

    private void checkForUpdate() {
        Intent intent = new Intent(app, UpdateService.class);
        intent.setAction("com.ixlazo.intent.action.CHECK_FOR_UPDATE");
        intent.putExtra("destination_path", filesDir);
        // Passing this as receiver sends UpdateService's result codes back to onReceiveResult.
        intent.putExtra("receiver", this);

        app.startService(intent);
    }

    private void unpackUpdate(File bundle) {
        Intent intent = new Intent(app, UpdateService.class);
        intent.setAction("com.ixlazo.intent.action.UNPACK");
        intent.putExtra("file_path", bundle.getAbsolutePath());
        intent.putExtra("destination_path", filesDir);
        // After unpacking, UpdateService is given the name bundle_archive.zip, the same archive
        // that RESULT_UNPACK_ERROR checks for.
        intent.putExtra("name_after_unpack", ARCHIVED_BUNDLE_NAME);
        intent.putExtra("receiver", this);

        app.startService(intent);
    }

    private void rewriteConfigurationUris() {
        Intent intent = new Intent(app, UpdateService.class);
        intent.setAction("com.ixlazo.intent.action.REWRITE_CONFIGURATION_URIS");
        intent.putExtra("file_path", new File(filesDir, "/resources/configuration.json").getAbsolutePath());
        // The regex matches a double quote followed by resources/, and the replacement puts the
        // provider's files/resources/ URI after that quote, so "resources/a.png" would point into
        // the files directory.
        intent.putExtra("regex", "\"resources/");
        intent.putExtra("replacement", "\"" + Bootstrap.CONTENT_PROVIDER_AUTHORITY + "/files/resources/");
        intent.putExtra("receiver", this);

        app.startService(intent);
    }
}
