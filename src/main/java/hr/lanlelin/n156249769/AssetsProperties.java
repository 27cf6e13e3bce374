/*
 * A Properties table filled from a file in the app's assets folder through the given Context's
 * AssetManager.
 */
package hr.lanlelin.n156249769;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * This class is to load properties from assets.
 */
public class AssetsProperties extends Properties {

    private static final long serialVersionUID = -1845397971627147495L;
    private static final String TAG = AssetsProperties.class.getName();
    private final Context ctx;

    /**
     * Constructor
     */
    public AssetsProperties(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Loads properties from assets/<fileName>
     *
     * @throws IOException
     */
    public void load(String fileName) throws IOException {
        Resources resources = ctx.getResources();
        AssetManager assetManager = resources.getAssets();

        // Read from the /assets directory
        InputStream inputStream = assetManager.open(fileName);
        // The finally block closes the asset stream whether or not parsing throws; an IOException
        // from open or load reaches the caller.
        try {
            this.load(inputStream);
        } finally {
            inputStream.close();
        }
        // The debug log prints every loaded key and value through Properties.toString.
        Log.d(TAG, fileName + " loaded: " + this);
    }
}
