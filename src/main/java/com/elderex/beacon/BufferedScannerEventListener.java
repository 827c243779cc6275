package com.elderex.beacon;

import java.util.List;

/**
 * Event listener interface for {@link BufferedScanner}.
 */
public interface BufferedScannerEventListener {

    /**
     * Fired when beacons are ranged.
     *
     * @param beacons Array of beacons in the buffer belonging to the monitored regions (UUIDs)
     */
    public void didRangeBeacons(List<BufferedBeacon> beacons);

    /**
     * Fired when the state of a region is determined.
     *
     * @param regionId UUID of the region
     * @param state 0 - outside the region; 1 - inside region
     */
    public void didDetermineStateForRegion(String regionId, int state);

    /**
     * Fired when scanner enters a region.
     *
     * @param regionId UUID of the region
     */
    public void didEnterRegion(String regionId);

    /**
     * Fired when scanner exits a region.
     *
     * @param regionId UUID of the region
     */
    public void didExitRegion(String regionId);

    /**
     * Fired when underlying scanner library is ready to perform monitoring and ranging operations.
     */
    void onScannerReady();
}
