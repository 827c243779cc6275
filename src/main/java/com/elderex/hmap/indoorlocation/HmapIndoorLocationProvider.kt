/*
 * Feeds positions from the Elderex indoor location SDK into the IndoorLocationProvider pipeline.
 * start fetches the namespace and retries after five seconds on each error. Once the fetch
 * succeeds it starts the manager, which then calls back through the delegate methods. Compass
 * updates write the bearing, and each position update writes coordinates, floor and time into one
 * shared IndoorLocation before it is dispatched. When a closest beacon is known, the point is
 * snapped onto the line between that beacon and its nearest graph neighbour, and the graph is
 * rebuilt from each beacon update. The callback listener is told once, after the first dispatch.
 */
package com.elderex.hmap.indoorlocation

import android.content.Context
import android.os.Handler
import android.util.Log

import com.elderex.hmap.Utils
import com.elderex.hmap.models.PathsGraph
import com.elderex.indoorlocation.ILBeacon
import com.elderex.indoorlocation.ElderexCompassListener
import com.elderex.indoorlocation.ElderexIndoorLocationDelegate
import com.elderex.indoorlocation.ElderexIndoorLocationManager
import com.elderex.indoorlocation.ElderexIndoorLocationSDK
import com.elderex.indoorlocation.ElderexPosition
import com.elderex.indoorlocation.ElderexPositionUpdate
import com.elderex.indoorlocation.ElderexResultListener
import com.elderex.indoorlocation.ElderexStartCallback
import com.elderex.indoorlocation.ElderexZone

import io.indoorlocation.core.IndoorLocation
import io.indoorlocation.core.IndoorLocationProvider

/**
 * Bridges Elderex SDK updates into an IndoorLocationProvider. Every dispatch reuses and mutates one
 * IndoorLocation instance.
 */
class HmapIndoorLocationProvider(private val context: Context, private val listener: HmapIndoorLocationProviderCallback) : IndoorLocationProvider(), ElderexIndoorLocationDelegate {
    companion object {
        const val TAG = "ELDEREX_LOCATION_PROVIDER"

        const val ELDEREX_APP_NAMESPACE: String = "hmap-demo"
    }

    /**
     * This is assigned only in start, so calling stop or isStarted before start throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mIndoorLocationManager: ElderexIndoorLocationManager

    /**
     * The compass listener and positionChanged both write into this one object. Coordinates stay
     * at zero until the first position arrives, and a bearing set between updates goes out with
     * the next dispatch.
     */
    private val indoorLocation = IndoorLocation(TAG, 0.0, 0.0, 0.0, System.currentTimeMillis())

    /**
     * Nothing resets this flag, so onFirstPositionDispatched fires at most once per provider
     * instance, even across stop and start.
     */
    private var firstPositionDispatched = false

    /**
     * beaconsUpdated rebuilds this graph and projectToPathsGraph reads it; its graph stays null
     * until a non-empty beacon list arrives.
     */
    private val pathsGraph = PathsGraph()

    override fun start() {
        val elderexIndoorLocationSDK = ElderexIndoorLocationSDK.getSharedInstance(context)
        mIndoorLocationManager = elderexIndoorLocationSDK.indoorLocationManager
        mIndoorLocationManager.setCanUseGPSLocationProvider(true)
        mIndoorLocationManager.setModeOfOperation(0)
        mIndoorLocationManager.setIndoorLocationDelegate(this)

        //Increase particle filter spread for fast movement
        mIndoorLocationManager.setParticleFilterSpread(0.60, 0.50)

        //Get informed of compass updates notifications through this listener:
        mIndoorLocationManager.setCompassListener(object : ElderexCompassListener {
            override fun onAzimuthUpdated(azimuth: Float) {
                //Use the azimuth as the location bearing
                indoorLocation.bearing = azimuth
            }
        })

        //Choose & set your namespace to start the SDK with:
        ElderexIndoorLocationSDK.getSharedInstance(context).setNamespace(ELDEREX_APP_NAMESPACE, object : ElderexResultListener {
            override fun error(errorMessage: String) {
                Log.e("HmapApplication", "Elderex application error: $errorMessage")

                // Handler() binds to the calling thread's Looper. After 5000 ms, start runs again,
                // re-registers the delegate and listeners and fetches the namespace again, and
                // this repeats on every error.
                Handler().postDelayed(Runnable {

                    //Retry application fetch
                    start()
                }, 5000)
            }

            override fun success() {
                Log.d("HmapApplication", "Elderex application fetched and ready")

                //Launch Elderex core SDK
                mIndoorLocationManager.start(object : ElderexStartCallback {
                    override fun onSuccess() {
                        Log.d(TAG, "Elderex Indoor Location SDK started successfully")
                    }

                    override fun onFailure() {
                        Log.e(TAG, "Elderex Indoor Location SDK could not be started")
                    }

                    override fun onAllMapsReady() {
                        Log.d(TAG, "On all maps ready")
                    }

                    override fun onRestartedAfterContentAutoUpdated() {
                        Log.d(TAG, "Elderex Indoor Location SDK maps data files have been updated")
                    }
                })
            }
        })
    }

    override fun stop() {
        mIndoorLocationManager.stop()
    }

