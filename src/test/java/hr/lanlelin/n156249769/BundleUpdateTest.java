/*
 * Tests the bundle update flow against an UpdateServer that serves zips from a temporary folder.
 * setUp points the IXLAZO_API setting at that server on a free port, so the update services that a
 * test runs talk to it. First-start tests run the pending update services and check what the
 * shared preferences record about the download. Next-start tests go through nextStartWith, which
 * stores a bundle path, starts a new Bootstrap and runs the services again; they then check what
 * was unpacked into the files directory and which configuration path was chosen. tearDown stops
 * the server and takes the app off the static bus.
 */
package hr.lanlelin.n156249769;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Handler;

import com.google.common.io.Files;
import com.ixlazo.server.UpdateServer;

import hr.lanlelin.n156249769.service.AppHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class BundleUpdateTest {
    private static final String CONFIGURATION = "{\"logo\":\"resources/logo.png\"}";

    @Rule
    public TemporaryFolder serverFolder = new TemporaryFolder();

    private IxlazoApp app;
    private SharedPreferences prefs;
    private UpdateServer server;
    private File filesDir;

    @Before
    public void setUp() throws IOException {
        app = AppHost.app();
        prefs = app.getSharedPreferences(IxlazoApp.CONFIG_PREFS, 0);
        filesDir = app.getFilesDir();
        // Port 0 picks a free port, which getPort reports.
        server = new UpdateServer(serverFolder.getRoot(), 0);
        IxlazoApp.config.setProperty(IxlazoApp.IXLAZO_API, "http://127.0.0.1:" + server.getPort() + "/api");
    }

    @After
    public void tearDown() {
        server.stop();
        AppHost.unregister(app);
    }

    /**
     * Arguments alternate entry name and content, so zip("a.json", "{}") gives one entry; an odd
     * count throws at namesAndContents[i + 1].
     */
    private static byte[] zip(String... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (int i = 0; i < namesAndContents.length; i += 2) {
            zip.putNextEntry(new ZipEntry(namesAndContents[i]));
            zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        // Closing writes the zip's central directory; the bytes taken before it would not form a
        // readable archive.
        zip.close();
        return bytes.toByteArray();
    }

    private File write(File file, byte[] content) throws IOException {
        Files.write(content, file);
        return file;
    }

    @Test
    public void firstStartDownloadsANewerBundle() throws IOException {
        // The start event is already there before any update has run.
        assertNotNull("the app starts before the check", app.produceStartEvent());
        byte[] bundle = zip("resources/configuration.json", CONFIGURATION);
        write(serverFolder.newFile("2.zip"), bundle);

        AppHost.runUpdateServices();

        // If nothing was stored, the "" default gives a File without a parent, and the next
        // assertion fails.
        File stored = new File(prefs.getString("bundle.path", ""));
        assertEquals(filesDir, stored.getParentFile());
        assertArrayEquals(bundle, Files.toByteArray(stored));
        assertEquals(2, prefs.getInt("bundle.configurationId", -1));
        // The request carries the screen density: mdpi under Robolectric's default qualifiers,
        // xhdpi under the @Config of the test below.
        assertTrue(prefs.getString("bundle.url", "").endsWith("/bundles/2.zip?screen_density=mdpi"));
    }

    @Test
    public void firstStartWithNothingNewerStoresNothing() throws IOException {
        write(serverFolder.newFile("1.zip"), zip("resources/configuration.json", CONFIGURATION));

        AppHost.runUpdateServices();

        assertFalse(prefs.contains("bundle.path"));
        assertEquals(1, prefs.getInt("bundle.configurationId", -1));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void anotherScreenDensityDownloadsTheSameBundle() throws IOException {
        write(serverFolder.newFile("1.zip"), zip("resources/configuration.json", CONFIGURATION));

        AppHost.runUpdateServices();

        assertTrue(new File(prefs.getString("bundle.path", "")).exists());
        assertTrue(prefs.getString("bundle.url", "").endsWith("screen_density=xhdpi"));
    }

    @Test
    public void firstStartWithTheServerDownRunsOn() {
        // Stopping the server first makes the check fail; the start event still points at the
        // index in the assets.
        server.stop();

        AppHost.runUpdateServices();

        assertFalse(prefs.contains("bundle.path"));
        assertEquals(Bootstrap.CONTENT_PROVIDER_AUTHORITY + "/assets/www/index.html", app.produceStartEvent().getUrl());
    }

    private void nextStartWith(File bundle) {
        // Drops the services from the earlier start, so only those started by the new Bootstrap
        // are run.
        shadowOf(app).clearStartedServices();
        // commit writes at once, before Bootstrap reads the path.
        prefs.edit().putString("bundle.path", bundle.getAbsolutePath()).commit();
        new Bootstrap(new Handler(), app).start();
        AppHost.runUpdateServices();
    }

    @Test
    public void nextStartUnpacksTheStoredBundle() throws IOException {
        File bundle = write(new File(filesDir, "2.zip"), zip("resources/configuration.json", CONFIGURATION));

        nextStartWith(bundle);

        // The stored zip is gone after unpacking and lives on as bundle_archive.zip.
        assertFalse(bundle.exists());
        assertTrue(new File(filesDir, "bundle_archive.zip").exists());
        assertEquals("{\"logo\":\"content://hr.lanlelin.n156249769.provider/files/resources/logo.png\"}",
                Files.asCharSource(new File(filesDir, "resources/configuration.json"), StandardCharsets.UTF_8).read());
        assertEquals(Bootstrap.FILES_DIR_CONFIGURATION_PATH, prefs.getString(Bootstrap.CONFIGURATION_PATH, null));
    }

    @Test
    public void aBrokenBundleFallsBackToTheArchive() throws IOException {
        write(new File(filesDir, "bundle_archive.zip"), zip("resources/configuration.json", CONFIGURATION));
        // Cut to its first 40 bytes, so it cannot be unpacked; the good archive written above is
        // used instead.
        byte[] broken = Arrays.copyOf(zip("resources/configuration.json", "{}"), 40);

        nextStartWith(write(new File(filesDir, "3.zip"), broken));

        assertTrue(new File(filesDir, "resources/configuration.json").exists());
        assertEquals(Bootstrap.FILES_DIR_CONFIGURATION_PATH, prefs.getString(Bootstrap.CONFIGURATION_PATH, null));
    }

    @Test
    public void aBrokenBundleWithoutArchiveFallsBackToTheAssets() throws IOException {
        // A truncated zip with no archive to fall back on leaves the configuration path on the
        // assets.
        nextStartWith(write(new File(filesDir, "3.zip"), Arrays.copyOf(zip("a.json", "{}"), 20)));

        assertEquals(Bootstrap.ASSETS_CONFIGURATION_PATH, prefs.getString(Bootstrap.CONFIGURATION_PATH, null));
    }

    @Test
    public void aBundleWithoutConfigurationFallsBackToTheAssets() throws IOException {
        // The entries are still unpacked, but without resources/configuration.json the path stays
        // on the assets.
        nextStartWith(write(new File(filesDir, "2.zip"), zip("resources/logo.png", "png")));

        assertTrue(new File(filesDir, "resources/logo.png").exists());
        assertEquals(Bootstrap.ASSETS_CONFIGURATION_PATH, prefs.getString(Bootstrap.CONFIGURATION_PATH, null));
    }

    @Test
    public void anEntryOutsideTheDestinationIsRefused() throws IOException {
        // An entry name that climbs out of the files directory is not written, and the whole
        // bundle is treated as failed.
        nextStartWith(write(new File(filesDir, "2.zip"), zip("../outside.txt", "x")));

        assertFalse(new File(filesDir.getParentFile(), "outside.txt").exists());
        assertEquals(Bootstrap.ASSETS_CONFIGURATION_PATH, prefs.getString(Bootstrap.CONFIGURATION_PATH, null));
    }
}
