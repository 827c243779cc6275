/*
 * Holds the search state PathFinder keeps for one vertex during A*: the path cost from the start,
 * the heuristic estimate to the goal, and a parent link. SearchNodeComparator orders the fringe
 * queue by getTotalCost, and following the parent links back from the goal node rebuilds the path.
 */
package com.elderex.indoorlocation.implementation.navgraph.search;

import com.elderex.indoorlocation.implementation.navgraph.Vertice;

/**
 *  The objects of this class are used during search as a search node.
 */

public class SearchNode {
    private double cost;
    private Vertice vertice;
    private double heuristic;

    private SearchNode parent;

    public SearchNode(Vertice v, double cost, double heuristic) {
        this.vertice = v;
        this.cost = cost;
        this.heuristic = heuristic;
    }

    /**
     * Changing the cost or heuristic does not reorder a PriorityQueue holding this node, so
     * PathFinder removes the node before these setters and adds it again after.
     */
    public void setCost(double cost) {
        this.cost = cost;
    }

    public double getTotalCost() {
        return cost+heuristic;
    }

    public double getCost() {
        return cost;
    }

    public String getVertexName() {return vertice.name; }
    public Vertice getVertice() {
        return vertice;
    }

    public SearchNode getParent() {
        return parent;
    }

    public void setHeuristic(double heuristic) {
        this.heuristic = heuristic;
    }

    public void setParent(SearchNode parent) {
        this.parent = parent;
    }

}