    override fun isStarted(): Boolean {
        return mIndoorLocationManager.isStarted
    }

    override fun supportsFloor(): Boolean {
        return true
    }

    override fun movementChanged(isMoving: Boolean) {
    }

    override fun mapChanged(mapUuid: String?, mapLevel: Int) {
        Log.d(TAG, "new map uuid: $mapUuid , currentFloor: $mapLevel")
    }

    override fun zonesChanged(zones: MutableList<ElderexZone>?) {

    }

    override fun beaconsUpdated(beacons: MutableList<ILBeacon>?) {
        // A null or empty list leaves the previous graph in place.
        if (beacons != null && !beacons.isEmpty()) {
            val map = mIndoorLocationManager.map
            val nonWalkableZones = map.nonWalkableZones
            pathsGraph.buildGraph(beacons, nonWalkableZones)
        }
    }

    override fun positionChanged(positionUpdate: ElderexPositionUpdate?) {
        positionUpdate?.let {
            val position = positionUpdate.closestNavigablePoint

            Log.d(TAG, "new geo pos: ${position.geographicalCoordinates.latitude}, ${position.geographicalCoordinates.longitude}")
            indoorLocation.latitude = position.geographicalCoordinates.latitude
            indoorLocation.longitude = position.geographicalCoordinates.longitude
            // The level is divided by ten, so level 20 gives floor 2.0.
            if (position.externalLevelId != null) {
                indoorLocation.floor = position.level / 10.0
            } else {
                //Resolve the level from the maps having a zone tagged "galery_gps" at this position
                if(mIndoorLocationManager.maps != null) {
                    val mapsWithGps = mIndoorLocationManager.maps.filter { map ->
                        map.zones.any { zone ->
                            zone.tags.contains("galery_gps")
                        }
                    }

                    // A map is kept only if one of its own zones at this position carries the tag.
                    // The first kept map in the manager's order sets the floor, and no match gives
                    // 0.0.
                    val mapsAtPosition = mapsWithGps.filter {
                        val cartesianCoordinates = it.getCartesianCoordinates(position.geographicalCoordinates)
                        val zones = it.getZonesForPosition(cartesianCoordinates)
                        Log.d(TAG, "Zones count matching position is " + zones.size)
                        zones.any { zone -> zone.tags.contains("galery_gps") }
                    }

                    indoorLocation.floor = if (mapsAtPosition.isNotEmpty()) mapsAtPosition[0].level / 10.0 else 0.0
                }
            }

            Log.d(TAG, "Mapwize is about to use level " + indoorLocation.floor)

            // The time marks when the update is handled here, not when the SDK measured it.
            indoorLocation.time = System.currentTimeMillis()

            //extended position

            if (positionUpdate.closestBeacon != null) {
                val beacon = positionUpdate.closestBeacon
                projectToPathsGraph(position, beacon)
            }
            dispatchIndoorLocationChange(indoorLocation)

            // This is set after dispatch, so the listener is told only once a location has already
            // been sent.
            if (!firstPositionDispatched) {
                firstPositionDispatched = true
                listener.onFirstPositionDispatched()
            }
        }
    }

    override fun closestBeaconChanged(positionUpdate: ElderexPositionUpdate?) {
    }

    override fun closestNavigablePointChanged(positionUpdate: ElderexPositionUpdate?) {

    }

    override fun closestZoneChanged(positionUpdate: ElderexPositionUpdate?) {

    }

    private fun projectToPathsGraph(location: ElderexPosition, closestBeacon: ILBeacon) {
        if (pathsGraph.graph != null ) {
            // The key joins major and minor as decimal text with ':', so major 1 and minor 23
            // give "1:23", as in PathsGraph.buildGraph.
            val closestBeaconOnPath: PathsGraph.BeaconOnPath? = pathsGraph.graph?.get("" + closestBeacon.major + ":" + closestBeacon.minor)
            if (closestBeaconOnPath != null) {

                // we take the closest neighbor
                var closestNeighbor: ILBeacon? = null
                var minDist = java.lang.Double.MAX_VALUE
                for (neighbor in closestBeaconOnPath.neighbours!!) {
                    val distance: Double = Utils.getDistance(closestBeacon.position, neighbor.position)
                    // The null check admits the first neighbour, and strict less-than keeps the
                    // earlier of two equally distant ones. An empty neighbour list leaves
                    // closestNeighbor null, and the projection is skipped.
                    if (closestNeighbor == null || distance < minDist) {
                        closestNeighbor = neighbor
                        minDist = distance
                    }
                }

                if (closestNeighbor != null) {
                    Log.d(TAG, "closest beacon is " + closestBeacon.minor + " closest neighbour is " + closestNeighbor.minor)

                    // point on line
                    val cartesian = Utils.getClosestPointOnLine(location.cartesianCoordinates, closestBeacon.position, closestNeighbor.position)

                    //transform
                    // Converts with the manager's current map, so the cartesian point must be in
                    // that map's frame.
                    val geoCoordinates = mIndoorLocationManager.map.getGeoCoordinates(cartesian)
                    indoorLocation.latitude = geoCoordinates.latitude
                    indoorLocation.longitude = geoCoordinates.longitude
                }
            }
        }
    }
}
