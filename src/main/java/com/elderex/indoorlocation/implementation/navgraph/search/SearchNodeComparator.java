package com.elderex.indoorlocation.implementation.navgraph.search;

import java.util.Comparator;

/**
 * Custom comparator implementation. It compares two SearchNode objects so the one with lower cost is first
 */

public class SearchNodeComparator implements Comparator<SearchNode> {
    /**
     * Sorts ascending by total cost, so the priority queue polls the cheapest node first. Ties
     * return 0.
     */
    @Override
    public int compare(SearchNode o1, SearchNode o2) {
        if (o1.getTotalCost() < o2.getTotalCost())
            return -1;
        if (o1.getTotalCost() > o2.getTotalCost())
            return 1;
        else
            return 0;
    }
}
