/*
 * A zone's outline is a list of map points; the zone also has an int id and an int color.
 */
package com.elderex.indoorlocation;

import java.util.List;

/**
 * A named zone of a map, a polygon with tags.
 */
public interface ElderexZone {
    int getColor();

    List<ElderexPoint> getCoordinates();

    double getDistanceToPoint(ElderexPoint point);

    int getId();

    String getName();

    List<String> getTags();
}
