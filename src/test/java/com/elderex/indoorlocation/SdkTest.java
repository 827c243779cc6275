/*
 * Drives the SDK's public calls end to end under Robolectric: loading a namespace from the server
 * or from stored and bundled copies, timed and connectivity-driven content updates, map geometry
 * and routing, engine settings, data export and the service started at boot. Load outcomes reach
 * results through listener(), as "success" or an error message, one entry per setNamespace call.
 * Loading runs in the background, so every check waits with await before it asserts. Several tests
 * edit the served JSON under data and zero the last_content_update_time preference so that the
 * next setNamespace asks the server again.
 */
package com.elderex.indoorlocation;

import static com.elderex.hmap.AppHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import com.bluelinelabs.logansquare.LoganSquare;
import com.elderex.indoorlocation.implementation.content.resource.Venue;
import com.elderex.indoorlocation.implementation.loader.MapLoader;
import com.elderex.indoorlocation.implementation.service.ElderexIndoorLocationService;
import com.elderex.indoorlocation.implementation.util.ConnectivityReceiver;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The SDK's public calls against the manager stand-in and its sample venue. */
@RunWith(RobolectricTestRunner.class)
public class SdkTest extends SdkFixture {

    @Test
    public void initialisesAndLoadsANamespaceFromTheManager() throws Exception {
        ElderexIndoorLocationSDK sdk = ElderexIndoorLocationSDK.getSharedInstance(context);
        assertEquals("3.0.8 (186)", ElderexIndoorLocationSDK.getVersion());
        // The listener reports once for this call, which is why results holds exactly "[success]"
        // once the wait ends.
        sdk.setNamespace("hmap-demo", listener());
        await(() -> !results.isEmpty());
        assertEquals("[success]", results.toString());
        ElderexIndoorLocationManager manager = sdk.getIndoorLocationManager();
        // The map list is awaited on its own rather than assumed complete when success is
        // reported; two maps are expected.
        await(() -> manager.getMaps().size() == 2);
        assertEquals(10, manager.getMapWithUuid("map-etage1").getLevel());
        // countEntries is private, so it is called by reflection; a key with no entries gives 0
        // rather than an error.
        assertEquals(0, (int) ReflectionHelpers.callInstanceMethod(manager, "countEntries", ClassParameter.from(String.class, "nowhere")));
    }

    @Test
    public void anUnknownNamespaceIsAnError() throws Exception {
        ElderexIndoorLocationSDK.getSharedInstance(context).setNamespace("nowhere", listener());
        await(() -> !results.isEmpty());
        // With a namespace the server does not know, the single entry is the error text, which
        // starts with the fetch message and the server's address.
        assertTrue(results.get(0).startsWith("Application fetching error. Cannot fetch url: " + server.address()));
    }

    @Test
    public void mapsAndVenuesWithMissingFieldsStillParse() throws Exception {
        JSONObject floor = new JSONObject(Files.readString(data.resolve("floor_map_configuration/map-rdc.json")));
        // plain is a separate copy made through toString, so removing fields from it leaves floor
        // whole for the second check.
        JSONObject plain = new JSONObject(floor.toString());
        plain.remove("anchors");
        plain.remove("non_walkable_zones");
        // Without anchors and non_walkable_zones the map still parses, with an empty zone list and
        // all four beacons kept.
        ElderexMap map = MapLoader.parseMap(plain, "m");
        assertTrue(map.getNonWalkableZones().isEmpty());
        assertEquals(4, map.getBeacons().size());
        // Dropping beacons gives an empty beacon list, not a parse failure.
        floor.remove("beacons");
        assertTrue(MapLoader.parseMap(floor, "m").getBeacons().isEmpty());

        // a map with no date sorts after the dated ones
        String json = Files.readString(data.resolve("u_applications/hmap-demo.json")).replaceFirst("\"updated_at\": \"2026-01-10T08:00:00Z\",", "");
        // The content Application class is named in full because android.app.Application is
        // imported too; only the first matching updated_at field is removed, and index 1 is where
        // that undated map must land.
        Venue venue = LoganSquare.parse(json, com.elderex.indoorlocation.implementation.content.resource.Application.class).u_venues.get(0);
        assertEquals(null, venue.u_maps.get(1).updated_at);
    }

