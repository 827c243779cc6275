package com.elderex.hmap.models

import com.elderex.hmap.Utils
import com.elderex.indoorlocation.ILBeacon
import com.elderex.indoorlocation.ElderexZone

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * A class that acts as an adjacency map for beacons
 * From a given beacon you can acknowledge near beacons that have a line of sight
 */
class PathsGraph {

    var graph: HashMap<String, BeaconOnPath>? = null
        private set

    class BeaconOnPath(){
        var beacon: ILBeacon? = null
        var neighbours: List<ILBeacon>? = null
    }

    /**
     * Returns at once; the map is built on a background coroutine. Null or empty beacons leave
     * graph unchanged. Costs n² line-of-sight checks.
     */
    fun buildGraph(beacons : List<ILBeacon>?, deadZones: List<ElderexZone>) {
        if (beacons.isNullOrEmpty()){
            return
        }

        GlobalScope.launch {
            val graph = HashMap<String, BeaconOnPath>()

            for (beacon in beacons){
                val beaconOnPath = BeaconOnPath()
                beaconOnPath.beacon = beacon
                beaconOnPath.neighbours = arrayListOf()

                for (innerBeacon in beacons){
                    // A beacon with the same major and minor is skipped, whatever the object.
                    if (beacon.major == innerBeacon.major && beacon.minor == innerBeacon.minor){
                        continue
                    }
                    if (Utils.isLineOfSight(deadZones, beacon.position, innerBeacon.position)){
                        (beaconOnPath.neighbours as ArrayList<ILBeacon>).add(innerBeacon)
                    }
                }

                // Key is major and minor as decimal text joined by ':', e.g. major 12, minor 3 gives "12:3".
                graph[beacon.major.toString() + ":" + beacon.minor] = beaconOnPath
            }
            // Assigned whole, so graph holds either the previous map or the finished new one.
            this@PathsGraph.graph = graph
        }

    }

    companion object {
        const val TAG = "PathsGraph"
    }
}
