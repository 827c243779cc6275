/*
 * Pairs a point of interest's changeable display title with its fixed identifier.
 */
package com.elderex.hmap.models

data class POIItemModel(
    var title: String,
    val poiId: String
)
