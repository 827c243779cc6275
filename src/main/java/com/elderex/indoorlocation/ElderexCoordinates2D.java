package com.elderex.indoorlocation;

import com.elderex.indoorlocation.implementation.util.GeoMath;

/**
 * This class represents a position in geographic coordinates system (latitude, longitude)
 */
public class ElderexCoordinates2D {

    /**
     * The unit follows the radians flag. Nothing checks the range.
     */
    protected double latitude;
    protected double longitude;
    /**
     * Whether the coordinates are in radians - by default coordinates are represented in radians
     */
    protected boolean radians = true;

    /**
     * Leaves (0, 0) with radians true. The JSON mapper starts from this and then fills in fields.
     */
    public ElderexCoordinates2D(){

    }

    /**
     * Implicit constructor
     * @param lat
     * @param lon
     */
    public ElderexCoordinates2D(double lat, double lon){
        // radians keeps its default of true, so values given here are taken as radians.
        this.latitude = lat;
        this.longitude = lon;
    }

    /**
     * Explicit constructor
     * @param lat
     * @param lon
     * @param isRadians Specifier of internal double representation
     */
    public ElderexCoordinates2D(double lat, double lon, boolean isRadians){
        this.latitude = lat;
        this.longitude = lon;
        radians = isRadians;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ElderexCoordinates2D other = (ElderexCoordinates2D) obj;

        // Uses near-equality at precision 8 through GeoMath rather than exact ==. Coordinates held
        // in different units never compare equal, even for the same place.
        return (GeoMath.almostEqual(this.latitude, other.latitude, 8)
                && GeoMath.almostEqual(this.longitude, other.longitude, 8)
                && this.radians == other.radians);
    }

    /**
     * Latitude
     * @return Latitude
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * Longitude
     * @return Longitude
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * Helper method converting position coordinates to degrees representation
     * @return ElderexCoordinates2D with position coordinates in degrees
     */
    public ElderexCoordinates2D toDeg() {
        // For example, (π/2, π) in radians becomes (90, 180) in degrees. A new object is returned
        // even when no conversion is needed.
        if(radians){
            return new ElderexCoordinates2D(latitude*180/Math.PI, longitude*180/Math.PI, false);
        } else {
            return new ElderexCoordinates2D(latitude, longitude, false);
        }
    }

    /**
     * Helper method converting position to radians representation
     * @return ElderexCoordinates2D with position coordinates in radians
     */
    public ElderexCoordinates2D toRadians(){
        if(!radians){
            return new ElderexCoordinates2D(latitude*Math.PI/180,longitude*Math.PI/180,true);
        } else {
            return new ElderexCoordinates2D(latitude, longitude, true);
        }
    }

    @Override
    public String toString(){
        return "("+latitude+", "+longitude+")";
    }
}
