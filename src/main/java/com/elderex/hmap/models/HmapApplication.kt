/*
 * Initialises Mapbox, then starts the Mapwize SDK with a configuration built from the application
 * context and the companion's API key, once each time the process starts.
 */
package com.elderex.hmap.models

import android.app.Application

import com.mapbox.mapboxsdk.Mapbox

import io.mapwize.mapwizesdk.core.MapwizeConfiguration

class HmapApplication : Application(){

    override fun onCreate() {
        super.onCreate()

        Mapbox.getInstance(this, "pk.mapwize")

        val mapwizeConfiguration = MapwizeConfiguration.Builder(this.applicationContext, MAPWIZE_API_KEY)
            .build()

        MapwizeConfiguration.start(mapwizeConfiguration)
    }

    companion object {
        const val MAPWIZE_API_KEY = "YOUR_MAPWIZE_API_KEY"
        const val TAG = "HmapApplication"
    }
}
