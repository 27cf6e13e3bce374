/*
 * Stand-in for the Urban Airship push SDK (not served by any registry): the options that the app
 * reads, from assets/airshipconfig.properties (keys appKey and appSecret).
 */
package com.urbanairship;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AirshipConfigOptions {
    private final Properties properties = new Properties();

    public static AirshipConfigOptions loadDefaultOptions(Context context) {
        AirshipConfigOptions options = new AirshipConfigOptions();
        try {
            InputStream in = context.getAssets().open("airshipconfig.properties");
            options.properties.load(in);
            in.close();
        } catch (IOException e) {
            Logger.info("No airshipconfig.properties: " + e.getMessage());
        }
        return options;
    }

    public String getAppKey() {
        return properties.getProperty("appKey");
    }

    public String getAppSecret() {
        return properties.getProperty("appSecret");
    }
}
