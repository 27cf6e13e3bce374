/*
 * Drives the page's seMedia bridge through the app's start. It registers a test media store
 * provider and supplies the camera, gallery and scanner results itself. Each test calls the
 * bridge, answers the activity that the bridge started, and reads the javascript:cb(...) URL that
 * the bridge loads. Image replies carry base64 image data and a content URI; they are decoded here
 * to check the image size. Cancelled or unreadable results answer cb(false), and a scanned QR code
 * comes back as a quoted string. The last test checks calculateInSampleSize on its own.
 */
package com.ixlazo.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.google.common.io.BaseEncoding;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.ScanActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import hr.lanlelin.n156249769.HomeActivityCase;
import hr.lanlelin.n156249769.service.AppHost;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * seMedia from the app's start; the test plays the page, the camera, the gallery and the media
 * store.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest extends HomeActivityCase {
    /**
     * Group 1 is the base64 image and group 2 the URI; [^"]+ ends the first group at its closing
     * quote.
     */
    private static final Pattern IMAGE_REPLY = Pattern.compile("javascript:cb\\(true, \"([^\"]+)\", \"(.+)\"\\)");

    private Media media;

    /** The media store: inserted images become files in the cache dir. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Numbers the inserted rows, so the first insert returns .../1, which the camera test
         * expects.
         */
        private int count;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return Uri.withAppendedPath(uri, String.valueOf(++count));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // An inserted row n maps to the file media<n> in the cache dir, opened in the caller's
            // mode.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "media" + uri.getLastPathSegment()),
                    ParcelFileDescriptor.parseMode(mode));
        }

        /** A scan hands back the file's own URI, so the camera writes to the file that the app named. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return scanned;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 1;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Before
    public void setUp() {
        // The provider is registered under the media authority before the bridge is fetched, so
        // media store URIs reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        media = bridge("seMedia");
    }

    private static File write(Bitmap bitmap, File file) throws IOException {
        // The parent directory is created first, because the camera's output path may lie in a
        // directory that does not exist yet.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    private String reply() throws Exception {
        // The reply arrives asynchronously, so this waits until the loaded URL starts with
        // javascript:cb(.
        AppHost.waitUntil(() -> loaded().startsWith("javascript:cb("));
        return loaded();
    }

    /** Checks a cb(true, base64, uri) reply and returns the size of the image it carries. */
    private static String imageSize(String reply) {
        Matcher matcher = IMAGE_REPLY.matcher(reply);
        assertTrue(reply, matcher.matches());
        // JSON quoting escapes / as \/, so that is undone before base64 decoding.
        byte[] jpeg = BaseEncoding.base64().decode(matcher.group(1).replace("\\/", "/"));
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        return image.getWidth() + "x" + image.getHeight();
    }

    @Test
    public void cameraPictureReachesThePageScaledDown() throws Exception {
        media.showCamera("cb");
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 2100 by 2100 picture is written where the capture intent asked the camera to save.
        write(Bitmap.createBitmap(2100, 2100, Bitmap.Config.ARGB_8888), new File(output.getPath()));

        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);

        String reply = reply();
        // Both halves of 2100 are 1050, so one halving applies and the page gets 1050x1050.
        assertEquals("1050x1050", imageSize(reply));
        // The URI is the provider's first insert, with slashes escaped by the JSON quoting.
        assertTrue(reply.endsWith("\"content:\\/\\/media\\/external\\/images\\/media\\/1\")"));
    }

    @Test
    public void cancelledCaptureAnswersFalse() throws Exception {
        media.showCamera("cb");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals("javascript:cb(false)", reply());
    }

    @Test
    public void galleryPickReachesThePage() throws Exception {
        media.showGallery("cb", "Pick");
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // A 300x200 PNG is small enough to reach the page unscaled.
        File picked = write(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888), new File(activity.getFilesDir(), "p.png"));

        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        assertEquals("300x200", imageSize(reply()));
    }

    @Test
    public void unreadablePickAnswersFalse() throws Exception {
        media.showGallery("cb", "Pick");
        File junk = new File(activity.getFilesDir(), "junk.png");
        // Three bytes that form no image make decoding fail, so the bridge answers cb(false).
        com.google.common.io.Files.write(new byte[] {1, 2, 3}, junk);

        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(junk)));

        assertEquals("javascript:cb(false)", reply());
    }

    @Test
    public void scannedCodeReachesThePage() throws Exception {
        // The payload holds quotes, so the reply shows them escaped inside the JavaScript string.
        BitMatrix matrix = new QRCodeWriter().encode("ticket \"42\"", BarcodeFormat.QR_CODE, 200, 200);
        Bitmap code = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // Copies the matrix into black and white pixels, because the scanner reads an image file.
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                code.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        File image = write(code, new File(activity.getFilesDir(), "qr.png"));

        media.startScanner("cb");
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The real ScanActivity is built from the started intent with the image as its data, and
        // its result code and intent are fed back to the app.
        ScanActivity scanner = Robolectric.buildActivity(ScanActivity.class,
                new Intent(scan).setData(Uri.fromFile(image))).setup().get();
        shadowOf(activity).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());

        assertEquals("javascript:cb(\"ticket \\\"42\\\"\")", reply());
    }

    @Test
    public void sampleSizeHalvesWhileBothHalvesExceedTheRequest() {
        // 800x600 and 4000x1500 stay at 1, because a half height of 300 or 750 is not above the
        // request.
        assertEquals(1, sampleSize(800, 600));
        assertEquals(1, sampleSize(4000, 1500));
        assertEquals(2, sampleSize(4000, 3000));
        // For 4200 square, the halves 2100 and then 1050 are both above the request, giving a
        // sample size of 4. A further halving to 525 is not.
        assertEquals(4, sampleSize(4200, 4200));
    }

    /**
     * Sets only the bounds that are passed on to calculateInSampleSize, with the same maximum size
     * for width and height.
     */
    private static int sampleSize(int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        return Media.calculateInSampleSize(options, Media.MAX_IMAGE_SIZE, Media.MAX_IMAGE_SIZE);
    }
}
