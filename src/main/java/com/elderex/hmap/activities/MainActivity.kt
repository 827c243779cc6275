/*
 * Sets up the main screen: a navigation list built from the navigation_titles array, a POI list
 * fragment, and a map view that takes its positions from the indoor location provider. The
 * activity is both the fragment's listener and the provider's callback, so a chosen POI and the
 * first dispatched position both come back here. The provider runs from onCreate until onStop.
 */
package com.elderex.hmap.activities

import android.os.Bundle
import android.util.Log
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.elderex.hmap.R
import com.elderex.hmap.fragments.POIsFragment
import com.elderex.hmap.fragments.POIsFragmentListener
import com.elderex.hmap.indoorlocation.HmapIndoorLocationProvider
import com.elderex.hmap.indoorlocation.HmapIndoorLocationProviderCallback
import com.elderex.hmap.models.NavigationItemModel
import com.elderex.hmap.models.NavigationRVAdapter

import io.mapwize.mapwizesdk.map.MapwizeView

class MainActivity : AppCompatActivity(), POIsFragmentListener, HmapIndoorLocationProviderCallback {

    /**
     * Assigned in onCreate before anything reads it; a read before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var indoorLocationProvider: HmapIndoorLocationProvider

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val items = resources.getStringArray(R.array.navigation_titles).mapTo(ArrayList()) { NavigationItemModel(it) }
        findViewById<RecyclerView>(R.id.navigation_rv).apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            adapter = NavigationRVAdapter(items, 0)
        }

        val poisFragment = POIsFragment()
        poisFragment.listener = this
        // The listener is set before the commit, and commitNow attaches the fragment at once
        // rather than later on the main loop.
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, poisFragment).commitNow()

        // The provider must exist before the map view is given it and before it is started just
        // below.
        indoorLocationProvider = HmapIndoorLocationProvider(this, this)
        findViewById<MapwizeView>(R.id.mapwize_view).setIndoorLocationProvider(indoorLocationProvider)
        indoorLocationProvider.start()
    }

    override fun onStop() {
        indoorLocationProvider.stop()
        super.onStop()
    }

    override fun onFirstPositionDispatched() {
        Log.d(TAG, "First indoor location shown on the map")
    }

    /**
     * The chosen POI is the destination; the map's stand-in draws no route, so its line names it.
     */
    override fun onClickPOIItem(poiId: String) {
        // Fills the map_destination string with the POI id and shows it in the TextView whose id
        // is map_view.
        findViewById<TextView>(R.id.map_view).text = getString(R.string.map_destination, poiId)
    }

    companion object {
        const val TAG = "MainActivity"
    }
}
