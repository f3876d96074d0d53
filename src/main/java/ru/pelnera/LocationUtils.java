/*
 * Chooses a single device location from cached fixes. getLastKnownLocation reads the last GPS and
 * network fixes and returns whichever one exists. When both exist, it asks getBetterLocation to
 * pick one. getBetterLocation judges first by age, then by accuracy, then by whether both fixes
 * came from the same provider. No state is kept between calls; the caller must already hold
 * location permission, because the lint check is suppressed here.
 */
package ru.pelnera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationUtils {

    /**
     * 120000 ms; fixes further apart than this are judged by age alone.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    public static Location getBetterLocation(Location newLocation, Location currentBestLocation) {
        if (currentBestLocation == null) {
            return newLocation;
        }

        // Positive when the new fix is newer; e.g. 300000 ms newer exceeds TWO_MINUTES, so the new
        // fix wins even if its accuracy is poor.
        long timeDelta = newLocation.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer) {
            return newLocation;
        } else if (isSignificantlyOlder) {
            return currentBestLocation;
        }

        // Accuracy is a radius in meters, so smaller is better; the int cast truncates, so 10.0
        // against 10.7 gives 0 and counts as neither more nor less accurate.
        int accuracyDelta = (int) (newLocation.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        // For example, 250 m against 30 m gives 220, which is significantly less accurate.
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        boolean isFromSameProvider = isSameProvider(newLocation.getProvider(),
                currentBestLocation.getProvider());

        // Branch order matters: better accuracy wins outright, then newer and at least as accurate
        // wins, then newer and only slightly worse wins only from the same provider; otherwise the
        // current fix stays.
        if (isMoreAccurate) {
            return newLocation;
        } else if (isNewer && !isLessAccurate) {
            return newLocation;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return newLocation;
        }
        return currentBestLocation;
    }

    /**
     * Reads cached fixes only and requests no update, so either provider may return null when it
     * has no fix.
     */
    @SuppressLint("MissingPermission")
    public static Location getLastKnownLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location netLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        Location currentLocation = null;
        if (gpsLocation != null && netLocation != null) {
            // The GPS fix is passed as the new location, so the time and accuracy deltas are
            // measured relative to the network fix.
            currentLocation = getBetterLocation(gpsLocation, netLocation);
        } else if (gpsLocation == null) {
            if (netLocation != null) {
                currentLocation = netLocation;
            }
        } else {
            currentLocation = gpsLocation;
        }

        return currentLocation;
    }

    /**
     * Null-safe equality: two null providers count as the same, and null versus non-null does not.
     */
    private static boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

}
