package com.elderex.hmap

import com.elderex.indoorlocation.ElderexPoint
import com.elderex.indoorlocation.ElderexZone
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.GeometryFactory
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object Utils {

    /**
     * Check if there's a line of sight between two points.
     */
    fun isLineOfSight(nonWalkableZones: List<ElderexZone>, a: ElderexPoint, b: ElderexPoint): Boolean {
        // Returns false at the first zone whose outline touches the segment a-b. Zones more than
        // 10 from either endpoint, or with a perimeter under 60, are skipped, so an empty list
        // gives true.
        val gf = GeometryFactory()
        val lineString =
            gf.createLineString(
                arrayOf(
                    Coordinate(a.x, a.y),
                    Coordinate(b.x, b.y)
                )
            )

        for (zone in nonWalkableZones) {

            // Filter out zones that are too far away from either point
            if (zone.getDistanceToPoint(a) > 10.0 || zone.getDistanceToPoint(b) > 10.0) {
                continue
            }

            // Filter out zones that are too small
            var sum = 0.0
            // Every edge is summed, the closing one included: a 20-by-20 square gives 80. Zones
            // with fewer than two points sum to 0 and are skipped.
            for (i in 0 until zone.coordinates.size) {
                sum += getDistance(zone.coordinates[i], zone.coordinates[(i + 1) % zone.coordinates.size])
            }

            // Perimeter is less than 60
            if (sum < 60) {
                continue
            }

            val coordinates = mutableListOf<Coordinate>()
            for (i in 0 until zone.coordinates.size) {
                coordinates.add(
                    Coordinate(zone.coordinates[i].x, zone.coordinates[i].y)
                )
            }
            // JTS requires a linear ring to be closed, so the first point is repeated at the end.
            coordinates.add(
                Coordinate(zone.coordinates[0].x, zone.coordinates[0].y)
            )

            val polygon =
                GeometryFactory().createLinearRing(
                    coordinates.toTypedArray()
                )

            // Only the ring boundary is tested. A segment lying wholly inside a zone does not
            // cross it and still counts as line of sight.
            val result = polygon.intersection(lineString)
            if (result.coordinates.isNotEmpty()) {
                return false
            }
        }

        return true
    }

    fun getDistance(a: ElderexPoint, b: ElderexPoint): Double =
        sqrt((a.x - b.x).pow(2) + (a.y - b.y).pow(2))

    /**
     * Get closest point on a line to a point not on the line.
     */
    fun getClosestPointOnLine(p: ElderexPoint, l1: ElderexPoint, l2: ElderexPoint): ElderexPoint {
        val px = p.x - l1.x
        val py = p.y - l1.y
        val dx = l2.x - l1.x
        val dy = l2.y - l1.y
        val d = dx * dx + dy * dy

        // u is the projection along l1 to l2: 0 at l1, 1 at l2. For l1=(0,0), l2=(10,0), p=(3,5),
        // u=0.3 and the result is (3,0).
        val u = (px * dx + py * dy) / d

        return when {
            u < 0 -> ElderexPoint(l1.x, l1.y)
            // This must stay before the u > 1 and interpolation branches. When l1 equals l2, d is
            // 0, so u is NaN or infinite.
            l1.x == l2.x && l1.y == l2.y -> ElderexPoint(l1.x, l1.y)
            u > 1 -> ElderexPoint(l2.x, l2.y)
            else -> ElderexPoint(
                l1.x + u * dx,
                l1.y + u * dy
            )
        }
    }

    /**
     * Get distance in meters between GPS coordinates in degrees
     */
    fun distanceBetweenCoordinatesDegrees(
        c1Lat: Double,
        c1Lon: Double,
        c2Lat: Double,
        c2Lon: Double,
    ): Double {
        // Convert degrees to radians
        return distanceBetweenCoordinatesRadians(
            c1Lat * PI / 180.0,
            c1Lon * PI / 180.0,
            c2Lat * PI / 180.0,
            c2Lon * PI / 180.0,
        )
    }

    /**
     * Get distance in meters between GPS coordinates in radians
     */
    fun distanceBetweenCoordinatesRadians(
        c1Lat: Double,
        c1Lon: Double,
        c2Lat: Double,
        c2Lon: Double,
    ): Double {
        val r = 6378137.0 // Earth equatorial radius in meters

        // Haversine formula. One degree of latitude is about 0.017453 rad, which gives about
        // 111,319 m with this radius.
        val a =
            sin((c2Lat - c1Lat) / 2.0) * sin((c2Lat - c1Lat) / 2.0) +
                cos(c1Lat) * cos(c2Lat) *
                sin((c2Lon - c1Lon) / 2.0) * sin((c2Lon - c1Lon) / 2.0)

        val c = 2.0 * atan2(sqrt(a), sqrt(1.0 - a))

        return r * c
    }
}
