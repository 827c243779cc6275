/*
 * Holds the editable title text for one navigation drawer row.
 */
package com.elderex.hmap.models

data class NavigationItemModel (
    var title: String
)