    @Test
    public void aCachedNamespaceStartsWithoutTheManager() throws Exception {
        // loaded() leaves one success in results already, which is why two entries are awaited
        // below.
        ElderexIndoorLocationSDK sdk = loaded();
        // With the server stopped, this second setNamespace can only succeed from the content
        // stored by the first load.
        server.stop();
        sdk.setNamespace("hmap-demo", listener());
        await(() -> results.size() == 2);
        assertEquals("[success, success]", results.toString());
    }

    @Test
    public void loadsANamespaceWithItsOverlaysFromBundledAssetsThenFromTheStore() throws Exception {
        // The server is stopped before anything is requested, so this load must come from what is
        // bundled with the app.
        server.stop();
        ElderexIndoorLocationSDK sdk = ElderexIndoorLocationSDK.getSharedInstance(context);
        // Overlay fetching is switched on before setNamespace, so the load also stores each map's
        // overlay image, checked below as a PNG in the SDK's private directory.
        sdk.setMapOverlayFetchingEnabled(true);
        sdk.setNamespace("hmap-demo", "hmap-demo", listener());
        await(() -> !results.isEmpty());
        assertEquals("[success]", results.toString());
        await(() -> sdk.getIndoorLocationManager().getMaps().size() == 2);
        assertTrue(new File(context.getDir("elderex_indoor_location", 0), "overlay-map-etage1.png").exists());
        // the app's second start
        sdk.setNamespace("hmap-demo", "hmap-demo", listener());
        // The second load finds the namespace stored by the first and succeeds again with the
        // server still down.
        await(() -> results.size() == 2);
        assertEquals("[success, success]", results.toString());
    }

    @Test
    public void theAutoUpdatePicksUpAChangedAndARemovedMap() throws Exception {
        ElderexIndoorLocationSDK sdk = loaded();
        // publishUpdate(true) changes the served content; the state awaited below, one map left
        // and at level 20, shows one map changed and another removed.
        publishUpdate(true);
        // Zeroing the last update time makes the stored content count as out of date, so the next
        // setNamespace checks the server again.
        context.getSharedPreferences("com.elderex.indoorlocation.PREFERENCE_ELDEREX", 0).edit().putLong("last_content_update_time", 0).apply();
        sdk.setNamespace("hmap-demo", listener());
        ElderexIndoorLocationManager manager = sdk.getIndoorLocationManager();
        await(() -> manager.getMaps().size() == 1 && manager.getMaps().get(0).getLevel() == 20);
        // The map left is map-etage1, so map-rdc is the one that went away.
        assertEquals("map-etage1", manager.getMaps().get(0).getUuid());
    }

    @Test
    public void theAutoUpdateAdoptsVenueChangesAndGoesOnAfterABadDate() throws Exception {
        ElderexIndoorLocationSDK sdk = loaded();
        Path application = data.resolve("u_applications/hmap-demo.json");
        // The venue name is edited in the served file itself; Files.writeString replaces its whole
        // content.
        Files.writeString(application, Files.readString(application).replace("Hôpital de démonstration", "Hôpital renommé"));
        context.getSharedPreferences("com.elderex.indoorlocation.PREFERENCE_ELDEREX", 0).edit().putLong("last_content_update_time", 0).apply();
        sdk.setNamespace("hmap-demo", listener());
        // The loaded application is read from the implementation SDK class, named in full because
        // it shares its simple name with the public class.
        await(() -> "Hôpital renommé".equals(com.elderex.indoorlocation.implementation.ElderexIndoorLocationSDK.getApplication().u_venues.get(0).name));

        // a date the SDK cannot read fails this check, and the next one is still scheduled
        Files.writeString(application, Files.readString(application).replace("2026-01-10T08:00:00Z", "soon"));
        // The time is zeroed again so that a written-back value can be told apart below.
        context.getSharedPreferences("com.elderex.indoorlocation.PREFERENCE_ELDEREX", 0).edit().putLong("last_content_update_time", 0).apply();
        sdk.setNamespace("hmap-demo", listener());
        // The wait ends only when the time is stored as non-zero, even though this check fails on
        // the unreadable date.
        await(() -> context.getSharedPreferences("com.elderex.indoorlocation.PREFERENCE_ELDEREX", 0).getLong("last_content_update_time", 0) != 0);
    }

