/*
 * Holds one shared string constant, POI_ID_KEY, in a companion object.
 */
package com.elderex.hmap

class Constants {

    companion object {
        const val POI_ID_KEY = "POI ID KEY"
    }
}
