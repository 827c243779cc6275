/*
 * Drives HmapIndoorLocationProvider as MainActivity creates it and checks what its listeners
 * receive. setUp gives each test its own copy of the venue data and a new local manager server,
 * whose address goes into a system property, and it nulls the SDK's static fields so nothing
 * carries over between tests. launch registers a listener that appends every location to locations
 * and waits for the provider to start. rangeUntilLocated then feeds ranging cycles until enough
 * locations have arrived. tearDown clears the property and stops the server.
 */
package com.elderex.hmap.indoorlocation

import android.os.Looper

import com.bluelinelabs.logansquare.LoganSquare
import com.elderex.hmap.AppHost
import com.elderex.hmap.Utils
import com.elderex.hmap.activities.MainActivity
import com.elderex.indoorlocation.ElderexIndoorLocationSDK
import com.elderex.indoorlocation.ElderexPoint
import com.elderex.indoorlocation.GpsStatusShadowLocationManager

import io.indoorlocation.core.IndoorLocation
import io.indoorlocation.core.IndoorLocationProviderListener

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration

import manager.ManagerServer

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

/** The app's indoor location through MainActivity as the manifest starts it, against the manager stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GpsStatusShadowLocationManager::class])
class HmapIndoorLocationProviderTest {

    private lateinit var data: Path
    private lateinit var server: ManagerServer
    /**
     * Grows in arrival order; tests read its last element as the latest location.
     */
    private val locations = mutableListOf<IndoorLocation>()

    @Before
    fun setUp() {
        data = Files.createTempDirectory("manager")
        // A copy, because aNamespaceErrorRetriesTheStartFiveSecondsLater deletes a file in it and
        // writes it back.
        File("stubs/manager/data").copyRecursively(data.toFile())
        server = ManagerServer.start(0, data)
        System.setProperty("elderex.manager.url", server.address())
        AppHost.prepare(RuntimeEnvironment.getApplication())
        // Resets the SDK's static fields to null, as in a new process, so state left by an earlier
        // test in the same JVM is gone.
        ReflectionHelpers.setStaticField(ElderexIndoorLocationSDK::class.java, "implementationSdk", null)
        ReflectionHelpers.setStaticField(ElderexIndoorLocationSDK::class.java, "sharedInstance", null)
    }

    @After
    fun tearDown() {
        System.clearProperty("elderex.manager.url")
        server.stop()
    }

    private fun launch(): HmapIndoorLocationProvider {
        val provider = Robolectric.buildActivity(MainActivity::class.java).setup().get().indoorLocationProvider
        provider.addListener(object : IndoorLocationProviderListener {
            override fun onIndoorLocationChange(location: IndoorLocation) {
                locations.add(location)
            }
        })
        AppHost.await { provider.isStarted }
        return provider
    }

    private fun rangeUntilLocated(provider: HmapIndoorLocationProvider, count: Int, major: Int = 1) {
        // At most 20 cycles, checked before each one: ranging stops as soon as count locations are
        // recorded. If 20 cycles still leave fewer, the method falls back to waiting for late
        // deliveries. For example, with count 3, a third location arriving during cycle 5 ends the
        // loop at the next check.
        for (cycle in 0 until 20) {
            if (locations.size >= count) return
            // major picks the floor whose beacons are ranged: the default 1 gives floor 0.0 and 2
            // gives floor 1.0, as the floor assertions show.
            AppHost.rangeFloor(provider.mIndoorLocationManager, major, -58, -66, -70, -74)
        }
        AppHost.await { locations.size >= count }
    }

    @Test
    fun rangedBeaconsBecomeTheMapsLocationWithItsFloor() {
        val provider = launch()
        rangeUntilLocated(provider, 3)
        val location = locations.last()
        assertEquals(45.7509, location.latitude, 0.0002)
        assertEquals(4.8502, location.longitude, 0.0004)
        assertEquals(0.0, location.floor!!, 0.0)
        // Exactly one such log line, however many locations follow, so the first-location message
        // is written once.
        assertEquals(1, ShadowLog.getLogs().count { it.msg == "First indoor location shown on the map" })
    }

    @Test
    fun theFirstFloorsBeaconsGiveItsFloor() {
        val provider = launch()
        rangeUntilLocated(provider, 1, 2)
        assertEquals(1.0, locations.last().floor!!, 0.0)
    }

    @Test
    fun aNamespaceErrorRetriesTheStartFiveSecondsLater() {
        val application = data.resolve("u_applications/hmap-demo.json")
        val published = Files.readString(application)
        // Without the application file the namespace lookup fails, which the app logs as an
        // application error.
        Files.delete(application)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AppHost.await { ShadowLog.getLogs().any { it.msg.startsWith("Elderex application error") } }
        // The file is written back before the retry comes due, so the retry can succeed.
        Files.writeString(application, published)
        // Moves the main looper's clock five seconds ahead, bringing the delayed retry due without
        // waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        AppHost.await { activity.indoorLocationProvider.isStarted }
    }

    @Test
    fun thePathsGraphProjectsThePositionOntoTheClosestBeaconsSegment() {
        val provider = launch()
        rangeUntilLocated(provider, 1)
        // pathsGraph is private, so it is read by reflection; the same object is then polled while
        // the background rebuild replaces its graph.
        val graph = ReflectionHelpers.getField<com.elderex.hmap.models.PathsGraph>(provider, "pathsGraph")
        // the graph is rebuilt, in the background, from each cycle's beacons; every ground floor
        // beacon sees the others
        AppHost.await { graph.graph?.keys == setOf("1:1", "1:2", "1:3", "1:4") }
        // Four ground floor beacons in mutual sight give each node 3 neighbours.
        assertEquals(3, graph.graph!!["1:1"]!!.neighbours!!.size)
        // a 15 x 15 wall, 60 around, stands between two points 5 from it
        val wall = LoganSquare.parse("{\"id\": 1, \"name\": \"Mur\", \"shape\": {\"type\": \"polygon\", \"coordinates\": [[0, 0], [15, 0], [15, 15], [0, 15]]}}",
            com.elderex.indoorlocation.implementation.ElderexZone::class.java)
        // The segment at y = 7 crosses the square from x = 0 to x = 15, so isLineOfSight reports
        // it blocked.
        assertEquals(false, Utils.isLineOfSight(listOf(wall), ElderexPoint(-5.0, 7.0), ElderexPoint(20.0, 7.0)))
        val count = locations.size
        // One location past the current count, so it comes from a cycle after the graph was built.
        rangeUntilLocated(provider, count + 1)
        val map = provider.mIndoorLocationManager.getMapWithUuid("map-rdc")
        val point = map.getCartesianCoordinates(com.elderex.indoorlocation.ElderexCoordinates2D(locations.last().latitude, locations.last().longitude, false))
        // on the segment from beacon 1 (100, 100) to beacon 2 (500, 100), not on the navigation graph at y = 150
        assertEquals(100.0, point.y, 1.0)
        assertTrue(point.x in 99.0..501.0)
    }
}
