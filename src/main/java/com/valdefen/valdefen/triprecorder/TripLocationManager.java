/*
 * Wraps the system LocationManager to receive GPS fixes and provider changes and forwards them to
 * a single listener, splitting the fixes by accuracy. A fix with an accuracy radius over 50 metres
 * goes to onCoarseLocationUpdated, and any other fix goes to onLocationUpdated.
 * startLocationUpdate and stopLocationUpdate are guarded by isLocationUpdating, so repeated calls
 * do not register or remove the listener twice. Registering also requires the location permission.
 */
package com.valdefen.valdefen.triprecorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.valdefen.valdefen.globals.ValdeFenApplication;
import com.valdefen.valdefen.permission.Permission;
import com.valdefen.valdefen.permission.PermissionManager;

public class TripLocationManager implements LocationListener {

    private LocationManager mLocationManager;
    private boolean isLocationUpdating;
    private LocationUpdateListener listener;

    /**
     * Accuracy radius in metres. A Location.getAccuracy() larger than this counts as coarse, so 50
     * is fine and 50.5 is coarse.
     */
    private static final int DESIRED_ACCURACY = 50;

    public TripLocationManager() {
        mLocationManager = (LocationManager) ValdeFenApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void setListener(LocationUpdateListener listener) {
        this.listener = listener;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onLocationChanged(Location location) {

        if (listener == null) {
            return;
        }

        if (isCoarseLocation(location)) {
            listener.onCoarseLocationUpdated(location);
        } else {
            listener.onLocationUpdated(location);
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        if (listener != null) {
            listener.onProviderStatusChanged(status);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        // An enabled provider is reported as TEMPORARILY_UNAVAILABLE, not AVAILABLE, so the
        // recorder keeps its no-location state until a fine fix arrives.
        if (listener != null) {
            listener.onProviderStatusChanged(LocationProvider.TEMPORARILY_UNAVAILABLE);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (listener != null) {
            listener.onProviderStatusChanged(LocationProvider.OUT_OF_SERVICE);
        }
    }


    public boolean isCoarseLocation(Location location) {
        return location.getAccuracy() > DESIRED_ACCURACY;
    }


    @SuppressLint("MissingPermission")
    public void startLocationUpdate() {
        if (!isLocationUpdating && PermissionManager.getSharedPermissionManager().isPermissionGranted(Permission.LOCATION)) {
            isLocationUpdating = true;
            // Asks for GPS fixes about every 1000 ms with no minimum distance, so fixes keep
            // arriving while the device is stationary.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        }
    }

    @SuppressLint("MissingPermission")
    public void stopLocationUpdate() {
        if (!isLocationUpdating) {
            return;
        }
        // The flag is cleared even when the permission has since been revoked, so a later start
        // can register again.
        isLocationUpdating = false;

        if (PermissionManager.getSharedPermissionManager().isPermissionGranted(Permission.LOCATION)) {
            mLocationManager.removeUpdates(this);
        }
    }


    public interface LocationUpdateListener {
        void onCoarseLocationUpdated(Location location);
        void onLocationUpdated(Location location);

        void onProviderStatusChanged(int status);
    }
}
