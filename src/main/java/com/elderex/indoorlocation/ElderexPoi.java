/*
 * Gives a POI both as geographical coordinates and as a map point, along with its type and
 * payload.
 */
package com.elderex.indoorlocation;

/**
 * A point of interest of a map.
 */
public interface ElderexPoi {
    ElderexCoordinates2D getGeographicalPosition();

    ElderexPoiPayload getPayload();

    ElderexPoint getPosition();

    String getType();
}
