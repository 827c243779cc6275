/*
 * Holds one directed edge: vertex names read from JSON, plus the target vertex and distance weight
 * set when the graph is built.
 */
package com.elderex.indoorlocation.implementation.navgraph;

public class Edge {

    public String from;
    public String to;
    public Vertice targetVertice;
    public double weight;

    public Edge() {

    }

    public Edge(Vertice targetVertice, Double weight) {
        this.targetVertice = targetVertice;
        this.weight = weight;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        Edge e = (Edge) obj;
        // Two edges are equal when they lead to an equal vertex at the same weight, and their
        // source names are ignored.
        return (targetVertice.equals(e.targetVertice) && (weight == e.weight));
    }

    public Double weight() {
        return weight;
    }
}
