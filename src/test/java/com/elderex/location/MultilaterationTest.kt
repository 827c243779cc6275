package com.elderex.location

import com.elderex.location.core.DoubleVector
import com.elderex.location.core.VecVecDouble
import com.elderex.location.core.mds

import kotlin.math.hypot

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The native library through its Java proxies, as PositionEngine and the MDS callers use it. */
class MultilaterationTest {

    private fun anchor(x: Double, y: Double, z: Double) = AnchorTopology().apply { position = listOf(x, y, z) }

    private fun range(distance: Double) = Range().apply { setDistance(distance) }

    private val anchors = listOf(anchor(0.0, 0.0, 2.5), anchor(10.0, 0.0, 2.5), anchor(0.0, 8.0, 2.5), anchor(10.0, 8.0, 2.5))

    private fun rangesFrom(x: Double, y: Double, z: Double) = anchors.map {
        val p = it.position
        range(Math.sqrt((p[0] - x) * (p[0] - x) + (p[1] - y) * (p[1] - y) + (p[2] - z) * (p[2] - z)))
    }

    @Test
    fun multilateratesThePositionFromAnchorRanges() {
        val position = Multilateration().compute(anchors, rangesFrom(3.0, 4.0, 0.0), listOf(5.0, 5.0, 0.0))!!
        assertEquals(3.0, position[0], 1e-6)
        assertEquals(4.0, position[1], 1e-6)
        assertEquals(0.0, position[2], 1e-6)
    }

    @Test
    fun fewerThanThreeRangesGiveNoPosition() {
        assertNull(Multilateration().compute(anchors.take(2), rangesFrom(3.0, 4.0, 0.0).take(2), listOf(5.0, 5.0, 0.0)))
    }

    @Test
    fun mdsPlacesPointsWhoseDistancesMatchTheMatrix() {
        val points = listOf(0.0 to 0.0, 6.0 to 0.0, 6.0 to 8.0, 0.0 to 8.0, 3.0 to 2.0)
        val matrix = VecVecDouble()
        for (a in points) {
            val row = DoubleVector()
            for (b in points) row.add(hypot(a.first - b.first, a.second - b.second))
            matrix.add(row)
        }
        val placed = mds.compute(matrix)
        assertEquals(points.size, placed.size)
        for (i in points.indices) for (j in points.indices) {
            assertEquals(matrix[i][j], hypot(placed[i][0] - placed[j][0], placed[i][1] - placed[j][1]), 1e-6)
        }
    }
}
