/*
 * Adapts a list of NavigationItemModel entries to inflated navigation drawer rows, writing each
 * entry's title into the row's title view in black.
 */
package com.elderex.hmap.models

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elderex.hmap.R

class NavigationRVAdapter (
    private var items: ArrayList<NavigationItemModel>,
    private var currentPos: Int
): RecyclerView.Adapter<NavigationRVAdapter.NavigationItemViewHolder>() {

    private lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NavigationItemViewHolder {
        // Stored each time a holder is created, so the lateinit context can only be read after the
        // first row is inflated.
        this.context = parent.context
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_nav_drawer, parent, false)
        return NavigationItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        // An empty list yields no rows.
        return items.size
    }

    /**
     * The position indexes items directly, so the list must not change without a matching notify
     * call.
     */
    override fun onBindViewHolder(holder: NavigationItemViewHolder, position: Int) {
        // Set text color and text
        holder.itemView.findViewById<TextView>(R.id.navigation_title).apply {
            setTextColor(Color.BLACK)
        }

        holder.itemView.findViewById<TextView>(R.id.navigation_title).apply {
            text = items[position].title
        }
    }

    class NavigationItemViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)
}
