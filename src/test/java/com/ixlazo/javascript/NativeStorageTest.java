/*
 * Tests the seNativeStorage bridge of the started home activity against a loopback HTTP server.
 * setUp starts the server on a free port. Its handler counts every request and answers paths that
 * begin with /missing with a bodyless 404. Every other answer is held on the release latch until
 * the test counts it down, so a download can be watched while it is still in flight. The bridge's
 * replies are read back as the javascript: URL that the WebView loaded last, and the cached file
 * is read through the content resolver.
 */
package com.ixlazo.javascript;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.net.Uri;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;
import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpServer;

import hr.lanlelin.n156249769.HomeActivityCase;
import hr.lanlelin.n156249769.service.AppHost;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * seNativeStorage from the app's start, against a server on this machine whose answer waits for
 * the test.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeStorageTest extends HomeActivityCase {
    /**
     * Bytes sent for every resource that is not missing; the cached copy must match them byte for
     * byte.
     */
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    /**
     * Stays shut so that downloads stay in flight; one countDown lets every waiting handler answer
     * at once.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counts all requests, which shows whether a second download of the same URL fetched again.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String base;
    private NativeStorage storage;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool keeps a handler that is blocked on the latch from holding up other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            if (exchange.getRequestURI().getPath().startsWith("/missing")) {
                // A length of -1 sends the headers with no body, so the download fails without
                // waiting on the latch.
                exchange.sendResponseHeaders(404, -1);
            } else {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    // Wrapped because the handler may only throw IOException.
                    throw new IOException(e);
                }
                exchange.sendResponseHeaders(200, IMAGE.length);
                exchange.getResponseBody().write(IMAGE);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        storage = bridge("seNativeStorage");
    }

    @After
    public void tearDown() {
        // Opening the latch first frees any handler still waiting, for example after a test that
        // failed before releasing it.
        release.countDown();
        server.stop(0);
    }

    private void waitForReply(String callback) throws Exception {
        // waitUntil gives up silently after about 10 s, so the assertions that follow report a
        // reply that never came.
        AppHost.waitUntil(() -> loaded().startsWith("javascript:" + callback + "("));
    }

    @Test
    public void downloadsAResourceAndServesItFromTheCache() throws Exception {
        String url = base + "/img/logo.png?v=2";
        // The cache name is the SHA-1 of the whole URL, query included, plus .png; the "?v=2" does
        // not end up in the name.
        String uri = "content://hr.lanlelin.n156249769.provider/cache/"
                + Hashing.sha1().hashString(url, Charsets.UTF_8) + ".png";
        storage.statusForResource(url, "status");
        assertEquals("javascript:status(\"STATE_UNKNOWN\")", loaded());
        storage.urlForResource(url, "where");
        assertEquals("javascript:where(" + JSONObject.quote(url) + ")", loaded());

        storage.downloadResource(url, "done");
        storage.statusForResource(url, "status");
        // The latch is still shut, so the first download is in flight.
        assertEquals("javascript:status(\"STATE_DOWNLOADING\")", loaded());
        storage.downloadResource(url, "again");
        release.countDown();
        waitForReply("again");

        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag(activity.getClass().getName());
        // The "again" reply was loaded last, so the "done" reply is looked for in the
        // second-to-last log entry under the activity's class name.
        assertEquals("Loading url: javascript:done(" + JSONObject.quote(uri) + ")", log.get(log.size() - 2).msg);
        assertEquals("javascript:again(" + JSONObject.quote(uri) + ")", loaded());
        assertEquals(1, requests.get());
        assertArrayEquals(IMAGE, ByteStreams.toByteArray(activity.getContentResolver().openInputStream(Uri.parse(uri))));
        storage.statusForResource(url, "status");
        assertEquals("javascript:status(\"STATE_DOWNLOADED\")", loaded());
        storage.urlForResource(url, "where");
        assertEquals("javascript:where(" + JSONObject.quote(uri) + ")", loaded());
    }

    @Test
    public void aFailedDownloadIsForgotten() throws Exception {
        String url = base + "/missing.png";
        storage.downloadResource(url, "done");
        waitForReply("done");

        // A 404 answers the callback with a null literal instead of a URI.
        assertEquals("javascript:done(null)", loaded());
        storage.statusForResource(url, "status");
        // After the failure the status goes back to unknown rather than staying at downloading.
        assertEquals("javascript:status(\"STATE_UNKNOWN\")", loaded());
        assertFalse(new File(activity.getCacheDir(), Hashing.sha1().hashString(url, Charsets.UTF_8) + ".png").exists());
    }
}
