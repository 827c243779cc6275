/*
 * Ties one point in map-image pixels to its latitude and longitude.
 */
package com.elderex.indoorlocation.implementation.coordinates;

import com.elderex.indoorlocation.ElderexCoordinates2D;
import com.elderex.indoorlocation.ElderexPoint;

public class ElderexGeoAnchor {

    public double lat;
    public double lon;
    public double x;
    public double y;

    /**
     * Null until deriveCoordinates runs or the two-argument constructor sets it; it holds radians
     * when derived from lat and lon.
     */
    private ElderexCoordinates2D geoCoordinates;
    private ElderexPoint pixelPoint;

    public ElderexGeoAnchor() {
    }

    void deriveCoordinates() {
        // Degrees to radians: lat 45 becomes 45·π/180 ≈ 0.785.
        geoCoordinates = new ElderexCoordinates2D(lat * Math.PI / 180, lon * Math.PI / 180);
        pixelPoint = new ElderexPoint(x, y);
    }

    public ElderexCoordinates2D coordinates() {
        return geoCoordinates;
    }

    public ElderexPoint point2D() {
        return pixelPoint;
    }

    public ElderexGeoAnchor(ElderexCoordinates2D geoCoordinates, ElderexPoint pixelPoint){
        this.geoCoordinates = geoCoordinates;
        this.pixelPoint = pixelPoint;
    }

    @Override
    public String toString() {
        // Latitude and longitude print in whatever unit geoCoordinates holds, which is radians
        // after deriveCoordinates.
        return "lat: " + geoCoordinates.getLatitude()+"\n"+" lon: " + geoCoordinates.getLongitude()+"\n"+" x: " + pixelPoint.x+"\n"+" y: " + pixelPoint.y;
    }
}
