/*
 * A map zone made of an id, name, tags, display color and polygonal shape, with geometry queries
 * run against the shape's points. isInsideZone uses an even-odd ray test on the shape's x and y
 * arrays. getDistanceToPoint takes the nearest edge distance and makes it negative inside the
 * zone. getClosestPointOutsideZone projects an inside point onto the nearest edge, which
 * findClosestSegment finds. All of these read shape directly, so it must be set.
 */
package com.elderex.indoorlocation.implementation;

import android.graphics.Color;
import android.util.Log;
import android.util.Pair;

import com.elderex.indoorlocation.ElderexPoint;
import com.elderex.indoorlocation.implementation.util.GeoMath;

import java.util.List;

public class ElderexZone implements com.elderex.indoorlocation.ElderexZone {

    public static final String TAG = ElderexZone.class.getName();

    /**
     * These fields are public and filled directly by ElderexZone$$JsonObjectMapper.
     */
    public int id;

    public String name;

    public List<String> tags;

    public ElderexShape shape;

    public String color;

    public ElderexZone() {
    }

    public static int[] getListOfIds(List<com.elderex.indoorlocation.ElderexZone> list) {
        int[] result = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            result[i] = list.get(i).getId();
        }
        return result;
    }

    protected ElderexShape getShape() {
        return shape;
    }

    /**
     * Equality compares only the exact class, name and id. Tags, shape and color do not take part.
     */
    public boolean equals(final Object o) {
        if (o == null)
            return false;
        if (getClass() != o.getClass())
            return false;
        final ElderexZone other = (ElderexZone) o;
        return this.name.equals(other.name) && this.id == other.id;
    }

    /**
     * Inside points are projected perpendicularly onto the line through the nearest edge, and
     * outside points are returned unchanged. Example: edge (0,0)-(10,0) and point (3,2) give k =
     * (0*3 - 10*2) / (0 + 100) = -0.2, so x = 3 and y = 2 + (-0.2)*10 = 0, which is the point
     * (3,0) on the edge.
     */
    public ElderexPoint getClosestPointOutsideZone(ElderexPoint point) {
        if (isInsideZone(point)) {
            Pair<ElderexPoint, ElderexPoint> closestSegmentPoints = findClosestSegment(point);
            double x1 = closestSegmentPoints.first.x;
            double y1 = closestSegmentPoints.first.y;
            double x2 = closestSegmentPoints.second.x;
            double y2 = closestSegmentPoints.second.y;
            double x0 = point.x;
            double y0 = point.y;

            // Calculation closest point outside zone
            double k = ((y2 - y1) * (x0 - x1) - (x2 - x1) * (y0 - y1)) / (Math.pow((y2 - y1), 2.0d) + Math.pow((x2 - x1), 2.0d));
            Double x = x0 - k * (y2 - y1);
            Double y = y0 + k * (x2 - x1);
            point = new ElderexPoint(x, y);
        }
        return point;
    }

    @Override
    public int getColor() {
        if (color == null) {
            return Color.argb(0, 0, 0, 0);
        } else {
            try {
                // Expects "r,g,b,a" with a as a fraction: "255,0,0,0.5" gives alpha (int) 127.5 =
                // 127. Too few parts or any unparsable value falls back to transparent.
                String[] values = color.split(",");
                double alpha = Double.parseDouble(values[3]);
                return Color.argb((int) (alpha * 255.0), Integer.parseInt(values[0]), Integer.parseInt(values[1]), Integer.parseInt(values[2]));
            } catch (Exception ex) {
                Log.e(TAG, "Wrong format of the color property. Please check map settings on the Elderex Manager website.");
                return Color.argb(0, 0, 0, 0);
            }
        }
    }

    @Override
    public List<ElderexPoint> getCoordinates() {
        return shape.getPoints();
    }

    @Override
    public double getDistanceToPoint(ElderexPoint point) {
        // Double.MAX_VALUE marks that no edge has been measured yet. It remains only when the
        // shape has no points or all points are equal, and it is then returned unsigned.
        double distance = Double.MAX_VALUE;
        List<ElderexPoint> points = shape.getPoints();
        for (int i = 0; i < points.size(); i++) {
            ElderexPoint p1 = points.get(i);
            // The modulo closes the ring with the edge from the last point back to the first.
            ElderexPoint p2 = points.get((i + 1) % points.size());
            if (!p1.equals(p2)) {
                double distanceSegment = distanceToSegment(point, p1, p2);
                if (distance == Double.MAX_VALUE || distance > distanceSegment) {
                    distance = distanceSegment;
                }
            }
        }

        if (distance != Double.MAX_VALUE && isInsideZone(point)) {
            return 0 - distance;
        } else {
            return distance;
        }
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<String> getTags() {
        return tags;
    }

    /**
     * Computing if point is inside or outside zone
     * @param point the point to test
     * @return true if point is inside the zone, false if point is outside the zone
     */
    public boolean isInsideZone(ElderexPoint point) {

        double[] xs = shape.getXs();
        double[] ys = shape.getYs();
        double x = point.x;
        double y = point.y;
        boolean inside = false;

        int loopEnd;
        // "polygon" walks all n points, with a closing edge from the last point to the first. Any
        // other type leaves the last point out, so the edges close from point n-2 back to point 0.
        if (shape.getType().equals("polygon")) {
            loopEnd = shape.getPoints().size();
        } else {
            loopEnd = shape.getPoints().size() - 1;
        }

        for (int i = 0, j = loopEnd - 1; i < loopEnd; j = i++) {
            // An edge counts when it straddles the horizontal line through y, with a vertex on the
            // line treated as above it, and when some end lies at or left of x. The crossing's x
            // then decides the toggle. Example: square (0,0),(10,0),(10,10),(0,10) and point
            // (5,5). Only the x=10 and x=0 edges straddle, and only the crossing at 0 lies left,
            // so inside ends true.
            if ((ys[i] < y && ys[j] >= y || ys[j] < y && ys[i] >= y) && (xs[i] <= x || xs[j] <= x)) {
                inside ^= (xs[i] + (y - ys[i]) / (ys[j] - ys[i]) * (xs[j] - xs[i]) < x);
            }
        }
        return inside;
    }

    public ElderexZone(int id, String name, List<String> tags, ElderexShape shape) {
        this.id = id;
        this.name = name;
        this.tags = tags;
        this.shape = shape;
    }

    /**
     * Returns the shortest Euclidean distance from point to segment p1-p2. For p1 (0,0), p2 (10,0)
     * and point (-3,4), t is -0.3, so the distance is measured to p1 and equals 5.
     */
    private static double distanceToSegment(ElderexPoint point, ElderexPoint p1, ElderexPoint p2) {
        double x1 = p1.x;
        double y1 = p1.y;
        double x2 = p2.x;
        double y2 = p2.y;
        double x0 = point.x;
        double y0 = point.y;
        double dx = x2 - x1;
        double dy = y2 - y1;

        if (dx == 0 && dy == 0) {
            // It's a point not a line segment.
            return GeoMath.euclideanDistance(point, p1);
        } else {
            // Calculate the t that minimizes the distance.
            double t = ((x0 - x1) * dx + (y0 - y1) * dy) / (dx * dx + dy * dy);

            // See if this represents one of the segment's
            // end points or a point in the middle.
            if (t < 0) {
                return GeoMath.euclideanDistance(point, p1);
            } else if (t > 1) {
                return GeoMath.euclideanDistance(point, p2);
            } else {
                return GeoMath.euclideanDistance(point, new ElderexPoint(x1 + t * dx, y1 + t * dy));
            }
        }
    }

    public ElderexZone(int id, String name, List<String> tags, ElderexShape shape, String color) {
        this.id = id;
        this.name = name;
        this.tags = tags;
        this.shape = shape;
        this.color = color;
    }

    /**
     * The tags list and shape are shared with otherZone by reference, so a change to either shows
     * in both zones.
     */
    public ElderexZone(ElderexZone otherZone) {
        this.id = otherZone.getId();
        this.name = otherZone.getName();
        this.tags = otherZone.getTags();
        this.shape = otherZone.getShape();
        this.color = otherZone.color;
    }

    /**
     * Ties keep the earlier edge because only a strictly smaller distance replaces it. The final
     * edge runs from the first point to the last, and with no points both ends of the pair are
     * null.
     */
    private Pair<ElderexPoint, ElderexPoint> findClosestSegment(ElderexPoint point) {
        ElderexPoint minDistanceSegmentPoint1 = null;
        ElderexPoint minDistanceSegmentPoint2 = null;
        double minDistanceToSegment = 0.0d;
        for (int i = 0; i < shape.getPoints().size(); i++) {
            ElderexPoint p1;
            ElderexPoint p2;
            if (i + 1 < shape.getPoints().size()) {
                // Segment between two following points
                p1 = shape.getPoints().get(i);
                p2 = shape.getPoints().get(i + 1);
            } else {
                // Last segment between last and first points
                p1 = shape.getPoints().get(0);
                p2 = shape.getPoints().get(i);
            }
            if (i == 0) {
                minDistanceToSegment = distanceToSegment(point, p1, p2);
                minDistanceSegmentPoint1 = p1;
                minDistanceSegmentPoint2 = p2;
            } else {
                double currentDistanceToSegment = distanceToSegment(point, p1, p2);
                if (minDistanceToSegment > currentDistanceToSegment) {
                    minDistanceToSegment = currentDistanceToSegment;
                    minDistanceSegmentPoint1 = p1;
                    minDistanceSegmentPoint2 = p2;
                }
            }
        }

        return new Pair<>(minDistanceSegmentPoint1, minDistanceSegmentPoint2);
    }
}
