package com.elderex.hmap

import android.view.View

/**
 * Click listener for an item at a given position.
 */
interface ClickListener {
    /**
     * Receives the clicked view and the item's index in the list.
     */
    fun onClick(view: View, position: Int)
}
