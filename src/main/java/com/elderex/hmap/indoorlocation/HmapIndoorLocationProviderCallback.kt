/*
 * Lets the provider's owner learn when the first position is dispatched.
 */
package com.elderex.hmap.indoorlocation

interface HmapIndoorLocationProviderCallback {
    fun onFirstPositionDispatched()
}
