package com.evdazo.stubs;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the device's GpsStatus support, which a device gives an app that targets API 30.
 * Robolectric's LocationManager shadow refuses addGpsStatusListener above API 30 whatever the app
 * targets, and sends no GPS status. This one keeps the GpsStatus listeners, tells them of each
 * simulated GnssStatus and answers getGpsStatus from the last one.
 */
@Implements(LocationManager.class)
public class ShadowGpsStatusLocationManager extends ShadowLocationManager {

    private final Set<GpsStatus.Listener> gpsStatusListeners = new LinkedHashSet<>();
    private GnssStatus lastGnssStatus;

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        gpsStatusListeners.add(listener);
        return true;
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        gpsStatusListeners.remove(listener);
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        return lastGnssStatus == null ? status : GpsStatus.create(lastGnssStatus, 0);
    }

    @Override
    public void simulateGnssStatus(GnssStatus status) {
        lastGnssStatus = status;
        super.simulateGnssStatus(status);
        for (GpsStatus.Listener listener : gpsStatusListeners) {
            listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        }
    }
}
