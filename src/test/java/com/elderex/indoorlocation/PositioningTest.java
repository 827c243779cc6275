/*
 * Exercises the SDK as an app would, on top of SdkFixture's fresh SDK and local manager server.
 * started() loads the namespace and installs a delegate that turns each callback into a short
 * string in events or an update in positions. It then starts the manager and waits for both start
 * callbacks. Each test plays one input and waits with await for the matching callbacks: ranging
 * cycles through AppHost.range, a simulated GPS location, sensor events, or a UWB tag on a shadow
 * Bluetooth device. The log test also runs the SDK's logging service and job, stopping and
 * restarting the server between them.
 */
package com.elderex.indoorlocation;

import static com.elderex.hmap.AppHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;

import com.elderex.hmap.AppHost;
import com.elderex.indoorlocation.implementation.service.ElderexIndoorLocationService;
import com.elderex.indoorlocation.logger.PositionLog;
import com.elderex.iot.ConnectionListener;
import com.elderex.log.LogItem;
import com.elderex.log.LogsJobService;
import com.elderex.log.LogsManager;
import com.elderex.log.LogsService;
import com.elderex.log.LogsVault;
import com.elderex.uwb.UwbTagStandIn;
import com.elderex.uwb.twr.model.UwbBluetoothDevice;

import manager.ManagerServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** Positioning through the SDK's public calls, from start to the delegate. */
@RunWith(RobolectricTestRunner.class)
public class PositioningTest extends SdkFixture {

    /**
     * Callback strings in arrival order; tests check whether entries are present, not in what
     * order.
     */
    final List<String> events = new ArrayList<>();
    /**
     * Every update passed to positionChanged; tests read the first one or filter the list by
     * update origin.
     */
    final List<ElderexPositionUpdate> positions = new ArrayList<>();

    ElderexIndoorLocationManager started() throws Exception {
        ElderexIndoorLocationManager manager = loaded().getIndoorLocationManager();
        // The delegate is set before start, so callbacks fired during start are recorded too.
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
                // Records the minor, so each change of closest beacon adds its own string.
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
        // Both the start success and the all-maps-ready callback must arrive before any test feeds
        // input.
        await(() -> events.contains("started") && events.contains("maps ready"));
        return manager;
    }

    @Test
    public void rangedBeaconsGiveAPositionOnTheirMap() throws Exception {
        ElderexIndoorLocationManager manager = started();
        // Up to 6 cycles, stopping as soon as any position has arrived; anything later is left to
        // await.
        for (int cycle = 0; cycle < 6 && positions.isEmpty(); cycle++) {
            AppHost.range(manager, -66, -58, -66, -74);
        }
        // the delegate's calls arrive one by one on the main looper
        await(() -> !positions.isEmpty() && events.containsAll(Arrays.asList("map map-rdc", "zones 1", "beacons 4"))
                && events.stream().anyMatch(event -> event.startsWith("closest beacon")));
        ElderexPosition position = positions.get(0).getClosestNavigablePoint();
        // The first update comes from beacon ranging, not from GPS or motion.
        assertEquals(ElderexPositionUpdate.UPDATE_ORIGIN_BEACONS, positions.get(0).getUpdateOrigin());
        // the RSSI-weighted centroid lies by the strongest beacon, 2 at (500, 100)
        ElderexPoint centroid = positions.get(0).getEstimatedPosition().getCartesianCoordinates();
        // Tolerances of 100 and 50 accept a centroid from 400 to 600 in x and from 50 to 150 in y.
        assertEquals(500, centroid.x, 100);
        assertEquals(100, centroid.y, 50);
        // The level and geographic coordinates are read from the closest navigable point, not from
        // the raw estimate.
        assertEquals(0, position.getLevel());
        assertEquals(45.7505, position.getGeographicalCoordinates().getLatitude(), 0.0006);
        manager.stop();
        // isStarted reads false right after stop returns, with no waiting.
        assertTrue(!manager.isStarted());
    }

