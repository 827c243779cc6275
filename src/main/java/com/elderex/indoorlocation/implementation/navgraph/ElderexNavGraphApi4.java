/*
 * Builds an undirected graph on a background thread: each coordinate pair becomes a vertex named
 * by its list position, and each index pair links two vertices both ways at their straight-line
 * distance.
 */
package com.elderex.indoorlocation.implementation.navgraph;

import com.elderex.indoorlocation.implementation.util.GeoMath;

import java.util.HashMap;
import java.util.List;

public class ElderexNavGraphApi4 extends NavGraph {

    public List<Integer[]> edgesVerticesIndexes;
    public List<Double[]> verticesCoords;


    void buildGraph() {

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // vertices have no names, name them by their index and store them on a map
                verticesMap = new HashMap<>();
                int verticeIndex = 0;
                for (Double[] vertCoord : verticesCoords) {
                    String vName = String.valueOf(verticeIndex);
                    // Position 0 of each pair is taken as x and position 1 as y.
                    verticesMap.put(vName, new Vertice(vName, vertCoord[0], vertCoord[1]));
                    verticeIndex++;
                }

                for (Integer[] vertsIndexes : edgesVerticesIndexes) {
                    String fromVertName = String.valueOf(vertsIndexes[0]);
                    String toVertName = String.valueOf(vertsIndexes[1]);

                    Vertice from = getVertice(fromVertName);
                    Vertice to = getVertice(toVertName);

                    // weight is euclidean distance between the from and to vertice
                    Double weight = GeoMath.euclideanDistance(from.location(), to.location());
                    // Two directed edges with the same weight make the link usable both ways. For
                    // the pair [0,2], vertex 0 gains an edge to 2 and vertex 2 gains one to 0. A
                    // repeated pair replaces the earlier edge, because edges are keyed by target
                    // name.
                    Edge e0 = new Edge(to, weight);
                    Edge e1 = new Edge(from, weight);

                    from.addEdge(e0);
                    to.addEdge(e1);
                }

                graphReady = true;

            }
        });
        t.start();

    }
}
