/*
 * Wraps the AltBeacon BeaconManager to monitor regions built from UUID strings and to range
 * beacons inside them. It keeps a buffer of recently seen beacons that survives short gaps in
 * detection. Monitoring callbacks notify the event listener and start ranging on entry or stop it
 * on exit. Ranging callbacks merge fresh beacons into the buffer, drop entries unseen for longer
 * than beaconBufferTimeout, and hand the listener a copy. The expected order is bind(), wait for
 * onScannerReady, then start(); stop() and unbind() undo them.
 */
package com.elderex.beacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;

import com.elderex.ble.obfuscated.ElderexBeaconParser;
import com.elderex.ble.obfuscated.DistanceModelUpdater;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

/**
 * Implementation of basic beacon scanner which supports scanning for beacons while the application is in the foreground.
 *
 * <p> To listen for beacons entering range you must first:
 * <li>Call {@link #bind()} to init the beacon scanner service.
 * <li> Start monitoring of desired UUID(s) regions using {@link #start(java.util.List)}.
 */
public class BufferedScanner implements BeaconConsumer {

    public BeaconManager beaconManager;
    public Context context;
    /**
     * Milliseconds a beacon may go unseen before it leaves the buffer; 30 * 1000 is 30 seconds.
     * Set it through setBeaconBufferTimeout so the region exit period follows.
     */
    public long beaconBufferTimeout = 30 * 1000;

    /**
     * Rebuilt by each start(). stop() walks it to stop ranging and monitoring, so it must still
     * hold the old regions when stop() runs.
     */
    public CopyOnWriteArrayList<Region> monitoredRegions = new CopyOnWriteArrayList<>();
    public ArrayList<BufferedBeacon> beacons = new ArrayList<>();
    public BufferedScannerEventListener eventListener;

    public static final String className = BufferedScanner.class.getName();

    public RangeNotifier rangeNotifier = new RangeNotifier() {
        @Override
        public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {

            List<Beacon> rangedBeacons = (List<Beacon>) beacons;

            // drop buffered beacons that were not ranged now and have expired
            for (int i = 0; i < BufferedScanner.this.beacons.size(); i++) {
                // Beacons ranged in this batch are never expired here; only absent ones are
                // checked. With the default timeout, an absent beacon last seen 31000 ms ago is
                // removed, and one seen 29000 ms ago stays.
                if (rangedBeacons.indexOf(BufferedScanner.this.beacons.get(i)) == -1) {
                    if (System.currentTimeMillis() - BufferedScanner.this.beacons.get(i).getLastSeen().getTime() > beaconBufferTimeout) {
                        BufferedScanner.this.beacons.remove(BufferedScanner.this.beacons.get(i));
                        // Removing shifts the next element into index i, so stepping back keeps
                        // that element from being skipped.
                        i--;
                    }
                }
            }

            for(int i = 0; i< rangedBeacons.size(); i++) {
                // Hardware equality is enforced (see the constructor), so a match needs the same
                // identifiers and the same Bluetooth address.
                if (!BufferedScanner.this.beacons.contains(rangedBeacons.get(i))) {
                    BufferedScanner.this.beacons.add((BufferedBeacon) rangedBeacons.get(i));
                }else{
                    // update parameters of already known beacon
                    BufferedScanner.this.beacons.set(BufferedScanner.this.beacons.indexOf(rangedBeacons.get(i)), (BufferedBeacon) rangedBeacons.get(i));
                }
            }

            if (eventListener != null){
                // The listener gets a copy, so later buffer changes do not alter the list it
                // holds.
                eventListener.didRangeBeacons(new ArrayList<>(BufferedScanner.this.beacons));
            }
        }
    };

