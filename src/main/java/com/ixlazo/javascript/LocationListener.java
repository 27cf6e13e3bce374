package com.ixlazo.javascript;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.squareup.otto.Bus;

import hr.lanlelin.n156249769.event.BusProvider;
import hr.lanlelin.n156249769.event.MainThreadBus;
import hr.lanlelin.n156249769.event.WebViewLoadEvent;

/**
 * Receives fixes from the GPS and network providers and keeps the best one seen so far. Updates
 * run only from getPosition until the next fix arrives, so each JavaScript request triggers one
 * fresh round.
 */
public class LocationListener implements android.location.LocationListener {

    public static final String JS_INTERFACE_NAME = "seLocation";

    /**
     * Constants
     */
    private static final String TAG = LocationListener.class.getName();
    /**
     * Minimum interval between updates in milliseconds, passed to requestLocationUpdates.
     */
    private static final int MIN_TIME = 15000; //15 seconds
    /**
     * Minimum movement between updates in meters, passed to requestLocationUpdates.
     */
    private static final int MIN_DISTANCE = 25; //25 meters
    /**
     * 120000 ms, the window within which accuracy decides between two fixes.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    /**
     * Context to access the global context
     */
    private final Context mContext;
    /**
     * Instance of Location Manager class for location provides.
     */
    private final LocationManager locManager;
    /**
     * Latest saved location of the user's phone
     */
    private Location mLocation;

    /**
     * Otto bus for event broadcasting
     */
    private final Bus bus = new MainThreadBus(BusProvider.getInstance());

    public LocationListener(Context context) {
        mContext = context;
        locManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

        // Initialize location to last known location
        mLocation = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    @JavascriptInterface
    public void getPosition(String successCallback) {
        // Removing first keeps this listener from being registered twice when JavaScript calls
        // again before a fix arrives.
        stopUpdates();
        startUpdates();

        // The reply uses the location stored so far, not the one the restarted updates will
        // deliver; a newer fix only serves the next call.
        WebViewLoadEvent event;

        if (mLocation == null) {
            event = new WebViewLoadEvent(successCallback, false);
        } else {
            event = new WebViewLoadEvent(successCallback, mLocation.getLatitude(), mLocation.getLongitude());
        }

        bus.post(event);
    }

    @Override
    public void onLocationChanged(Location loc) {
        Log.d(TAG, String.format("Provider: %s lat: %f long: %f accuracy: %f", loc.getProvider(), loc.getLatitude(), loc.getLongitude(), loc.getAccuracy()));

        if (isBetterLocation(loc, mLocation)) {
            Log.d(TAG, "Using the new location");
            mLocation = loc;
        }

        // Updates stop after the first callback, whether or not the new fix was kept.
        stopUpdates();
    }

    /**
     * Determines whether one Location reading is better than the current Location fix.
     *
     * @param location            The new Location that you want to evaluate
     * @param currentBestLocation The current Location fix, to which you want to compare the new
     *                            one.
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean isBetter;

        if (currentBestLocation == null) {
            // A new location is always better than no location
            isBetter = true;
        } else {
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            // Example: current fix at 0 ms, new fix at 150000 ms. The new fix is more than two
            // minutes newer and is kept whatever its accuracy.
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;

            // If it's been more than two minutes since the current location, use the new location
            // because the user has likely moved
            if (isSignificantlyNewer) {
                isBetter = true;
                // If the new location is more than two minutes older, it must be worse
            } else if (isSignificantlyOlder) {
                isBetter = false;
            } else {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                // Example: an accuracy of 260 against 50 gives 210, which is rejected even from
                // the same provider.
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

                // Determine location quality using a combination of timeliness and accuracy
                if (isMoreAccurate) {
                    isBetter = true;
                } else if (isNewer && !isLessAccurate) {
                    isBetter = true;
                } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    isBetter = true;
                } else
                    isBetter = false;
            }
        }
        return isBetter;
    }

    /**
     * Checks whether two providers are the same
     */
    private boolean isSameProvider(String provider1, String provider2) {
        // Null-tolerant comparison; two null providers count as the same.
        return provider1 == null ? provider2 == null : provider1.equals(provider2);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    public void startUpdates() {
        Log.d(TAG, "Starting location updates");

        // Disabled providers are skipped. If neither provider is enabled, no fix arrives and
        // getPosition keeps replying with the stored location.
        if (locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
        }
        if (locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
        }
    }

    public void stopUpdates() {
        Log.d(TAG, "Stopping location updates");
        // Removes this listener's registrations for both providers at once.
        locManager.removeUpdates(this);
    }
}
