/*
 * In tests that list it in @Config, replaces LocationManager's two GpsStatus listener methods.
 * Adding reports success and keeps nothing; removing does nothing. Code that registers a GpsStatus
 * listener therefore runs on.
 */
package com.elderex.indoorlocation;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The host's LocationManager for an app that targets SDK 29, as this one does: a device keeps the
 * GpsStatus listener APIs for such apps, while Robolectric refuses them on every SDK after Q.
 * The listeners are accepted; this host reports no GPS status events.
 */
@Implements(LocationManager.class)
public class GpsStatusShadowLocationManager extends ShadowLocationManager {

    /**
     * Always true, though the listener is never stored or called.
     */
    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        return true;
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
    }
}
