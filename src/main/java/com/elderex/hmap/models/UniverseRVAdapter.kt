/*
 * Shows POIItemModel titles in universe rows and forwards row taps to a POIItemModelClickListener.
 * Each view holder registers itself as its row's click listener. On a tap it looks up the item at
 * its current adapter position and passes the position and item to the listener. The items and
 * listener are lateinit and are set only by the two-argument constructor.
 */
package com.elderex.hmap.models

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elderex.hmap.R

class UniverseRVAdapter: RecyclerView.Adapter<UniverseRVAdapter.UniverseItemViewHolder> {

    private lateinit var mItems: List<POIItemModel>
    private lateinit var mOnClickListener: POIItemModelClickListener

    /**
     * Leaves both fields unset, so any later getItemCount, bind or click throws
     * UninitializedPropertyAccessException.
     */
    constructor()
    constructor(items: List<POIItemModel>, onClickListener: POIItemModelClickListener) : this() {
        mItems = items
        mOnClickListener = onClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UniverseItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_universe, parent, false)
        return UniverseItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mItems.size
    }

    override fun onBindViewHolder(holder: UniverseItemViewHolder, position: Int) {
        val model = mItems[position]
        holder.itemView.findViewById<TextView>(R.id.navigation_title).text = model.title
    }

    inner class UniverseItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener{

        init {
            itemView.findViewById<TextView>(R.id.navigation_title).apply {
                title = this
            }

            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View?) {
            passClickToPOIItemModelClickListener()
        }

        lateinit var title: TextView

        private fun passClickToPOIItemModelClickListener() {
            // The position is read at tap time, so it reflects the current layout rather than the
            // layout at binding.
            val model = mItems[adapterPosition]
            mOnClickListener.onClickPOIItemModel(adapterPosition, model)
        }
    }

}
