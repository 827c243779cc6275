/*
 * Robolectric tests for the beacon layer. They build synthetic advertisements with
 * advertisement(), which AppHost reuses, and check UBeacon parsing, equality and parceling. They
 * also cover BufferedBackgroundScanner start and stop, and beacon buffering and expiry in
 * BufferedScanner's range notifier. The rest check the scheme that hides a CRC in major and minor,
 * and fetching a distance model from a local ManagerServer stub. Several checks read private
 * fields through ReflectionHelpers, so renaming those fields breaks the tests at run time, not at
 * compile time.
 */
package com.elderex.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;

import com.android.volley.NetworkDispatcher;
import com.elderex.ble.obfuscated.Crc16;
import com.elderex.ble.obfuscated.DistanceModelUpdater;
import com.elderex.ble.obfuscated.ElderexBeaconParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import manager.ManagerServer;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator;
import org.altbeacon.beacon.startup.RegionBootstrap;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BeaconTest {

    /**
     * Every built advertisement carries this UUID. Parsed id1 strings are compared with it, and
     * advertisement() strips its dashes to get 32 hex digits.
     */
    private static final String UUID = "6a1e0c5b-2f3d-4c6e-9a7b-1d2e3f4a5b6c";

    private Application context;
    private BluetoothDevice device;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // One fixed address, so two sightings parsed in the same test come from the same device.
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:00:00:01");
    }

    /** A uBeacon advertisement: flags, the iBeacon frame, a name, then the 0x180a service data. */
    public static byte[] advertisement(int major, int minor, int battery, int format, int flags) {
        // Layout of the 58 bytes: the head at 0-8, the UUID at 9-24, major at 25-26, minor at
        // 27-28, byte 29 set to -59, two bytes at 30-31, the 18 name bytes at 32-49, and the
        // 8-byte service block at 50-57, which ends exactly at the array's end.
        byte[] record = new byte[58];
        byte[] head = {2, 1, 6, 26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        String hex = UUID.replace("-", "");
        // Each pair of hex digits becomes one byte: the first two digits fill position 9, the last
        // two fill position 24.
        for (int i = 0; i < 16; i++) record[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        // Big-endian: major 0x1203 puts 0x12 at 25 and 0x03 at 26. The byte cast keeps only the
        // low 8 bits of each shift.
        record[25] = (byte) (major >> 8);
        record[26] = (byte) major;
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        record[29] = (byte) -59;
        record[30] = 19;
        record[31] = 9;
        byte[] name = "uBeacon-demo-00001".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(name, 0, record, 32, name.length);
        // Placed at 50, the block puts format at 54, battery at 55 and flags at 56.
        byte[] service = {7, 0x16, 0x0a, 0x18, (byte) format, (byte) battery, (byte) flags, 0};
        System.arraycopy(service, 0, record, 50, service.length);
        return record;
    }

    @Test
    public void parsesAnAdvertisementIntoAUBeacon() {
        UBeacon beacon = new UBeaconParser().fromScanData(advertisement(0x1203, 0x0456, 87, 3, 0x18), -70, device, 0);
        assertEquals(UUID, beacon.getId1().toString());
        assertEquals(0x1203, beacon.getId2().toInt());
        assertEquals(0x0456, beacon.getId3().toInt());
        assertEquals(87, beacon.getBatteryLevel());
        assertEquals(3, beacon.getMessageFormat());
        assertTrue(beacon.getMeshEnabled());
        assertTrue(beacon.getConnectable());
        // 0x0304 joins the low byte of major 0x1203 (0x03) with the high byte of minor 0x0456
        // (0x04), the same placement the CRC test builds by hand.
        assertEquals(0x0304, beacon.getCrc16());
        // the battery's service data is read at its place, whatever the major holds
        assertEquals(64, new UBeaconParser().fromScanData(advertisement(0x0a18, 1, 64, 0, 0), -70, device, 0).getBatteryLevel());

        // two sightings of one device are one beacon in a set; a beacon with no ids or address hashes
        Set<UBeacon> sightings = new HashSet<>(Arrays.asList(beacon,
                new UBeaconParser().fromScanData(advertisement(0x1203, 0x0456, 50, 3, 0x18), -80, device, 0)));
        // The two sightings differ in battery (87 and 50) and RSSI (-70 and -80), yet the set
        // holds one, so equality and hashCode ignore both.
        assertEquals(1, sightings.size());
        assertEquals(0, new UBeacon().hashCode());
        assertNull(new UBeacon().getProximityUUID());

        // a built beacon keeps its state through a parcel
        Parcel parcel = Parcel.obtain();
        new UBeacon.Builder().setId1(UUID).setId2("7").setId3("9").setBluetoothAddress("AA:BB:CC:00:00:02")
                .setRssi(-66).setBatteryLevel(40).build().writeToParcel(parcel, 0);
        // Rewinds to the first byte written; without this, createFromParcel would start reading at
        // the end.
        parcel.setDataPosition(0);
        UBeacon read = UBeacon.CREATOR.createFromParcel(parcel);
        assertEquals(UUID, read.getProximityUUID());
        // The ids given as the strings "7" and "9" come back as major 7 and minor 9.
        assertEquals(7, read.getMajor());
        assertEquals(9, read.getMinor());
        assertEquals("AA:BB:CC:00:00:02", read.getBluetoothAddress());
        assertEquals(-66, read.getRssi());
        assertEquals(40, read.getBatteryLevel());
    }

    @Test
    public void theBackgroundScannerMonitorsOnlyBetweenStartAndStop() {
        BufferedBackgroundScanner scanner = new BufferedBackgroundScanner(context);
        scanner.start(Collections.singletonList(UUID));
        // The first bootstrap is kept before stop, so the check below looks at the instance stop
        // had to disable.
        RegionBootstrap first = scanner.regionBootstrap;
        scanner.stop();
        // Reads AltBeacon's private disabled flag on RegionBootstrap by reflection.
        assertTrue(ReflectionHelpers.<Boolean>getField(first, "disabled"));

        // a second start monitors its own regions
        String other = "11111111-2222-3333-4444-555555555555";
        // A start after stop must build a fresh bootstrap whose first region holds the new UUID,
        // not the first start's.
        scanner.start(Collections.singletonList(other));
        List<Region> regions = ReflectionHelpers.getField(scanner.regionBootstrap, "regions");
        assertEquals(other, regions.get(0).getId1().toString());
    }

    @Test
    public void rangedBeaconsReachTheListenerAndExpireAfterTheBufferTimeout() throws Exception {
        BufferedScanner scanner = new BufferedScanner(context);
        scanner.setBeaconBufferTimeout(200);
        // Each didRangeBeaconsInRegion call delivers one list, so ranged.get(i) is the result of
        // the i-th cycle.
        final List<List<BufferedBeacon>> ranged = new ArrayList<>();
        scanner.setEventListener(new BufferedScannerEventListener() {
            public void didRangeBeacons(List<BufferedBeacon> beacons) {
                ranged.add(beacons);
            }

            public void didDetermineStateForRegion(String regionId, int state) {
            }

            public void didEnterRegion(String regionId) {
            }

            public void didExitRegion(String regionId) {
            }

            public void onScannerReady() {
            }
        });
        // Uses the same region id as AppHost.rangeFloor.
        Region region = new Region("monitoringRegion_0", null, null, null);
        List<Beacon> cycle = new ArrayList<>();
        // Minor 2 here is what getId3 must read back below.
        cycle.add(new ElderexBeaconParser().fromScanData(advertisement(1, 2, 0, 0, 0), -60, device, 0));
        scanner.rangeNotifier.didRangeBeaconsInRegion(cycle, region);
        assertEquals(1, ranged.get(0).size());
        assertEquals(2, ranged.get(0).get(0).getId3().toInt());

        // an empty cycle keeps the beacon within the timeout, and drops it after
        scanner.rangeNotifier.didRangeBeaconsInRegion(Collections.emptyList(), region);
        // The first cycle's beacon is still reported, because the 200 timeout has not run out.
        assertEquals(1, ranged.get(1).size());
        // This is a real sleep, and 300 exceeds the 200 set above, so the next empty cycle reports
        // nothing.
        Thread.sleep(300);
        scanner.rangeNotifier.didRangeBeaconsInRegion(Collections.emptyList(), region);
        assertEquals(0, ranged.get(2).size());
    }

    @Test
    public void aRotatingAdvertisementGivesBackItsMajor() {
        // Pins Crc16 against the fixed input "123456789" before the security manager's checks rely
        // on it.
        assertEquals(0x29B1, Crc16.compute("123456789".getBytes(StandardCharsets.US_ASCII)));
        Calendar today = Calendar.getInstance();
        int major = 0x1203;
        // Calendar.MONTH counts from 0, hence the +1.
        int crc = UBeaconSecurityManager.computeCrc16(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1,
                today.get(Calendar.DATE), major, "secret", "a1b2c3");
        // the beacon hides its CRC in the low byte of the major and the high byte of the minor
        int advertisedMajor = (major & 0xff00) | (crc >> 8);
        // Suppose crc were 0xABCD: major 0x1203 is advertised as 0x12AB and minor as 0xCD03.
        // getMajorFromAdvertisement must rejoin 0x12 and 0x03, and getCrc16FromAdvertisement must
        // rejoin 0xAB and 0xCD.
        int advertisedMinor = ((crc & 0xff) << 8) | (major & 0xff);
        assertEquals(major, UBeaconSecurityManager.getMajorFromAdvertisement(advertisedMajor, advertisedMinor));
        int advertisedCrc = UBeaconSecurityManager.getCrc16FromAdvertisement(advertisedMajor, advertisedMinor);
        assertTrue(UBeaconSecurityManager.checkIsCrcEquals(major, "secret", "a1b2c3", advertisedCrc));
        // Changing only the secret must change the CRC for the same major.
        assertTrue(!UBeaconSecurityManager.checkIsCrcEquals(major, "other", "a1b2c3", advertisedCrc));
    }

    private void fetchDistanceModel(ManagerServer server) throws Exception {
        // Points the fetch at the stub. The finally block clears the property again, so later code
        // does not reach a stopped server.
        System.setProperty("elderex.manager.url", server.address());
        try {
            shadowOf(context).grantPermissions(Manifest.permission.INTERNET);
            // Clearing the calculator first lets the loop below tell when the fetch has installed
            // a new one.
            Beacon.setDistanceCalculator(null);
            DistanceModelUpdater.fetchDistanceModel(context);
            long end = System.currentTimeMillis() + 10000;
            // Polls for up to 10 s of wall time. Each turn advances the main looper 50 ms so
            // posted callbacks run, then sleeps 20 ms so network threads make progress.
            while (Beacon.getDistanceCalculator() == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(20);
            }
            assertTrue(Beacon.getDistanceCalculator() instanceof CurveFittedDistanceCalculator);
        } finally {
            System.clearProperty("elderex.manager.url");
            // The stub is stopped even when the assertion fails, so the test's second fetch gets a
            // server of its own.
            server.stop();
        }
    }

    @Test
    public void installsTheDistanceModelOfThisDeviceAndTheDefaultsWhenThereIsNone() throws Exception {
        // Port 0 is passed to start, and the URL comes from server.address(), so nothing depends
        // on a fixed port.
        fetchDistanceModel(ManagerServer.start(0, Paths.get("stubs/manager/data")));
        // A delta of 0 demands exactly the float stored under coefficient2.
        assertEquals(6.9476f, PreferenceManager.getDefaultSharedPreferences(context).getFloat("coefficient2", 0), 0);

        // A stub rooted one folder deeper serves other data, and the stored coefficient must
        // change to match.
        fetchDistanceModel(ManagerServer.start(0, Paths.get("stubs/manager/data/u_applications")));
        assertEquals(7.7095f, PreferenceManager.getDefaultSharedPreferences(context).getFloat("coefficient2", 0), 0);
        // every fetch goes through one request queue and its four network dispatchers
        assertEquals(4, Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count());
    }
}
