/*
 * Declares the callbacks a beacon monitor reports to: region entry and exit, readiness, and each
 * batch of beacons ranged in a region.
 */
package com.elderex.beacon;

import java.util.Collection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;

/**
 * Beacon monitor event listener interface.
 */
public interface EventListener {

    /**
     * Fired when a specified bluetooth MAC address exits the region.
     */
    void exitedRegion(Region region);

    /**
     * Fired when a specified bluetooth MAC address enters the region.
     */
    void enteredRegion(Region region);
    void onMonitorReady();
    void rangedBeacons(Region region, Collection<Beacon> beacons);
}
