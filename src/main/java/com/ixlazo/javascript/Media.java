package com.ixlazo.javascript;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.common.io.BaseEncoding;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.squareup.otto.Bus;

import hr.lanlelin.n156249769.R;
import hr.lanlelin.n156249769.event.BusProvider;
import hr.lanlelin.n156249769.event.WebViewLoadEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The Media object provides access to device media: image capturing and
 * gallery.
 */
public class Media {

    public static final String JS_INTERFACE_NAME = "seMedia";

    /**
     * Error code for an IO error.
     */
    public static final int ERROR_IO = -5;

    /**
     * Image capture request code
     */
    public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;

    /**
     * Gallery request code
     */
    public static final int GALLERY_ACTIVITY_REQUEST_CODE = 300;

    /**
     * Some properties for persistence
     */
    private static final String PREFS_NAME = "seMedia";
    /**
     * Kept in preferences rather than fields so the values outlive this instance while the camera,
     * gallery or scanner runs. Only one callback is pending; a new request overwrites it.
     */
    private static final String PREFS_VAR_CALLBACK = "callback";
    private static final String PREFS_VAR_CAPTURE_IMAGE_URI = "capture_img_uri";

    /**
     * Media file types.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    /**
     * getOutputMediaFile returns null for any type other than image or video.
     */
    public static final int MEDIA_TYPE_VIDEO = 2;

    /**
     * Maximum image size. Images larger than this will be scaled down to this
     * size.
     */
    public static final int MAX_IMAGE_SIZE = 1024;

    /**
     * Compression quality. Value between 0 and 100. 0 being low and 100 high
     * quality. Note that lower value will result in smaller base64 data.
     */
    public static final int COMPRESSION_QUALITY = 75;

    /**
     * Tag for debugging
     */
    private static final String TAG = Media.class.getName();

    /**
     * Context to access the global context
     */
    private final Context mContext;

    /**
     * Preferences used to store callback ID and capture image URI from
     * taking a new image
     */
    private final SharedPreferences settings;

    /**
     * Creates a new instance of the Media plugin
     *
     * @param context to access the global context
     */
    public Media(Context context) {
        mContext = context;
        settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Get URI of file in a directory with a given name on the device.
     *
     * @param type of the media file (image or video)
     * @param dirName name of the directory in which to place the file
     * @return a Uri value
     */
    public static Uri getOutputMediaFileUri(int type, String dirName) {
        return Uri.fromFile(getOutputMediaFile(type, dirName));
    }

    /**
     * Create a new File object pointing to a new file located at a directory
     * with a given name on the device.
     *
     * @param type of the media file (image or video)
     * @param dirName name of the directory in which to place the file
     * @return path object pointing to the new file, or null if it could not be created
     */
    public static File getOutputMediaFile(int type, String dirName) {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), dirName);

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            // Returns null when the directory cannot be created.
            if (!mediaStorageDir.mkdirs()) {
                Log.d(TAG, "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File mediaFile = null;

        // Create a media file name
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "IMG_" + timeStamp + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "VID_" + timeStamp + ".mp4");
        }

