package com.valsalor.dvsdk.termor.managers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;

import com.valsalor.dvsdk.termor.tracking2.Broadcaster;
import com.valsalor.dvsdk.termor.model.LogLevel;

/**
 * This class encapsulates geolocation efforts
 */

public class LocationHelper {

    // Last known GPS location
    private static Location lastLocation;
    // The time the location was last read
    private static long lastLocationTime;
    private final Broadcaster logger;

    LocationHelper(Broadcaster logger) {
        this.logger = logger;
    }

    // Returns the last cached location
    public static Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Updates the location variable used for an application
     *
     * @param context        The context for the application (Activity)
     * @param updateInterval How often (in minutes, at least 5) to update location
     */
    @SuppressLint("MissingPermission")
    void updateLocation(final Context context, int updateInterval) {
        // Intervals below 5 minutes are raised to 5. So 3 becomes 5, and a new read needs 300000
        // ms since the last one.
        updateInterval = updateInterval < 5 ? 5 : updateInterval;
        // lastLocationTime starts at 0, so the first call always reads. Both fields are static and
        // shared by every helper.
        if (lastLocationTime + (updateInterval * DateUtils.MINUTE_IN_MILLIS) < System.currentTimeMillis()) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                // Without fine location permission nothing is read and the cached value stays.
                return;
            }
            try {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    // The timestamp moves only when GPS is enabled, so with GPS off every call
                    // checks again. A null last known location is stored as it is.
                    lastLocationTime = System.currentTimeMillis();
                }
            } catch (Exception e) {
                logger.log(e.getMessage(), LogLevel.ERROR);
                e.printStackTrace();
            }
        }
    }
}