    @Test
    public void theRangedBeaconsNotifierSeesBeaconsUntilTheyTimeOutThenIsRemoved() throws Exception {
        ElderexIndoorLocationManager manager = started();
        final List<Integer> ranged = new ArrayList<>();
        // Records only the size of each list handed to the notifier.
        ElderexRangedBeaconsNotifier notifier = beacons -> ranged.add(beacons.size());
        manager.setRangedBeaconsNotifier(notifier);
        AppHost.range(manager, -66, -58, -66, -74);
        // All four ground floor beacons were heard in one cycle.
        await(() -> ranged.contains(4));
        // the beacons go silent: the scanner hands them over from its buffer, last heard over 5 s ago
        Thread.sleep(5100);
        // A cycle with no readings at all.
        AppHost.range(manager);
        // The last delivery, not just any delivery, must be empty.
        await(() -> ranged.get(ranged.size() - 1) == 0);
        // Removal reports whether the notifier was registered: true the first time, false for the
        // repeated call.
        assertTrue(manager.removeRangedBeaconsNotifier(notifier));
        assertTrue(!manager.removeRangedBeaconsNotifier(notifier));
    }

    @Test
    public void theAttractorPicksTheClosestOfFiveBeacons() throws Exception {
        // a fifth ground floor beacon, at (100, 600)
        Path floor = data.resolve("floor_map_configuration/map-rdc.json");
        JSONObject json = new JSONObject(Files.readString(floor));
        JSONArray beacons = json.getJSONArray("beacons");
        // Copying beacon 0 through its JSON text gives an independent object that keeps every
        // other field and changes only minor and pos_y.
        beacons.put(new JSONObject(beacons.getJSONObject(0).toString()).put("minor", 5).put("pos_y", 600));
        // Written before started(), so the namespace load reads five ground floor beacons.
        Files.writeString(floor, json.toString());
        ElderexIndoorLocationManager manager = started();
        manager.setModeOfOperation(2);
        for (int cycle = 0; cycle < 6 && positions.isEmpty(); cycle++) {
            // The fifth reading, -55, stands out against four equal readings of -70.
            AppHost.range(manager, -70, -70, -70, -70, -55);
        }
        await(() -> !positions.isEmpty());
        ElderexPoint attracted = positions.get(0).getEstimatedPosition().getCartesianCoordinates();
        // Within 1 of (100, 600): the estimate sits on the fifth beacon rather than somewhere
        // between the beacons.
        assertEquals(100, attracted.x, 1);
        assertEquals(600, attracted.y, 1);
    }

    /**
     * LogsManager answers through the listener. Each call makes a new request, so an await built
     * on vault() reads the vault again on every poll.
     */
    private List<LogItem> vault() throws Exception {
        final List<List<LogItem>> delivered = new ArrayList<>();
        LogsManager.getAllLogs(context, new LogsVault.LogItemsListener() {
            public void logItemsReceived(List<LogItem> logItemList) {
                delivered.add(logItemList);
            }

            // describeContents and writeToParcel belong to the listener type; this listener has no
            // state to write.
            public int describeContents() {
                return 0;
            }

            public void writeToParcel(Parcel dest, int flags) {
            }
        });
        await(() -> !delivered.isEmpty());
        // Only the first delivery is returned.
        return delivered.get(0);
    }

    private void runLogsJob() {
        // The job service is created through Robolectric and onStartJob is called directly, so the
        // job runs without a scheduler.
        Robolectric.setupService(LogsJobService.class)
                .onStartJob(new JobParameters(null, null, 1208, null, null, null, 0, false, false, false, null, null, null));
    }

    @Test
    public void withoutAMapAGpsFixIsThePositionAndItsLogReachesTheManager() throws Exception {
        ElderexIndoorLocationManager manager = started();
        final List<PositionLog> logged = new ArrayList<>();
        manager.setLogger(new com.elderex.indoorlocation.logger.Logger() {
            public void log(PositionLog positionLog) {
                logged.add(positionLog);
            }
        });
        // With analytics logging on, positions also reach the logger as PositionLog entries, which
        // the await below relies on.
        manager.setLoggingPositionsForAnalyticsEnabled(true);

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.7620);
        fix.setLongitude(4.8357);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // The shadow delivers the location to the listeners registered for the GPS provider, the
        // SDK's among them.
        shadowOf(locationManager).simulateLocation(fix);
        await(() -> !positions.isEmpty() && !logged.isEmpty());
        assertEquals(ElderexPositionUpdate.UPDATE_ORIGIN_GPS, positions.get(0).getUpdateOrigin());
        // Matched to 1e-9, so the GPS latitude passes through unchanged.
        assertEquals(45.7620, positions.get(0).getEstimatedPosition().getGeographicalCoordinates().getLatitude(), 1e-9);
        assertEquals(2, logged.get(0).origin);

