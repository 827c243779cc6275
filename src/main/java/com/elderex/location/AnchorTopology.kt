/*
 * Core AnchorTopology subclass that loads the native wrapper library and maps cartPosition to a
 * Kotlin list.
 */
package com.elderex.location

import com.elderex.location.core.DoubleVector

class AnchorTopology: com.elderex.location.core.AnchorTopology()
{
    companion object {
        init {
            System.loadLibrary("multilateration_native_Wrapper")
        }
    }

    /**
     * Get and set each copy element by element, and setting replaces cartPosition with a new
     * DoubleVector.
     */
    var position: List<Double>
        get() = (0..<cartPosition.size).map { cartPosition[it] }
        set(value) {
            val vector = DoubleVector()
            for (e in value)
                vector.add(e)
            cartPosition = vector
        }
}
