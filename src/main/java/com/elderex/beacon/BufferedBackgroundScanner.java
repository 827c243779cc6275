/*
 * Runs region monitoring through the library's RegionBootstrap instead of direct monitoring calls,
 * so region events can reach the app while it is in the background. Bootstrap callbacks are
 * forwarded to the inherited monitor notifier, which tells the event listener and starts or stops
 * ranging. Ranging results flow through the inherited range notifier into the shared beacon
 * buffer. bind() must come before start(), and start() always calls stop() first, which tears down
 * ranging and the current bootstrap.
 */
package com.elderex.beacon;

import android.content.Context;
import android.os.RemoteException;

import java.util.List;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

/**
 * Implementation of basic beacon scanner which supports background scanning and background region notifications.
 *
 * <p> To listen for beacons entering range you must first:
 * <li>Call {@link #bind()} to init the beacon scanner service.
 * <li> Start monitoring of desired UUID(s) regions using {@link #start(java.util.List)}.
 */
public class BufferedBackgroundScanner extends BufferedScanner implements BootstrapNotifier {

    /**
     * Null while not monitoring; start() creates it and stop() disables and clears it.
     */
    public RegionBootstrap regionBootstrap = null;

    /**
     * Instantiates a new Buffered background scanner.
     *
     * @param context the context
     */
    public BufferedBackgroundScanner(Context context){
        super(context);
        // No reference is kept, so the power saver is created only for what its constructor does.
        new BackgroundPowerSaver(context);
    }

    /*
     * (non-Javadoc)
     * @see org.altbeacon.beacon.startup.BootstrapNotifier#
     * didDetermineStateForRegion(int, org.altbeacon.beacon.Region)
     */
    @Override
    public void didDetermineStateForRegion(int state, Region region) {
        // All three callbacks go to the shared notifier, so listener events and the start and stop
        // of ranging match foreground scanning.
        super.monitorNotifier.didDetermineStateForRegion(state, region);
    }

    /*
     * (non-Javadoc)
     * @see org.altbeacon.beacon.startup.BootstrapNotifier#
     * didEnterRegion(org.altbeacon.beacon.Region)
     */
    @Override
    public void didEnterRegion(Region region) {
        super.monitorNotifier.didEnterRegion(region);
    }

    /*
     * (non-Javadoc)
     * @see org.altbeacon.beacon.startup.BootstrapNotifier#
     * didExitRegion(org.altbeacon.beacon.Region)
     */
    @Override
    public void didExitRegion(Region region) {
        super.monitorNotifier.didExitRegion(region);
    }

    @Override
    public void start(List<String> regionUuids) {
        // Stopping first removes the old range notifier and bootstrap while the old regions are
        // still listed, so their ranging can be stopped.
        stop();

        monitoredRegions.clear();

        // generate region structures
        for (int i = 0; i < regionUuids.size(); i++) {
            Identifier uuid = null;
            if (regionUuids.get(i) != null) {
                uuid = Identifier.parse(regionUuids.get(i));
            }
            String uniqueId = "monitoringRegion_" + i;
            Region region = new Region(uniqueId, uuid, null, null);
            monitoredRegions.add(region);
        }

        beacons.clear();

        beaconManager.addRangeNotifier(rangeNotifier);

        // stop() above has normally just cleared the bootstrap, so a fresh one is built over the
        // new regions. It does the monitoring, so no monitor notifier is added here.
        if (regionBootstrap == null) {
            regionBootstrap = new RegionBootstrap(this, monitoredRegions);
        }

        for(Region region : this.monitoredRegions) {
            // Requesting state makes each region's current inside or outside state arrive without
            // waiting for a transition.
            beaconManager.requestStateForRegion(region);
        }
    }

    @Override
    public void stop() {
        try {
            beaconManager.removeAllRangeNotifiers();

            for(Region region : this.monitoredRegions) {
                beaconManager.stopRangingBeaconsInRegion(region);
            }
            // Monitoring stops with the bootstrap, and the next start monitors its own regions.
            if (regionBootstrap != null) {
                regionBootstrap.disable();
                regionBootstrap = null;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
