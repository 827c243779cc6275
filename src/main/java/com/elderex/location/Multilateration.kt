/*
 * Copies the anchors, the ranges and the previous estimate into native vector wrappers, runs the
 * native compute, and turns its result vector back into a Kotlin list.
 */
package com.elderex.location

import com.elderex.location.core.AnchorTopologyVector
import com.elderex.location.core.DoubleVector
import com.elderex.location.core.RangeVector
import com.elderex.location.core.multilateration

/**
 * Multilaterates a position from ranges to anchors: range i is measured to anchor i, and the
 * search starts from the previous estimate. Returns null when there are too few ranges.
 */
class Multilateration {
    companion object {
        /**
         * Loads the native library when the class is first initialized, so it is in place before
         * compute calls into it.
         */
        init {
            System.loadLibrary("multilateration_native_Wrapper")
        }
    }

    fun compute(anchors: List<AnchorTopology>, ranges: List<Range>, previousEstimate: List<Double>): List<Double>? {
        val anchorVector = AnchorTopologyVector()
        anchors.forEach { anchorVector.add(it) }
        val rangeVector = RangeVector()
        ranges.forEach { rangeVector.add(it) }
        val estimate = DoubleVector()
        previousEstimate.forEach { estimate.add(it) }
        val position = multilateration.compute(anchorVector, rangeVector, estimate)
        // An empty native result becomes null for the caller.
        return if (position.isEmpty()) null else position.toList()
    }
}
