/*
 * Shows a fixed list of points of interest in a RecyclerView and passes the poiId of a tapped item
 * on to an optional listener. After the layout is inflated, onViewCreated sets up the layout
 * manager first and then attaches an adapter built from menuItems. This fragment is passed to that
 * adapter as its click callback, and onClickPOIItemModel is the method it implements for that
 * role.
 */
package com.elderex.hmap.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.elderex.hmap.R
import com.elderex.hmap.models.POIItemModel
import com.elderex.hmap.models.POIItemModelClickListener
import com.elderex.hmap.models.UniverseRVAdapter

class POIsFragment : Fragment(), POIItemModelClickListener {

    private lateinit var adapter: UniverseRVAdapter

    /**
     * Set by the host. While it is null, taps are ignored because onClickPOIItemModel reaches it
     * through a safe call.
     */
    var listener: POIsFragmentListener? = null

    /**
     * The fixed contents of the list. updateAdapter hands this same list to each new adapter.
     */
    private var menuItems = arrayListOf(
        POIItemModel("Urgences proctologie", "Salle d'attente Proctologie"),
        POIItemModel("IRM, Scanner B", "Imagerie Secteur B - IRM Scanner B"),
        POIItemModel("Radiologie, Scanner A", "Imagerie Secteur A - Echographie Radiologie Scanner A"),
        POIItemModel("Unité de Chirurgie Ambulatoire", "Salle d'attente UCA"),
        POIItemModel("Consultation Pneumo-Allergo", "Accueil admission Pneumologie"),
        POIItemModel("Consultation Ophtalmologie", "Salle d'attente Ophtalmologie"),
        POIItemModel("Centre Marie Thérèse", "Porte H"),
        POIItemModel("Consultation anesthésie", "Consultation d'anesthésie"),
        POIItemModel("Consultation ORL - Stomatologie", "Porte K"),
        POIItemModel("Urgences générales", "Urgences générales"),
        POIItemModel("Autre","")
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_pois, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both calls use requireView, which throws if there is no view yet, so they belong here
        // rather than in onCreate.
        setupRecyclerView()
        updateAdapter()
    }

    private fun updateAdapter() {
        // Each call builds a new adapter and replaces any previous one on the RecyclerView.
        adapter = UniverseRVAdapter(menuItems, this)
        requireView().findViewById<RecyclerView>(R.id.universes_rv).adapter = adapter
        adapter.notifyDataSetChanged()
    }

    private fun setupRecyclerView() {
        val mLayoutManager = LinearLayoutManager(activity?.applicationContext)
        requireView().findViewById<RecyclerView>(R.id.universes_rv).layoutManager = mLayoutManager
        // Tells RecyclerView that item changes do not alter its own size, so it can skip
        // relayouting itself.
        requireView().findViewById<RecyclerView>(R.id.universes_rv).setHasFixedSize(true)
    }

    /**
     * position is ignored; only the item's poiId reaches the listener.
     */
    override fun onClickPOIItemModel(position: Int, item: POIItemModel) {
        listener?.onClickPOIItem(item.poiId)
    }

    companion object {
        private const val TAG = "POIsFragment"
    }
}
