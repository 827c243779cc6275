package com.elderex.uwb.twr.util

class MathUtils {
    companion object {
        /**
         * @param value: Current element to filter
         * @param previousValue: Previous filtered element
         * @param numberOfElements: Number of elements to average for the EMA filter
         */
        fun filterValue(value: Float, previousValue: Float, numberOfElements: Int): Float {
            // With 9 elements the factor is 0.2, so value 10 after previous 5 gives 2 + 4 = 6.
            // With 1 element the value passes through unsmoothed.
            val smoothingFactor: Float = 2.0f / (numberOfElements + 1.0f)
            return (value * smoothingFactor) + (previousValue * (1 - smoothingFactor))
        }
    }
}
