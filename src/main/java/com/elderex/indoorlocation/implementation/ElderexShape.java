/*
 * Holds a zone outline as raw coordinate pairs plus a type string. From these it derives a point
 * list and parallel x and y arrays that the geometry code reads. The derived data exists only
 * after buildCoordinateArrays runs, which both the JSON mapper and the point-list constructor
 * call.
 */
package com.elderex.indoorlocation.implementation;

import com.elderex.indoorlocation.ElderexPoint;

import java.util.ArrayList;
import java.util.List;

public class ElderexShape {
    public List<Double[]> coordinates;
    public String type;
    private List<ElderexPoint> points;
    private double[] xs;
    private double[] ys;

    public ElderexShape() {
    }

    protected List<ElderexPoint> getPoints() {
        return points;
    }

    void buildCoordinateArrays() {
        points = new ArrayList<>();
        // A missing coordinates list, or a pair stored as null, adds no point.
        for (Double[] coordinate : coordinates != null ? coordinates : new ArrayList<Double[]>()) {
            if (coordinate == null) continue;
            // Only the first two values of each pair are used; any further values are ignored.
            ElderexPoint point = new ElderexPoint(coordinate[0], coordinate[1]);
            points.add(point);
        }

        // xs[i] and ys[i] match points.get(i), so index-based loops over any of the three agree.
        xs = new double[points.size()];
        for (int i = 0; i < points.size(); i++) {
            xs[i] = points.get(i).x;
        }

        ys = new double[points.size()];
        for (int i = 0; i < points.size(); i++) {
            ys[i] = points.get(i).y;
        }
    }

    protected double[] getXs() {
        return xs;
    }

    protected double[] getYs() {
        return ys;
    }

    protected String getType() {
        return type;
    }

    /**
     * The points become the coordinates, from which buildCoordinateArrays builds points, xs and ys.
     */
    public ElderexShape(String type, List<ElderexPoint> points) {
        this.type = type;
        this.coordinates = new ArrayList<>();
        for (ElderexPoint point : points) coordinates.add(new Double[]{point.x, point.y});
        buildCoordinateArrays();
    }

}
