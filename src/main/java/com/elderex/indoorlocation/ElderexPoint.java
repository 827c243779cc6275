package com.elderex.indoorlocation;

import com.elderex.indoorlocation.implementation.util.GeoMath;

/**
 * Class defining Point in 2D Cartesian coordinate system
 */
public class ElderexPoint {
    /**
     * Value on X axis
     */
    public double x;
    /**
     * Value on Y axis
     */
    public double y;

    /**
     * Constructor
     * @param x X value
     * @param y Y value
     */
    public ElderexPoint(Double x, Double y) {
        // Both arguments are unboxed, so a null x or y throws NullPointerException.
        this.x = x;
        this.y = y;
    }

    /**
     * Creates a point at position (0,0)
     */
    public ElderexPoint() {
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ElderexPoint other = (ElderexPoint) obj;

        // Uses near-equality at precision 8 through GeoMath, not exact comparison.
        return GeoMath.almostEqual(this.x, other.x, 8)
                && GeoMath.almostEqual(this.y, other.y, 8);
    }

    /**
     * Moves a point by given deltaX and deltaY
     * @param deltaX Delta value added to x
     * @param deltaY Delta value added to y
     */
    public void move(double deltaX, double deltaY) {
        // Changes this point in place, so any holder of it, such as a ElderexPosition, sees the
        // move.
        this.x += deltaX;
        this.y += deltaY;
    }

    @Override
    public String toString(){
        return "("+x+", "+y+")";
    }


}