    public MonitorNotifier monitorNotifier = new MonitorNotifier() {
        @Override
        public void didEnterRegion(Region region) {
            // A region made from a null UUID has no first identifier, so the listener receives
            // null for it.
            String regionIdAsString = (region.getId1() != null) ? region.getId1().toString() : null;

            if (eventListener != null){
                eventListener.didEnterRegion(regionIdAsString);
            }
            try {

                // Checking the ranged set avoids a second start when both an INSIDE state report
                // and an enter event arrive for one region.
                if(!beaconManager.getRangedRegions().contains(region)) {
                    beaconManager.startRangingBeaconsInRegion(region);
                }
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void didExitRegion(Region region) {
            String regionIdAsString = (region.getId1() != null) ? region.getId1().toString() : null;

            if (eventListener != null){
                eventListener.didExitRegion(regionIdAsString);
            }
            try {
                // Ranging stops on exit, but buffered beacons from the region stay until they time
                // out.
                beaconManager.stopRangingBeaconsInRegion(region);
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void didDetermineStateForRegion(int state, Region region) {
            String regionIdAsString = (region.getId1() != null) ? region.getId1().toString() : null;

            if (eventListener != null){
                eventListener.didDetermineStateForRegion(regionIdAsString, state);
            }

            // An INSIDE state is handled as an entry: the listener gets didDetermineStateForRegion
            // and then didEnterRegion, and ranging starts. Any other state is only reported.
            if(state == MonitorNotifier.INSIDE) {
                didEnterRegion(region);
            }
        }
    };

    /**
     * Instantiates a new Buffered scanner.
     *
     * @param context the context
     */
    public BufferedScanner(Context context) {
        this.context = context;

        beaconManager = BeaconManager.getInstanceForApplication(context);
        // Clearing first leaves only the parser added here plus any from addBeaconParser. The
        // manager belongs to the application, so this affects every user of it.
        beaconManager.getBeaconParsers().clear();

        // add basic beacon types support
        beaconManager.getBeaconParsers().add(new ElderexBeaconParser());

        // A static, process-wide setting that makes Beacon equality also compare the Bluetooth
        // address, which the buffer's contains and indexOf lookups depend on.
        Beacon.setHardwareEqualityEnforced(true);

        DistanceModelUpdater.fetchDistanceModel(context);
    }

    public void addBeaconParser(BeaconParser beaconParser) {
        beaconManager.getBeaconParsers().add(beaconParser);
    }

    /**
     * Remove expired beacons from the buffer.
     */
    public final void removeExpiredBeacons() {
        for (int i = 0; i < beacons.size(); i++) {
            // Unlike the range callback, this expires every entry by last-seen time alone,
            // including beacons that are still in range but not yet re-ranged.
            if (System.currentTimeMillis() - beacons.get(i).getLastSeen().getTime() > beaconBufferTimeout) {
                beacons.remove(beacons.get(i));
                i--;
            }
        }
    }

    /**
     * Bind scanner service.
     */
    public void bind() {
        beaconManager.bind(this);
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int flags) {
        // Binding through the application context ties the connection to the application rather
        // than to a shorter-lived component.
        return context.getApplicationContext().bindService(intent, serviceConnection, flags);
    }

    /**
     * Clean up all beacons types supported by {@link BeaconManager}.
     */
    public void clearBeaconParsers() {
        beaconManager.getBeaconParsers().clear();
    }

    @Override
    public Context getApplicationContext() {
        return context.getApplicationContext();
    }

    /**
     * Checks if the beacon with a specified {@code bluetoothMacAddress} is currently advertising.
     * This method removes beacons that are recorded but no longer alive as a side effect.
     * @param bluetoothMacAddress Bluetooth MAC Address of the beacon to check
     * @return true if beacon is alive, false otherwise
     */
    public boolean isBeaconAlive(String bluetoothMacAddress) {
        // Pruning first makes a beacon unseen for longer than beaconBufferTimeout report false.
        // The address match is an exact, case-sensitive string comparison.
        removeExpiredBeacons();

        for (Beacon beacon : beacons) {
            if (beacon.getBluetoothAddress().equals(bluetoothMacAddress)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBeaconServiceConnect() {
        if (eventListener != null){
            // The manager calls this once its service is bound; start() is meant to follow.
            eventListener.onScannerReady();
        }
    }

    /**
     * Sets time that needs to pass for the beacon to be considered lost (expire).
     * If beacon is not seen for the specified {@code timeout}, it is removed from the result set.
     *
     * @param timeout the beacon buffer timeout in milliseconds (default 30 * 1000)
     */
    public void setBeaconBufferTimeout(long timeout) {
        this.beaconBufferTimeout = timeout;
        // The exit period is a static library setting, so it changes exit timing for the whole
        // process and keeps region exits in step with buffer expiry.
        BeaconManager.setRegionExitPeriod(timeout);
    }

    public void setEventListener(BufferedScannerEventListener listener) {
        this.eventListener = listener;
    }

    /**
     * Starts monitoring of beacons with selected UUIDs.
     *
     * @param regionUuids the region UUIDs
     */
    public void start(List<String> regionUuids) {
        // Stopping first drops the old notifiers and stops the old regions while they are still
        // listed. Without it, repeated starts would stack notifiers and leave old regions active.
        stop();

        monitoredRegions.clear();

        // generate region structures
        for (int i = 0; i < regionUuids.size(); i++) {
            Identifier uuid = null;
            if (regionUuids.get(i) != null) {
                uuid = Identifier.parse(regionUuids.get(i));
            }
            // Ids follow list position: starting with [u, null] creates monitoringRegion_0 for u
            // and monitoringRegion_1, which matches any UUID.
            String uniqueId = "monitoringRegion_" + i;
            Region region = new Region(uniqueId, uuid, null, null);
            monitoredRegions.add(region);
        }

        // Emptying the buffer keeps beacons from the previous regions out of the first ranging
        // report.
        beacons.clear();

        // add listeners for beacons monitoring and ranging
        beaconManager.addMonitorNotifier(monitorNotifier);
        beaconManager.addRangeNotifier(rangeNotifier);

        // start monitoring for our UUIDs (and force state check, to monitoring events fired right away)
        try {
            for(Region region : this.monitoredRegions) {
                beaconManager.startMonitoringBeaconsInRegion(region);
            }
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }

        for(Region region : this.monitoredRegions) {
            // The state request makes each region report through didDetermineStateForRegion, which
            // starts ranging for regions the device is already inside.
            beaconManager.requestStateForRegion(region);
        }
    }

    /**
     * Stops monitoring of the currently monitored beacons.
     */
    public void stop() {
        try {
            beaconManager.removeAllRangeNotifiers();
            // Notifiers are removed before the region loop, so an exception inside the loop still
            // leaves no callbacks attached.
            beaconManager.removeAllMonitorNotifiers();

            for(Region region : this.monitoredRegions) {
                beaconManager.stopRangingBeaconsInRegion(region);
                beaconManager.stopMonitoringBeaconsInRegion(region);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unbinds scanner service.
     */
    public void unbind() {
        beaconManager.unbind(this);
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        context.getApplicationContext().unbindService(serviceConnection);
    }
}