        // the SDK's service flushes the analytics batch into the log vault
        Robolectric.setupService(ElderexIndoorLocationService.class)
                .onStartCommand(new Intent(ElderexIndoorLocationService.ACTION_POST_LOGS), 0, 1);
        // The vault now holds one entry, the flushed batch.
        await(() -> vault().size() == 1);

        // the manager cannot be reached: the batch is reported and stored again
        int port = Integer.parseInt(server.address().substring(server.address().lastIndexOf(':') + 1));
        // With the server down, the job's upload cannot reach it.
        server.stop();
        runLogsJob();
        await(() -> vault().size() == 1 && shadowOf(context).getBroadcastIntents().stream()
                .anyMatch(intent -> LogsService.ACTION_PROBLEMATIC_LOG.equals(intent.getAction())));

        // Same port, so the address already stored in the manager URL property reaches the new
        // server.
        server = ManagerServer.start(port, data);
        // The job runs again; this time the server records exactly one posted batch.
        runLogsJob();
        await(() -> server.postedBatches().size() == 1);
        // The batch carries the namespace that loaded() set.
        assertTrue(server.postedBatches().get(0).contains("\"app_namespace\":\"hmap-demo\""));
    }

    @Test
    public void theUserProfileReachesTheStepLengthModel() throws Exception {
        ElderexIndoorLocationSDK sdk = ElderexIndoorLocationSDK.getSharedInstance(context);
        sdk.setUserInformation(new ElderexUser() {
            public String getId() {
                return "patient-7";
            }

            public double getHeight() {
                return 1.62;
            }

            public String getGender() {
                return "FEMALE";
            }

            public java.util.Map<String, String> getProperties() {
                return null;
            }

            public java.util.Collection<String> getTags() {
                return Arrays.asList("outpatient");
            }
        });
        // engine and motionDetector are private, so reflection reads the profile where the step
        // length model keeps it.
        Object motion = ReflectionHelpers.getField(ReflectionHelpers.getField(sdk.getIndoorLocationManager(), "engine"), "motionDetector");
        assertEquals("FEMALE", ReflectionHelpers.getField(motion, "gender"));
        assertEquals(1.62, (double) ReflectionHelpers.getField(motion, "height"), 0);
    }

    @Test
    public void theCompassListenerGetsTheAzimuthFromTheMotionSensors() throws Exception {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // The sensors are registered before started(), so getDefaultSensor returns them by the
        // time the manager starts.
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GRAVITY}) {
            shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type));
        }
        ElderexIndoorLocationManager manager = started();
        final List<Float> azimuths = new ArrayList<>();
        // Every azimuth is collected; only the last one is checked.
        manager.setCompassListener(azimuths::add);
        // phone flat, screen up, magnetic north along its -x axis: it points east
        for (float[] values : new float[][]{{0, 0, 9.81f}, {-30, 0, -40}}) {
            // The sign of the third value picks the sensor: 9.81 goes to the accelerometer as
            // gravity along +z, and -40 goes to the magnetic field sensor.
            Sensor sensor = sensorManager.getDefaultSensor(values[2] > 0 ? Sensor.TYPE_ACCELEROMETER : Sensor.TYPE_MAGNETIC_FIELD);
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
        }
        await(() -> !azimuths.isEmpty());
        // Within half a degree of 90.
        assertEquals(90, azimuths.get(azimuths.size() - 1), 0.5);
    }

    @Test
    public void aConnectedUwbTagRangesTheAnchorsIntoAPosition() throws Exception {
        ElderexIndoorLocationManager manager = started();
        for (int cycle = 0; cycle < 6 && positions.isEmpty(); cycle++) {
            AppHost.range(manager, -66, -58, -66, -74);
        }
        await(() -> !positions.isEmpty());
        // the tag stands at map point (300, 200), 46.61 m east and 27.83 m south of the map's corner;
        // the anchors are 2.5 m up
        java.util.Map<Integer, Integer> rangesCm = new java.util.HashMap<>();
        for (ILBeacon anchor : manager.getMapWithUuid("map-rdc").getBeacons()) {
            // The implementation type exposes the anchor's position in metres as xm and ym.
            com.elderex.indoorlocation.implementation.ILBeacon metres = (com.elderex.indoorlocation.implementation.ILBeacon) anchor;
            double dx = metres.xm - 46.61, dy = metres.ym - 27.83;
            // Slant range to the tag, height included. For an anchor straight above the tag's
            // point, dx = dy = 0 gives sqrt(2.5 * 2.5) = 2.5 m, stored as 250.
            rangesCm.put(anchor.getMinor(), (int) Math.round(100 * Math.sqrt(dx * dx + dy * dy + 2.5 * 2.5)));
        }
        // anchor 1 is out of reach: the fix goes on with the other three
        rangesCm.put(1, 0xFFFF);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothDevice tagDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:01");
        final List<String> tag = new ArrayList<>();
        manager.connectUwbTag(new UwbBluetoothDevice(tagDevice, -60.0, null), new ConnectionListener() {
            public void onConnected() {
                tag.add("connected");
            }

            public void onDisconnected() {
                tag.add("disconnected");
            }

            public void onConnectionError(Error error) {
                tag.add(error.getMessage());
            }
        });
        // The tag is attached only once the SDK has opened a GATT client to the device.
        await(() -> !shadowOf(tagDevice).getBluetoothGatts().isEmpty());
        new UwbTagStandIn("c0ffee000001", 0xa1, rangesCm, new ArrayList<>()).attach(tagDevice);
        await(() -> tag.contains("connected"));
        assertTrue(manager.isUwbTagConnected());
        // Cleared so that only updates after the tag connected are searched for a UWB origin.
        positions.clear();
        // Ranging goes on for up to 10 cycles, stopping once an update with the UWB origin
        // appears.
        for (int cycle = 0; cycle < 10 && positions.stream().noneMatch(p -> p.getUpdateOrigin() == ElderexPositionUpdate.UPDATE_ORIGIN_UWB); cycle++) {
            AppHost.range(manager, -66, -58, -66, -74);
        }
        await(() -> positions.stream().anyMatch(p -> p.getUpdateOrigin() == ElderexPositionUpdate.UPDATE_ORIGIN_UWB));
        // The first UWB update, not a later one, must already land within 5 of (300, 200).
        ElderexPoint located = positions.stream().filter(p -> p.getUpdateOrigin() == ElderexPositionUpdate.UPDATE_ORIGIN_UWB)
                .findFirst().get().getEstimatedPosition().getCartesianCoordinates();
        assertEquals(300, located.x, 5);
        assertEquals(200, located.y, 5);
        // Disconnecting must call onDisconnected and turn isUwbTagConnected false.
        manager.disconnectTag();
        await(() -> tag.contains("disconnected"));
        assertTrue(!manager.isUwbTagConnected());
    }

    @Test
    public void stepsMoveThePositionByDeadReckoning() throws Exception {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GRAVITY}) {
            shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type));
        }
        ElderexIndoorLocationManager manager = started();
        for (int cycle = 0; cycle < 6 && positions.isEmpty(); cycle++) {
            AppHost.range(manager, -66, -58, -66, -74);
        }
        await(() -> !positions.isEmpty());
        // no beacon fix for two seconds, then the user walks: the vertical acceleration swings twice a second
        Thread.sleep(2100);
        Sensor linear = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        // At most 40 samples, 4 s on both the looper clock and the wall clock, stopping once a
        // motion-origin update appears.
        for (int i = 0; i < 40 && positions.stream().noneMatch(p -> p.getUpdateOrigin() == ElderexPositionUpdate.UPDATE_ORIGIN_MOTION); i++) {
            // A period of 5 samples, 500 ms at 100 ms spacing. i = 0 gives 0, i = 1 gives 2.5 *
            // sin(0.4π) ≈ 2.38, i = 2 gives ≈ 1.47, and from i = 3 the value turns negative.
            float[] values = {0, 0, (float) (2.5 * Math.sin(2 * Math.PI * 2 * i / 10.0))};
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(linear, values).build(), linear);
            // Each sample moves both clocks by 100 ms: the main looper's and the real one that the
            // pause above used.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        await(() -> positions.stream().anyMatch(p -> p.getUpdateOrigin() == ElderexPositionUpdate.UPDATE_ORIGIN_MOTION));
    }
}
