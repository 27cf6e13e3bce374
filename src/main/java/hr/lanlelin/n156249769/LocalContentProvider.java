/*
 * Serves files through content URIs whose first path segment picks the source. Assets are streamed
 * through a pipe by writeDataToPipe, while files and cache entries are opened directly, read-only.
 * Inserts, deletes and updates throw, and query returns no cursor.
 */
package hr.lanlelin.n156249769;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Read-only provider for content://hr.lanlelin.n156249769.provider: /assets/… from the app's
 * assets, /files/… from getFilesDir() and /cache/… from getCacheDir().
 */
public class LocalContentProvider extends ContentProvider implements ContentProvider.PipeDataWriter<Object> {
    private static final String TAG = LocalContentProvider.class.getName();

    @Override
    public boolean onCreate() {
        // Nothing to set up; returning true reports the provider as loaded.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // A URI with no path segments makes get(0) throw IndexOutOfBoundsException rather than
        // FileNotFoundException.
        String root = uri.getPathSegments().get(0);
        File dir;
        if ("assets".equals(root)) {
            // Assets are compressed in the package, so they are streamed through a pipe.
            return openPipeHelper(uri, null, null, null, this);
        } else if ("files".equals(root)) {
            dir = getContext().getFilesDir();
        } else if ("cache".equals(root)) {
            dir = getContext().getCacheDir();
        } else {
            // Any other first segment is reported as a missing file.
            throw new FileNotFoundException(uri.toString());
        }
        // relativePath strips the first segment, so /files/a/b.txt opens a/b.txt inside
        // getFilesDir(). The mode argument is not used; the file is always opened read-only.
        return ParcelFileDescriptor.open(new File(dir, relativePath(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public void writeDataToPipe(ParcelFileDescriptor output, Uri uri, String mimeType, Bundle opts, Object args) {
        try {
            InputStream in = getContext().getAssets().open(relativePath(uri));
            // openPipeHelper closes the pipe once this returns
            ByteStreams.copy(in, new FileOutputStream(output.getFileDescriptor()));
            in.close();
        } catch (IOException e) {
            // The error is only logged; the reader sees the pipe end early.
            Log.e(TAG, "Could not stream " + uri, e);
        }
    }

    /**
     * The path below the first segment, e.g. www/index.html for /assets/www/index.html.
     */
    private static String relativePath(Uri uri) {
        String path = uri.getPath();
        // indexOf('/', 1) finds the slash after the first segment. For /cache/x.png it is 6, which
        // leaves x.png. A path of one segment has no such slash, so -1 + 1 returns the whole path.
        return path.substring(path.indexOf('/', 1) + 1);
    }

    @Override
    public String getType(Uri uri) {
        // The type comes from the extension at the end of the whole URI string, so .html gives
        // text/html. An unknown or missing extension gives null.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
