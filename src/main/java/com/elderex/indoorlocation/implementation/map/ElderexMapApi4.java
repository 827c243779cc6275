package com.elderex.indoorlocation.implementation.map;

import com.elderex.indoorlocation.implementation.navgraph.ElderexNavGraphApi4;

/**
 * <p>ElderexMapApi4 contains map data in v4 format.</p>
 * 
 * @see ElderexMap
 */
public class ElderexMapApi4 extends ElderexMap {
    public ElderexNavGraphApi4 nav_graph;

    /**
     * Exposes the v4 navigation graph through the generic navigation graph field.
     */
    @Override
    void onParsed() {
        // Copied before super.onParsed() so the base hook sees the graph; stays null when the JSON
        // had no "navigation_graph" key.
        this.navigation_graph = nav_graph;
        super.onParsed();
    }

}
