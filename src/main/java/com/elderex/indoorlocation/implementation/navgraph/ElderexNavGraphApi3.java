/*
 * Builds a directed graph on a background thread: vertices indexed by name, each edge weighted by
 * straight-line distance, then the input lists dropped and graphReady set.
 */
package com.elderex.indoorlocation.implementation.navgraph;

import com.elderex.indoorlocation.implementation.util.GeoMath;

import java.util.HashMap;
import java.util.List;

public class ElderexNavGraphApi3 extends NavGraph {

    public List<Edge> edges;
    public List<Vertice> vertices;


    void buildGraph() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                verticesMap = new HashMap<>();

                for (Vertice v : vertices) {
                    // A later vertex with the same name replaces an earlier one.
                    verticesMap.put(v.name, v);
                }

                for (Edge e : edges) {
                    Vertice from = getVertice(e.from);
                    Vertice to = getVertice(e.to);


                    // weight is euclidean distance between the from and to vertice
                    e.weight = GeoMath.euclideanDistance(from.location(), to.location());
                    e.targetVertice = getVertice(e.to);

                    // Only the source vertex gets the edge, so a two-way link needs one edge in
                    // each direction in the JSON.
                    from.addEdge(e);
                }
                vertices.clear();
                vertices = null;
                edges.clear();
                edges = null;

                graphReady = true;

            }
        });
        t.start();
    }
}
