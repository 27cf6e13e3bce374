/*
 * Drives the page's seLocation bridge through the app's start. pageGetsTheBestFix checks that
 * getPosition answers false before any fix, then gives the coordinates of a simulated GPS fix, and
 * keeps that fix when an older one arrives. betterLocationWeighsTimeAccuracyAndProvider pins
 * isBetterLocation's rules for age, accuracy and provider.
 */
package com.ixlazo.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import hr.lanlelin.n156249769.HomeActivityCase;
import hr.lanlelin.n156249769.service.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * seLocation from the app's start; the test plays the page and the location providers.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationListenerTest extends HomeActivityCase {
    private static final long MINUTE = 60 * 1000;

    private LocationListener listener;

    @Before
    public void setUp() {
        listener = bridge("seLocation");
    }

    /**
     * Every fix has longitude 15.9, so the replies differ only by latitude.
     */
    private static Location fix(String provider, long time, float accuracy, double latitude) {
        Location location = new Location(provider);
        location.setTime(time);
        location.setAccuracy(accuracy);
        location.setLatitude(latitude);
        location.setLongitude(15.9);
        return location;
    }

    @Test
    public void pageGetsTheBestFix() {
        listener.getPosition("cb");
        // No fix has arrived yet, so the reply is cb(false).
        assertEquals("javascript:cb(false)", shadowOf(webView).getLastLoadedUrl());

        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        long now = System.currentTimeMillis();
        shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, now, 10, 45.8));
        // AppHost.idle() is called before asking, so the simulated fix has been taken in first.
        AppHost.idle();
        listener.getPosition("cb");
        assertEquals("javascript:cb(true, 45.8, 15.9)", shadowOf(webView).getLastLoadedUrl());

        // This fix is three minutes older, though more accurate (5 against 10). The reply still
        // shows 45.8, so the older fix loses.
        shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, now - 3 * MINUTE, 5, 46.1));
        AppHost.idle();
        listener.getPosition("cb");
        assertEquals("javascript:cb(true, 45.8, 15.9)", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void betterLocationWeighsTimeAccuracyAndProvider() {
        // Reference fix at minute 10 with accuracy 50. The cases below move the age by 1 or 3
        // minutes and vary accuracy and provider around it.
        Location current = fix("gps", 10 * MINUTE, 50, 45.8);
        assertTrue(listener.isBetterLocation(current, null));
        // Three minutes newer wins even at accuracy 900, and three minutes older loses even at 5.
        assertTrue("much newer", listener.isBetterLocation(fix("gps", 13 * MINUTE, 900, 0), current));
        assertFalse("much older", listener.isBetterLocation(fix("gps", 7 * MINUTE, 5, 0), current));
        assertTrue("more accurate", listener.isBetterLocation(fix("network", 9 * MINUTE, 20, 0), current));
        assertTrue("newer, as accurate", listener.isBetterLocation(fix("network", 11 * MINUTE, 50, 0), current));
        // Accuracy 200 is 150 worse than 50 and is accepted only from the same provider. Accuracy
        // 260, which is 210 worse, is refused even from the same provider.
        assertTrue("newer, a little less accurate, same provider",
                listener.isBetterLocation(fix("gps", 11 * MINUTE, 200, 0), current));
        assertFalse("newer, a little less accurate, other provider",
                listener.isBetterLocation(fix("network", 11 * MINUTE, 200, 0), current));
        assertFalse("newer, much less accurate", listener.isBetterLocation(fix("gps", 11 * MINUTE, 260, 0), current));
        // One minute older and 10 worse loses.
        assertFalse("older, less accurate", listener.isBetterLocation(fix("gps", 9 * MINUTE, 60, 0), current));
    }
}
