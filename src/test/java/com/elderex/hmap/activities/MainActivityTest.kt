/*
 * Checks the app's first screens under Robolectric, with no manager server. launch follows the
 * real start path: SplashScreen must start MainActivity and finish itself, and MainActivity is
 * then built from that very intent. rows forces a list to lay out so its child views exist when
 * the assertions read them.
 */
package com.elderex.hmap.activities

import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elderex.hmap.AppHost
import com.elderex.hmap.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() {
        AppHost.prepare(RuntimeEnvironment.getApplication())
    }

    private fun launch(): MainActivity {
        val splash = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(splash.isFinishing)
        return Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
    }

    private fun rows(activity: MainActivity, listId: Int): RecyclerView {
        val list = activity.findViewById<RecyclerView>(listId)
        // measure(0, 0) passes UNSPECIFIED specs. The layout at 1080 by 1920 that follows is what
        // attaches the visible rows, which getChildAt then returns.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        return list
    }

    @Test
    fun launchShowsThePoiListAndTheDrawer() {
        val activity = launch()
        val pois = rows(activity, R.id.universes_rv)
        assertEquals("Urgences proctologie", pois.getChildAt(0).findViewById<TextView>(R.id.navigation_title).text)
        assertEquals(11, pois.adapter?.itemCount)
        val drawer = rows(activity, R.id.navigation_rv)
        assertEquals("Destinations", drawer.getChildAt(0).findViewById<TextView>(R.id.navigation_title).text)
    }

    @Test
    fun tapOnAPoiRowHandsItsPoiIdToTheMap() {
        val activity = launch()
        // Row 1, the second row, is tapped; the map view's text then names that row's destination.
        rows(activity, R.id.universes_rv).getChildAt(1).performClick()
        assertEquals("Destination : Imagerie Secteur B - IRM Scanner B", activity.findViewById<TextView>(R.id.map_view).text.toString())
    }
}
