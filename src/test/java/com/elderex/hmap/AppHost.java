/*
 * Test helpers that stand in for the device around the app. prepare must run before anything binds
 * ElderexIndoorLocationService, since the binding's answer is registered there. await drives the
 * main looper until a condition holds. range and rangeFloor push one ranging cycle straight into
 * the manager's scanner, so tests interleave them with await to see the results.
 */
package com.elderex.hmap;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.os.Looper;

import com.elderex.beacon.BeaconTest;
import com.elderex.beacon.BufferedScanner;
import com.elderex.beacon.UBeaconParser;
import com.elderex.indoorlocation.ElderexIndoorLocationManager;
import com.elderex.indoorlocation.implementation.service.ElderexIndoorLocationService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for the app under Robolectric: what the system, the user and the Bluetooth
 * radio provide on a device.
 */
public final class AppHost {

    /** The user grants the permissions, Bluetooth is on, and the system binds the SDK's service. */
    public static void prepare(Application context) {
        shadowOf(context).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Binding to ElderexIndoorLocationService then returns the binder of a service built by
        // Robolectric, as if the system had started it.
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, ElderexIndoorLocationService.class),
                Robolectric.setupService(ElderexIndoorLocationService.class).onBind(null));
    }

    /**
     * Runs the main looper, 100 ms of its clock at a time, until the condition holds: the app's
     * work crosses background threads, sockets and the looper.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        // The limit is 15 s of wall time, not looper time, so a condition that never holds fails
        // with an AssertionError instead of hanging.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Looper time moves 100 ms per turn, while this real 20 ms sleep lets background
            // threads run.
            Thread.sleep(20);
        }
    }

    /** One ranging cycle as AltBeacon hands it over: the ground floor's beacons 1, 2... with these RSSIs. */
    public static void range(ElderexIndoorLocationManager manager, int... rssis) throws InterruptedException {
        rangeFloor(manager, 1, rssis);
    }

    /** The same with the beacons of another major: 2 is the first floor's. */
    public static void rangeFloor(ElderexIndoorLocationManager manager, int major, int... rssis) throws InterruptedException {
        // Reads the manager's private engine field, then its scanner, by reflection; renaming
        // either field breaks this helper at run time.
        BufferedScanner scanner = ReflectionHelpers.getField(ReflectionHelpers.getField(manager, "engine"), "scanner");
        List<Beacon> cycle = new ArrayList<>();
        // Minors start at 1, so rssis[0] belongs to minor 1: range(manager, -60, -70) gives beacon
        // 1 at -60 and beacon 2 at -70.
        for (int minor = 1; minor <= rssis.length; minor++) {
            // The address carries major and minor in hex, so major 2 minor 3 becomes
            // AA:BB:CC:00:02:03, and every beacon counts as its own device. Battery is 90, and
            // format and flags are 0.
            Beacon beacon = new UBeaconParser().fromScanData(BeaconTest.advertisement(major, minor, 90, 0, 0), rssis[minor - 1],
                    BluetoothAdapter.getDefaultAdapter().getRemoteDevice(String.format("AA:BB:CC:00:%02X:%02X", major, minor)), System.currentTimeMillis());
            // AltBeacon's ranging hands each beacon over with its running average RSSI set
            beacon.setRunningAverageRssi(rssis[minor - 1]);
            cycle.add(beacon);
        }
        // Uses the same region id as BeaconTest does for the buffered scanner's notifier.
        scanner.rangeNotifier.didRangeBeaconsInRegion(cycle, new Region("monitoringRegion_0", null, null, null));
        // Runs posted main-looper work for 100 ms of its clock, then sleeps 200 ms of real time so
        // work handed to other threads can finish before the caller checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(200);
    }
}
