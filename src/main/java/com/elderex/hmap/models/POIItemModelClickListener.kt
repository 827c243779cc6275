/*
 * Callback given the adapter position and item of a tapped POI row.
 */
package com.elderex.hmap.models

interface POIItemModelClickListener {
    fun onClickPOIItemModel(position: Int, item: POIItemModel)
}
