/*
 * Lets the host of POIsFragment receive the poiId of a tapped item.
 */
package com.elderex.hmap.fragments

interface POIsFragmentListener {

    fun onClickPOIItem(poiId: String)
}
