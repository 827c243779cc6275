package com.elderex.hmap.activities

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.elderex.hmap.R
import com.elderex.hmap.fragments.POIsFragment
import com.elderex.hmap.fragments.POIsFragmentListener
import com.elderex.hmap.models.NavigationItemModel
import com.elderex.hmap.models.NavigationRVAdapter

class MainActivity : AppCompatActivity(), POIsFragmentListener {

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
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, poisFragment).commitNow()
    }

    /**
     * The map takes the chosen POI; until the map is shown, its line names the destination.
     */
    override fun onClickPOIItem(poiId: String) {
        findViewById<TextView>(R.id.map_view).text = getString(R.string.map_destination, poiId)
    }
}
