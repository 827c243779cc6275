/*
 * Answers routing queries over a vertex map that subclasses fill on a background thread, and
 * isGraphFullyReady reports when that fill is done. path snaps both positions to their nearest
 * vertex by a linear scan, gets the route from PathFinder, and turns it into a list of points.
 */
package com.elderex.indoorlocation.implementation.navgraph;

import com.elderex.indoorlocation.ElderexPoint;
import com.elderex.indoorlocation.implementation.navgraph.search.PathFinder;
import com.elderex.indoorlocation.implementation.util.GeoMath;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NavGraph {

    /**
     * Keyed by vertex name; subclasses assign a new map when they build the graph.
     */
    public Map<String, Vertice> verticesMap;
    protected boolean graphReady = false;

    protected Vertice getVertice(String name) {
        return verticesMap.get(name);
    }

    public double calcEuclideanDistance(Vertice a, Vertice b) {
        return GeoMath.euclideanDistance(a.location(), b.location());
    }

    /**
     * The id must be a key of verticesMap. The result lists the targets of that vertex's outgoing
     * edges.
     */
    public List<Vertice> getAdjacentVertices(String id) {

        List<Vertice> adjacentVerticesList = new ArrayList<>();
        for(Edge e : verticesMap.get(id).getEdgesMap().values()) {
            adjacentVerticesList.add(e.targetVertice);
        }
        return adjacentVerticesList;
    }

    public ElderexPoint getClosestVerticePosition(ElderexPoint position) {
        Vertice closestVertice = findClosestVertice(position);
        if (closestVertice != null) {
            return closestVertice.location();
        }
        else {
            return null;
        }
    }

    public boolean isGraphFullyReady() {
        return graphReady;
    }

    public List<ElderexPoint> path(ElderexPoint srcPosition, ElderexPoint dstPosition) {

        Vertice srcVertice = findClosestVertice(srcPosition);
        Vertice dstVertice = findClosestVertice(dstPosition);

        List<ElderexPoint> path = null;
        if (srcVertice != null  &&  dstVertice != null) {
            // A null result from the path finder leaves the whole path null.
            List<Vertice> pathVertice = findPath(srcVertice, dstVertice);
            if (pathVertice != null) {
                path = new ArrayList<>();
                // The start position is prepended only when it differs from the snapped vertex.
                // The destination itself is never appended, so the path ends at the vertex nearest
                // to it.
                if (!srcPosition.equals(srcVertice.location())) {
                    // first do line navigation to closest vertice
                    path.add(srcPosition);
                }
                // just now start the graph navigation
                for (Vertice v : pathVertice) {
                    path.add(v.location());
                }
            }
        }
        return path;
    }


    private List<Vertice> findPath(Vertice srcVertice, Vertice dstVertice) {
        return PathFinder.findPath(this, srcVertice, dstVertice);
    }


    private Vertice findClosestVertice(ElderexPoint position) {
        Vertice closestVertice = null;
        double closestDistance = Double.MAX_VALUE;
        for(Vertice v : verticesMap.values()) {
            double d = GeoMath.euclideanDistance(position, v.location());
            // The first vertex is always taken, so a non-empty map always yields a vertex. An
            // empty map yields null, and then path and getClosestVerticePosition return null.
            if (closestDistance == Double.MAX_VALUE  ||  d < closestDistance) {
                closestVertice = v;
                closestDistance = d;
            }
        }
        return closestVertice;
    }

}