        return mediaFile;
    }

    /**
     * Base64 grows the data by a third: 300000 JPEG bytes become 400000 characters.
     */
    public static String compressAndEncodeAsBase64(Bitmap bitmap) {
        // Compress bitmap and store it to byte array using JPEG encoding
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESSION_QUALITY, stream);
        byte[] byteArray = stream.toByteArray();

        // Encode the byte array to base64 string representation.
        return BaseEncoding.base64().encode(byteArray);
    }

    /**
     * Calculate an inSampleSize for use in a {@link BitmapFactory.Options} object
     * when decoding bitmaps using the decode* methods from {@link android.graphics.BitmapFactory}.
     * If set to a value > 1, requests the decoder to subsample the original
     * image, returning a smaller image to save memory.
     *
     * The sample size is the number of pixels in either dimension that correspond to a
     * single pixel in the final image. For example, if inSampleSize == 4 returning
     * an image that is 1/4 the width/height of the original, and 1/16 the number of
     * pixels. Any value <= 1 is treated the same as 1.
     *
     * @param options An options object with out* params already populated (run through
     *            a decode* method with inJustDecodeBounds==true
     * @param reqWidth The requested width of the resulting bitmap
     * @param reqHeight The requested height of the resulting bitmap
     * @return The value to be used for inSampleSize
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;

        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;

        // Example: a 4000x3000 image with a request of 1024. Halves are 2000 and 1500. At 1 both
        // exceed 1024, so the size becomes 2. At 2 the height half is 750, so the loop stops. The
        // decoded image is 2000x1500.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps width and height
            // larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Asynchronous task to decode a bitmap and return base64 encoded data of requested
     * maximum dimensions through event bus.
     */
    public class BitmapWorkerTask extends AsyncTask<Uri, Void, WebViewLoadEvent> {

        private final String TAG = BitmapWorkerTask.class.getName();

        /**
         * Uri of the image to decode
         */
        private Uri uri;

        @Override
        protected WebViewLoadEvent doInBackground(Uri... params) {
            uri = params[0];
            Log.d(TAG, "Selected content uri: " + uri);

            Bitmap bitmap = null;
            WebViewLoadEvent event = null;

            try {
                InputStream i = mContext.getContentResolver().openInputStream(uri);

                // First decode with inJustDecodeBounds=true to check dimensions
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // With inJustDecodeBounds only outWidth and outHeight are filled; no pixels are
                // decoded.
                BitmapFactory.decodeStream(i, null, options);
                i.close();

                Log.d(TAG, "Requested bitmap " + options.outWidth + "x" + options.outHeight);

                // Calculate inSampleSize
                options.inSampleSize = calculateInSampleSize(options,
                        MAX_IMAGE_SIZE, MAX_IMAGE_SIZE);

                // Decode bitmap with inSampleSize set
                options.inJustDecodeBounds = false;
                // Reopened because the bounds pass already consumed the first stream.
                i = mContext.getContentResolver().openInputStream(uri);
                bitmap = BitmapFactory.decodeStream(i, null, options);

                // The decoder returns null for unreadable data. Turning that into an exception
                // routes it to the error reply.
                if (bitmap == null) {
                    i.close();
                    throw new FileNotFoundException("Input stream could not be doceded into bitmap");
                }

                Log.d(TAG, "Decoded bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight());

                String bitmapEncodedData = compressAndEncodeAsBase64(bitmap);
                event = new WebViewLoadEvent(getCallback(), true, bitmapEncodedData, uri);

                // Close resources
                i.close();
            } catch (IOException e) {
                // The event is still null unless the exception came from the last close. A close
                // failure after encoding keeps the success reply.
                if (bitmap == null || event == null) {
                    Log.e(TAG, e.getMessage(), e);
                    // Only IOException is handled here; runtime exceptions leave doInBackground
                    // uncaught.
                    event = onError(Media.ERROR_IO);
                }
            } finally {
                // Recycle the bitmap to free its memory
                if (bitmap != null) {
                    // The encoded string no longer depends on the bitmap, so recycling here does
                    // not affect the result.
                    bitmap.recycle();
                }
            }

            return event;
        }

        @Override
        protected void onPostExecute(WebViewLoadEvent event) {
            // Post the event on UI bus
            BusProvider.getInstance().post(event);
        }
    }

    /**
     * Inserts a captured image to the media store to share it with other apps.
     *
     * @return inserted image path if successfully inserted, otherwise throws a FileNotFound
     * exception.
     * @throws FileNotFoundException
     */
    public String insertCapturedImage() throws FileNotFoundException {
        ContentResolver cr = mContext.getContentResolver();
        Uri capturedImageUri = getCaptureImageUri();
        // Reads the URI stored by startImageCapture; it must have been set before the camera
        // result arrives.
        cr.notifyChange(capturedImageUri, null);

        // Insert the captured image file into the media store
        return MediaStore.Images.Media.insertImage(cr, capturedImageUri.getPath(), null, null);
    }

    /**
     * Calls the QR code scanner API.
     *
     * @param successCallback
     */
    @JavascriptInterface
    public void startScanner(String successCallback) {
        // Stored before launching because the reply is built later in onActivityResult.
        setCallback(successCallback);
        startQrCodeReaderActivity();
    }

    /**
     * Initiates a QR code reader scanner with the zxing integration library.
     */
    private void startQrCodeReaderActivity() {
        Log.d(TAG, "Calling QR code reader intent");

        // mContext must be an Activity; any other Context fails this cast.
        IntentIntegrator integrator = new IntentIntegrator((Activity) mContext);
        // Restrict the scan intent to this application's own package
        integrator.setSingleTargetApplication(mContext.getPackageName());
        // Only QR codes are requested from the scanner.
        integrator.initiateScan(IntentIntegrator.QR_CODE_TYPES);
    }

    /**
     * Starts camera intent to capture an image.
     *
     * @param successCallback
     */
    @JavascriptInterface
    public void showCamera(String successCallback) {
        setCallback(successCallback);
        startImageCapture();
    }

    /**
     * Initiates an image capture intent.
     */
    private void startImageCapture() {
        Log.d(TAG, "Calling image capture intent");

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri captureImageUri = Media.getOutputMediaFileUri(Media.MEDIA_TYPE_IMAGE,
                mContext.getString(R.string.ixlazo_app_name));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, captureImageUri);
        // The camera writes the photo to this URI. It is persisted so onActivityResult can find
        // the file.
        setCaptureImageUri(captureImageUri);

        // Use another request code to distinguish it from gallery
        ((Activity) mContext).startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Calls the gallery API.
     *
     * @param successCallback
     * @param title
     */
    @JavascriptInterface
    public void showGallery(String successCallback, String title) {
        setCallback(successCallback);
        openFileChooser(title);
    }

    /**
     * Open a file chooser dialog to select an existing image.
     *
     * @param title
     */
    private void openFileChooser(String title) {
        Log.d(TAG, "Calling gallery intent with title: " + title);

        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
        galleryIntent.setType("image/*");
        // Request PNG output format
        galleryIntent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.name());

        // Use another request code to distinguish it from capture image
        ((Activity) mContext).startActivityForResult(Intent.createChooser(galleryIntent, title),
                GALLERY_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Stores a callback function name in prefs.
     *
     * @param callback
     */
    private void setCallback(String callback) {
        // commit writes synchronously, so the value is stored before the activity is launched.
        settings.edit().putString(PREFS_VAR_CALLBACK, callback).commit();
    }

    /**
     * Retrieves a callback function name from prefs.
     */
    private String getCallback() {
        // An empty string when no callback has been stored.
        return settings.getString(PREFS_VAR_CALLBACK, "");
    }

    /**
     * Stores a specified captured image capture URI.
     *
     * @param captureImageUri
     */
    private void setCaptureImageUri(Uri captureImageUri) {
        settings.edit().putString(PREFS_VAR_CAPTURE_IMAGE_URI, captureImageUri.toString()).commit();
    }

    /**
     * Returns a stored image capture URI.
     */
    private Uri getCaptureImageUri() {
        String stringUri = settings.getString(PREFS_VAR_CAPTURE_IMAGE_URI, "");
        return Uri.parse(stringUri);
    }

    /**
     * Creates an error event with a failure flag.
     *
     * @param errorCode
     */
    private WebViewLoadEvent onError(int errorCode) {
        Log.d(TAG, "Action cancelled with code: " + errorCode);
        // The error code is only logged; JavaScript receives just the failure flag.
        return new WebViewLoadEvent(getCallback(), false);
    }

    /**
     * Called when the activity receives a result.
     *
     * @param requestCode The request code originally supplied to startActivityForResult(),
     *                    allowing you to identify who this result came from.
     * @param resultCode The integer result code returned by the child activity through its setResult().
     * @param intent An Intent, which can return result data to the caller (various data can be
     *               attached to Intent "extras").
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Get the event bus to post the event on
        Bus bus = BusProvider.getInstance();

        // The three request codes must stay distinct. Results with any other code are ignored.
        switch (requestCode) {
            // Gallery result
            case GALLERY_ACTIVITY_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    Uri selectedImageUri = intent.getData();
                    new BitmapWorkerTask().execute(selectedImageUri);
                } else {
                    // The result code is passed as the error code, for example RESULT_CANCELED for
                    // a dismissed chooser.
                    bus.post(onError(resultCode));
                }
                break;

            // Captured image result
            case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // Decode the image inserted into the media store
                        String imagePath = insertCapturedImage();
                        // Decodes the media store copy, not the file the camera wrote.
                        new BitmapWorkerTask().execute(Uri.parse(imagePath));
                    } catch (FileNotFoundException e) {
                        bus.post(onError(Media.ERROR_IO));
                    }
                } else {
                    bus.post(onError(resultCode));
                }
                break;

            case IntentIntegrator.REQUEST_CODE:
                // A cancelled scan posts nothing, so the JavaScript callback is never called.
                if (resultCode == Activity.RESULT_OK) {
                    IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                    bus.post(new WebViewLoadEvent(getCallback(), scanResult.getContents()));
                }
                break;
        }
    }
}
