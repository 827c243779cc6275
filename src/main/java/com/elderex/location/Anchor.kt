/*
 * Core Anchor subclass whose companion init loads the native wrapper library.
 */
package com.elderex.location

class Anchor: com.elderex.location.core.Anchor()
{
    companion object {
        init {
            System.loadLibrary("multilateration_native_Wrapper")
        }
    }
}
