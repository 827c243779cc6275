/*
 * A graph node with a name, a position point and outgoing edges keyed by target name, plus a cost
 * that compareTo uses for ordering.
 */
package com.elderex.indoorlocation.implementation.navgraph;

import com.elderex.indoorlocation.ElderexPoint;

import java.util.HashMap;
import java.util.Map;

public class Vertice implements Comparable<Vertice> {

    /**
     * Starts at positive infinity, so an untouched vertex sorts after any vertex with a finite
     * cost.
     */
    private double cost = Double.POSITIVE_INFINITY;
    private Map<String, Edge> edges;
    public String name;
    public double x;
    public double y;
    private ElderexPoint position;

    /**
     * A vertex built this way has no position and no edge map until initialize is called.
     */
    public Vertice() {
    }

    void initialize() {
        position = new ElderexPoint(x, y);
        edges = new HashMap<>();
    }

    public Vertice(String name, Double x, Double y) {
        this.name = name;
        this.position = new ElderexPoint(x, y);
        edges = new HashMap<>();
    }

    public void addEdge(Edge edge) {
        // Keying by target name keeps at most one edge per target, so a second edge to the same
        // vertex replaces the first.
        edges.put(edge.targetVertice.name, edge);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        Vertice v = (Vertice) obj;
        return name.equals(v.name) && position.equals(v.position);
    }

    public Map<String, Edge> getEdgesMap() {
        return edges;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    public ElderexPoint location() {
        return this.position;
    }

    @Override
    public int compareTo(Vertice otherVertex) {
        return Double.compare(this.cost, otherVertex.cost);
    }
}
