/*
 * Core Range subclass whose companion init loads the native wrapper library.
 */
package com.elderex.location

class Range: com.elderex.location.core.Range()
{
    companion object {
        init {
            System.loadLibrary("multilateration_native_Wrapper")
        }
    }
}