    @Test
    public void comingBackOnlineRefetchesStaleContent() throws Exception {
        ElderexIndoorLocationSDK sdk = loaded();
        // publishUpdate(false) changes the served content too; the level of map-etage1 is what
        // moves to 20.
        publishUpdate(false);
        // A time of 1, long past, marks the content as stale; no setNamespace follows, so only the
        // connectivity broadcast can start the refetch.
        context.getSharedPreferences("com.elderex.indoorlocation.PREFERENCE_ELDEREX", 0).edit().putLong("last_content_update_time", 1).apply();
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> sdk.getIndoorLocationManager().getMapWithUuid("map-etage1").getLevel() == 20);
    }

    @Test
    public void mapsAnswerGeoCartesianZonePathAndPoiQueries() throws Exception {
        // the first floor: another scale, its first anchor off the origin, a graph with two routes
        Path floor = data.resolve("floor_map_configuration/map-etage1.json");
        JSONObject json = new JSONObject(Files.readString(floor));
        // The new anchors span 1000 units across and 400 down: x 100 to 1100 maps to longitude
        // 4.85 to 4.852, y 200 to 600 to latitude 45.751 to 45.75.
        json.getJSONObject("anchors").put("topLeft", new JSONObject("{\"x\": 100, \"y\": 200, \"lat\": 45.751, \"lon\": 4.85}"))
                .put("bottomRight", new JSONObject("{\"x\": 1100, \"y\": 600, \"lat\": 45.75, \"lon\": 4.852}"));
        // Vertices 0 to 5 are (800,500), (0,400), (800,600), (100,300), (400,500), (0,300); the
        // route asked for below starts on vertex 0 and ends on vertex 5.
        json.put("navigation_graph", new JSONObject("{\"vertices\": [[800, 500], [0, 400], [800, 600], [100, 300], [400, 500], [0, 300]],"
                + " \"edges\": [[0, 1], [0, 2], [1, 3], [1, 4], [2, 4], [3, 4], [3, 5]]}"));
        // The edited file is written back before loaded(), so the SDK loads the changed floor.
        Files.writeString(floor, json.toString());
        ElderexIndoorLocationManager manager = loaded().getIndoorLocationManager();
        ElderexMap firstFloor = manager.getMapWithUuid("map-etage1");
        // The topLeft anchor maps back to its own latitude, so the offset of (100, 200) is taken
        // off before scaling.
        assertEquals(45.751, firstFloor.getGeoCoordinates(new ElderexPoint(100.0, 200.0)).getLatitude(), 1e-7);
        // (600, 400) is halfway on both axes, (600 - 100) / 1000 = 0.5 and (400 - 200) / 400 =
        // 0.5, so the latitude is halfway from 45.751 to 45.75.
        assertEquals(45.7505, firstFloor.getGeoCoordinates(new ElderexPoint(600.0, 400.0)).getLatitude(), 1e-7);
        // In reverse, longitude 4.851 is halfway from 4.85 to 4.852, and y comes back as 200 + 0.5
        // * 400 = 400.
        assertEquals(400, firstFloor.getCartesianCoordinates(new ElderexCoordinates2D(45.7505, 4.851, false)).y, 1e-3);
        // the shortest route, 972.9, and not the one through (0, 400), 1047.6
        List<ElderexPoint> route = firstFloor.getPathForPoints(new ElderexPoint(800.0, 500.0), new ElderexPoint(0.0, 300.0));
        // The five points are vertices 0, 2, 4, 3, 5, legs of 100 + 412.3 + 360.6 + 100; the way
        // through vertex 1 is 0, 1, 3, 5, legs of 806.2 + 141.4 + 100.
        assertEquals(5, route.size());

        ElderexMap map = manager.getMapWithUuid("map-rdc");
        // map-rdc converts with its own stored anchors; going to geo coordinates and back must
        // land on the same point within 1e-3.
        ElderexCoordinates2D geo = map.getGeoCoordinates(new ElderexPoint(250.0, 400.0));
        assertEquals(45.7505, geo.getLatitude(), 1e-6);
        assertEquals(4.8505, geo.getLongitude(), 1e-6);
        ElderexPoint back = map.getCartesianCoordinates(geo);
        assertEquals(250, back.x, 1e-3);
        assertEquals(400, back.y, 1e-3);
        ElderexZone waitingRoom = map.getZonesForPosition(new ElderexPoint(500.0, 600.0)).get(0);
        assertEquals("Salle d'attente", waitingRoom.getName());
        // A distance of 10 is positive, so (710, 500) lies outside the zone's outline; points
        // inside give negative values, as MapDataRulesTest shows.
        assertEquals(10, waitingRoom.getDistanceToPoint(new ElderexPoint(710.0, 500.0)), 1e-9);
        List<ElderexPoint> path = map.getPathForPoints(new ElderexPoint(100.0, 150.0), new ElderexPoint(500.0, 600.0));
        // The point before the target shares the target's x of 500, so the route's last leg runs
        // straight along y.
        assertEquals(500, path.get(path.size() - 2).x, 1e-6);
        assertEquals("Salle d'attente Proctologie", map.getPois().get(0).getPayload().getName());
    }

    @Test
    public void modesAndSettersReachTheEngine() throws Exception {
        ElderexIndoorLocationManager manager = ElderexIndoorLocationSDK.getSharedInstance(context).getIndoorLocationManager();
        // engine is a private field of the manager, read by reflection so each setting can be
        // checked where it lands.
        Object engine = ReflectionHelpers.getField(manager, "engine");
        manager.setModeOfOperation(2);
        // Modes 2 and 7 both select the attractor configuration and mode 1 the BLE corrective one;
        // each call replaces the engine's configuration object.
        assertTrue(ReflectionHelpers.getField(engine, "configuration") instanceof ModeAttractorConfiguration);
        manager.setModeOfOperation(7);
        assertTrue(ReflectionHelpers.getField(engine, "configuration") instanceof ModeAttractorConfiguration);
        manager.setModeOfOperation(1);
        assertTrue(ReflectionHelpers.getField(engine, "configuration") instanceof ModeBleCorrectiveConfiguration);
        manager.setRssiThreshold(-91);
        // The RSSI threshold lands on a static field of ILBeacon, so it holds for every beacon,
        // not only this manager's.
        assertEquals(-91, com.elderex.indoorlocation.implementation.ILBeacon.MIN_ACCEPTABLE_BEACON_RSSI, 0);
        manager.setTwrInterval(700);
        // The TWR interval is stored as the engine's uwbRetryDelay, in the units passed.
        assertEquals(700L, (long) ReflectionHelpers.getField(engine, "uwbRetryDelay"));
        manager.setTwrDistanceAvgCoefficient(4);
        // rangeSmoothing is read as a Number so the check holds whatever numeric type the field
        // has.
        assertEquals(4.0, ((Number) ReflectionHelpers.getField(engine, "rangeSmoothing")).doubleValue(), 0);
    }

    @Test
    public void exportsTheApplicationDataAndReleases() throws Exception {
        // Export writes to external storage, so the write permission is granted before either
        // call.
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // nothing to export before a namespace is loaded
        ElderexIndoorLocationSDK.getSharedInstance(context).exportApplicationDataToExternalStorage();
        ElderexIndoorLocationSDK sdk = loaded();
        sdk.exportApplicationDataToExternalStorage();
        // Exported files sit in the SDK's folder on external storage, named
        // application-<namespace>.json and map-<map uuid>.json.
        File exported = new File(Environment.getExternalStorageDirectory(), "elderex_indoor_location");
        assertTrue(new File(exported, "application-hmap-demo.json").exists());
        assertTrue(new File(exported, "map-map-etage1.json").exists());

        // After release no ConnectivityReceiver may remain registered with the context.
        sdk.release();
        assertTrue(shadowOf(context).getRegisteredReceivers().stream()
                .noneMatch(wrapper -> wrapper.getBroadcastReceiver() instanceof ConnectivityReceiver));
    }

    @Test
    public void aBootStartsTheServiceThatPostsTheLogs() {
        // Idling the main looper lets the boot receiver run before the started service is read.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records startService calls instead of running them, so the started intent is
        // read back and checked by action and target class.
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(ElderexIndoorLocationService.ACTION_POST_LOGS, started.getAction());
        assertEquals(ElderexIndoorLocationService.class.getName(), started.getComponent().getClassName());
    }
}
