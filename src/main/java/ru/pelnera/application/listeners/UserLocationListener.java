/*
 * Obtains one device location synchronously. getCurrentLocation takes a cached fix from the best
 * provider, or the most accurate one among the enabled providers. It then registers this listener
 * for live updates and blocks on LOCK_OBJECT until onLocationChanged delivers a fix. The wait ends
 * once a fix with accuracy under 8000 m arrives or the loop runs out, and then updates are
 * removed. Updates are delivered on the main looper, so calling this from the main thread leaves
 * the callback unable to run until the wait times out.
 */
package ru.pelnera.application.listeners;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;

public class UserLocationListener implements LocationListener {
    private Location location;
    private Context context;
    private LocationManager locationManager;
    private List<String> locationProviderList = null;
    /**
     * Guards location between the waiting caller and the callback, and onLocationChanged notifies
     * on it.
     */
    private Object LOCK_OBJECT = new Object();


    @SuppressLint("MissingPermission")
    private void getLastKnownLocation() {
        // Keeps the fix with the smallest accuracy radius across providers, and skips providers
        // that have no cached fix.
        for (String provider: locationProviderList) {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l == null) continue;
            if (location == null || l.getAccuracy() < location.getAccuracy()) {
                location = l;
            }
        }
    }
    @SuppressLint("MissingPermission")
    public final Location getCurrentLocation() {

        if(locationManager == null)
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Refreshed only when the list is empty, so the list fetched in the constructor is reused
        // across calls.
        if(locationProviderList == null || locationProviderList.size() <= 0)
            locationProviderList = locationManager.getProviders(true);

        int countProviders = locationProviderList.size();
        if (countProviders == 0) {
            return null;
        }
        // A lone passive provider only relays fixes requested by others, so there is nothing to
        // wait for.
        if (countProviders == 1) {
            if (locationProviderList.get(0).equals(LocationManager.PASSIVE_PROVIDER)) {
                return null;
            }
        }

        String bestProvider = locationManager.getBestProvider(new Criteria(), true);
        if(bestProvider != null)
            this.location = locationManager.getLastKnownLocation(bestProvider);
        if (this.location == null) {
            getLastKnownLocation();
        }
        if (locationProviderList.contains(LocationManager.PASSIVE_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, this, Looper.getMainLooper());
        }
        if (locationProviderList.contains(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, Looper.getMainLooper());
        }
        if (locationProviderList.contains(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this, Looper.getMainLooper());
        }
        if (bestProvider != null && bestProvider != LocationManager.GPS_PROVIDER && bestProvider != LocationManager.NETWORK_PROVIDER) {
            locationManager.requestLocationUpdates(bestProvider, 0, 0, this, Looper.getMainLooper());
        }
        // The loop runs i = 1 to 29, so it makes at most 29 waits of 500 ms, about 14.5 s, before
        // giving up.
        int waitFor = 500;
        int totalWaitTimes = 30;
        try {
            synchronized (LOCK_OBJECT) {
                for (int i = 1; i < totalWaitTimes; i++) {
                    // wait releases the lock so onLocationChanged can set location and notify,
                    // which ends this wait early. A timed or spurious wakeup just rechecks the
                    // current fix.
                    LOCK_OBJECT.wait(waitFor);
                    String.format("Waiting %dms for location...  is location null? %s", waitFor, (this.location == null ? "YES" : "NO"));
                    if (this.location != null) {
                        if (this.location.hasAccuracy()) {
                            float desiredAccuracyInMeters = 8000.0f;
                            float myAccuracy = this.location.getAccuracy();
                            String.format("Location accuracy=%f, lat=%f, lon=%f, alt=%f", myAccuracy, location.getLatitude(), location.getLongitude(), location.getAltitude());
                            if (myAccuracy < desiredAccuracyInMeters) {
                                break;
                            }
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            String.valueOf(e);
            Thread.currentThread().interrupt();
        }
        // Unregisters from every provider requested above, including after an interruption. The
        // returned fix may still be null or coarse.
        locationManager.removeUpdates(this);
        return this.location;
    }
    private UserLocationListener() {};
    public UserLocationListener(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.locationProviderList = this.locationManager.getProviders(true);
    }
    @Override
    public final void onLocationChanged( Location location ) {
        synchronized (LOCK_OBJECT) {
            this.location = location;
            LOCK_OBJECT.notify();
        }
    }
    @Override
    public final void onProviderDisabled( String provider ) { }
    @Override
    public final void onProviderEnabled( String provider ) { }
    @Override
    public final void onStatusChanged( String provider, int status, Bundle extras ) { }
}
