package com.elderex.indoorlocation;

import static com.elderex.indoorlocation.SdkFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import com.elderex.beacon.BeaconTest;
import com.elderex.beacon.BufferedScanner;
import com.elderex.beacon.UBeaconParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Positioning through the SDK's public calls, from start to the delegate. */
@RunWith(RobolectricTestRunner.class)
public class PositioningTest extends SdkFixture {

    final List<String> events = new ArrayList<>();
    final List<ElderexPositionUpdate> positions = new ArrayList<>();

    ElderexIndoorLocationManager started() throws Exception {
        ElderexIndoorLocationManager manager = loaded().getIndoorLocationManager();
        manager.setIndoorLocationDelegate(new ElderexIndoorLocationDelegate() {
            public void positionChanged(ElderexPositionUpdate update) {
                positions.add(update);
            }

            public void closestNavigablePointChanged(ElderexPositionUpdate update) {
            }

            public void closestZoneChanged(ElderexPositionUpdate update) {
                events.add("closest zone");
            }

            public void closestBeaconChanged(ElderexPositionUpdate update) {
                events.add("closest beacon " + update.getClosestBeacon().getMinor());
            }

            public void zonesChanged(List<ElderexZone> zones) {
                events.add("zones " + zones.size());
            }

            public void mapChanged(String mapUuid, int mapLevel) {
                events.add("map " + mapUuid);
            }

            public void beaconsUpdated(List<ILBeacon> beacons) {
                events.add("beacons " + beacons.size());
            }

            public void movementChanged(boolean isMoving) {
                events.add("moving " + isMoving);
            }
        });
        manager.start(new ElderexStartCallback() {
            public void onSuccess() {
                events.add("started");
            }

            public void onFailure() {
                events.add("failed");
            }

            public void onAllMapsReady() {
                events.add("maps ready");
            }

            public void onRestartedAfterContentAutoUpdated() {
            }
        });
        await(() -> events.contains("started") && events.contains("maps ready"));
        return manager;
    }

    /** One ranging cycle as AltBeacon hands it over: beacons of the ground floor with these RSSIs. */
    void range(ElderexIndoorLocationManager manager, int... rssis) throws Exception {
        BufferedScanner scanner = ReflectionHelpers.getField(ReflectionHelpers.getField(manager, "engine"), "scanner");
        List<Beacon> cycle = new ArrayList<>();
        for (int minor = 1; minor <= rssis.length; minor++) {
            cycle.add(new UBeaconParser().fromScanData(BeaconTest.advertisement(1, minor, 90, 0, 0), rssis[minor - 1],
                    BluetoothAdapter.getDefaultAdapter().getRemoteDevice(String.format("AA:BB:CC:00:01:%02X", minor)), System.currentTimeMillis()));
        }
        scanner.rangeNotifier.didRangeBeaconsInRegion(cycle, new Region("monitoringRegion_0", null, null, null));
        await(() -> true);
        Thread.sleep(200);
    }

    @Test
    public void rangedBeaconsGiveAPositionOnTheirMap() throws Exception {
        ElderexIndoorLocationManager manager = started();
        for (int cycle = 0; cycle < 6 && positions.isEmpty(); cycle++) {
            range(manager, -66, -58, -66, -74);
        }
        await(() -> !positions.isEmpty());
        assertTrue(events.containsAll(Arrays.asList("map map-rdc", "zones 1", "beacons 4")));
        assertTrue(events.stream().anyMatch(event -> event.startsWith("closest beacon")));
        ElderexPosition position = positions.get(0).getClosestNavigablePoint();
        assertEquals(ElderexPositionUpdate.UPDATE_ORIGIN_BEACONS, positions.get(0).getUpdateOrigin());
        assertEquals(0, position.getLevel());
        assertEquals(45.7505, position.getGeographicalCoordinates().getLatitude(), 0.0006);
        manager.stop();
        assertTrue(!manager.isStarted());
    }
}
