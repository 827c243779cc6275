package com.elderex.indoorlocation.implementation.navgraph.search;

import com.elderex.indoorlocation.implementation.navgraph.NavGraph;
import com.elderex.indoorlocation.implementation.navgraph.Vertice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Stack;

/**
 * This class is an implementation of A* search algorithm
 */

public class PathFinder {

    /**
     * Returns the vertices from start to end, both included, or null when end cannot be reached.
     * Nodes are keyed by vertex name, so two vertices with the same name count as one node. If
     * start equals end, the result is just [start].
     */
    public static List<Vertice> findPath(NavGraph graph, Vertice start, Vertice end) {
        // This map mirrors fringeQueue by name and gives membership checks the priority queue
        // lacks. Both must always be added to and removed from together.
        Map<String, SearchNode> fringe = new HashMap<>();
        PriorityQueue<SearchNode> fringeQueue = new PriorityQueue<>(20, new SearchNodeComparator());
        Map<String,SearchNode> closed = new HashMap<>();

        // The start node has cost g = 0 and total cost f equal to its straight-line distance to
        // end.
        SearchNode v = new SearchNode(start, 0, graph.calcEuclideanDistance(start,end));
        fringe.put(start.name, v);
        fringeQueue.add(v);

        SearchNode u;

        // The loop ends in one of two ways: it reaches end, leaving u as the goal node, or it
        // empties the fringe, leaving u null.
        while (true) {
            //fringe exhausted without reaching the goal - no path
            if (fringe.size() <= 0) {
                u = null;
                break;
            }
            //Take the node with the lowest cost from the fringe
            u = fringeQueue.poll();
            //and remove it from queue
            fringe.remove(u.getVertexName());

            //if the node is a goal node we break search
            if (u.getVertexName().equals(end.name)) {
                // The goal is tested when a node leaves the fringe, not when it is first
                // generated, so a cheaper route found meanwhile can still replace its parent.
                break;
            }

            //mark this node as visited
            closed.put(u.getVertexName(), u);

            //for each unvisited successor of u
            for (Vertice successor : graph.getAdjacentVertices(u.getVertexName())) {
                //if we processed this vertex - we skip it
                if (closed.get(successor.name) != null)
                    continue;
                //we calculate cost of reaching this successor
                double cost = u.getCost() + graph.calcEuclideanDistance(u.getVertice(), successor);

                //if the node is not in the fringe
                SearchNode search = fringe.get(successor.name);
                if (search == null) {
                    //calculate its heuristic h()
                    double heuristics = graph.calcEuclideanDistance(successor,end);
                    //create a new search node
                    SearchNode searchNode = new SearchNode(successor,cost, heuristics);
                    //set its parent
                    searchNode.setParent(u);
                    //put node in the fringe queue (this queue will be ordered according to the lowest cost(priority))
                    fringe.put(successor.name, searchNode);
                    fringeQueue.add(searchNode);
                } else {
                    //check if newly calculated cost g() is lower than current cost g() for this node
                    if (cost < search.getCost()) {
                        fringeQueue.remove(search);
                        //set new parent for the node
                        search.setParent(u);
                        //set new cost for the node
                        search.setCost(cost);
                        //set new heuristic for the node
                        search.setHeuristic(graph.calcEuclideanDistance(successor,end));
                        //queue it again under its new cost
                        fringeQueue.add(search);
                    }
                }
            }

        }

        //if u is node to construct path
        if (u != null) {
            //construct path
            Stack<Vertice> path = new Stack<>();
            // Parent links run from end back to start, and the stack reverses them. A chain
            // E->C->A yields [A, C, E] in orderedPath.
            List<Vertice> orderedPath = new ArrayList<>();
            path.push(u.getVertice());
            SearchNode parent = u.getParent();
            while (parent != null) {
                path.push(parent.getVertice());
                parent = parent.getParent();
            }
            while (path.size() > 0) {
                orderedPath.add(path.pop());
            }
            return orderedPath;
        }
        else
          return null;
    }

}
