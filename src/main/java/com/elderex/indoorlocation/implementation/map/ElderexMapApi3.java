package com.elderex.indoorlocation.implementation.map;

import com.elderex.indoorlocation.implementation.navgraph.ElderexNavGraphApi3;

/**
 * <p>ElderexMapApi3 contains map data in v3 format.</p>
 * 
 * @see ElderexMap
 */
public class ElderexMapApi3 extends ElderexMap {
    public ElderexNavGraphApi3 nav_graph;

    /**
     * Exposes the v3 navigation graph through the generic navigation graph field.
     */
    @Override
    void onParsed() {
        // Copied before super.onParsed() so the base hook sees the graph; stays null when the JSON
        // had no "navigation_graph" key.
        this.navigation_graph = nav_graph;
        super.onParsed();
    }

}
