package com.elderex.indoorlocation.implementation.util;

import com.elderex.indoorlocation.ElderexCoordinates2D;
import com.elderex.indoorlocation.ElderexPoint;

public class GeoMath {

    /**
     * Rounds off value to desired precision
     * @param value value to be rounded
     * @param decimalPlaces number of desired decimal places to be left
     * @return rounded value
     */
    public static double roundToDecimals(double value, int decimalPlaces) throws IllegalArgumentException {
        // Scale, round, unscale: 3.14159 with 2 places becomes 314.159, then 314, then 3.14.
        // Halves round up, toward positive infinity. Products beyond the long range saturate at
        // Long.MAX_VALUE.
        if (decimalPlaces < 0) throw new IllegalArgumentException();
        long factor = (long) Math.pow(10, decimalPlaces);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    /**
     * Calculates Euclidean Distance between two points in Cartesian plane (in meters)
     * @param a Point in Cartesian coordinate system
     * @param b Point in Cartesian coordinate system
     * @return Value representing euclidean distance between given points
     */
    public static double euclideanDistance(ElderexPoint a, ElderexPoint b) {
        // For example, (0,0) to (3,4) gives 5.
        return Math.sqrt(Math.pow((a.x - b.x), 2) + Math.pow((a.y - b.y), 2));
    }

    /**
     * Calculates distance according to coordinates (coordinates datum: WGS84). Result in meters.
     * @param a
     * @param b
     * @return Distance in meters or null when no calculation could be performed for given input
     */
    public static Double haversineDistance(ElderexCoordinates2D a, ElderexCoordinates2D b) {
        //radius of Earth in meters
        final double EARTH_RADIUS = 6378137.298257223;
        // Null input gives null rather than an exception. Math.sin and Math.cos take radians, so
        // both latitudes and longitudes must be in radians here.
        if (a != null && b != null) {
            double dlatitude = b.getLatitude() - a.getLatitude();
            double dlongitude = b.getLongitude() - a.getLongitude();
            double tmp = Math.sin(dlatitude/2) * Math.sin(dlatitude/2) + Math.cos(a.getLatitude()) * Math.cos(b.getLatitude()) * Math.sin(dlongitude/2) * Math.sin(dlongitude/2);
            double delta = 2 * Math.atan2(Math.sqrt(tmp), Math.sqrt(1-tmp));
            return delta * EARTH_RADIUS;
        } else {
            return null;
        }
    }

    /**
     * Finds destination point given distance and bearing starting from start.point.
     * @param start Initial coordinates
     * @param distance Displacement distance in meters
     * @param bearing Bearing in radians
     * @return Coordinates of the destination point
     */
    public static ElderexCoordinates2D destinationPoint(ElderexCoordinates2D start, double distance, double bearing) {
        // Angular distance is distance divided by the radius, so 1000 m gives about 1.568e-4 rad.
        // The returned latitude and longitude are in radians.
        ElderexCoordinates2D startRad = start.toRadians();
        double dlatitude = distance / 6378137.298257223;
        double latitude2 = Math.asin(Math.sin(startRad.getLatitude()) * Math.cos(dlatitude)
                + Math.cos(startRad.getLatitude()) * Math.sin(dlatitude) * Math.cos(bearing));
        double longitude2 = startRad.getLongitude() +
                Math.atan2(Math.sin(bearing) * Math.sin(dlatitude) * Math.cos(startRad.getLatitude()),
                        Math.cos(dlatitude) - Math.sin(startRad.getLatitude()) * Math.sin(latitude2));
        return new ElderexCoordinates2D(latitude2, longitude2);
    }

    /**
     * Calculates probability from normal distribution (Gausian distribution) given X, mean and standard deviation.
     * @param X X
     * @param mean mean
     * @param stdDeviation standard deviation
     * @return PDF mass at point under distribution
     */
    public static double normalPdf (double X, double mean, double stdDeviation) {
        // At X = mean, the result is 1/(stdDeviation*sqrt(2*PI)), about 0.399 for stdDeviation 1.
        // stdDeviation must be greater than 0.
        return ( 1 / Math.sqrt(2 * Math.PI * stdDeviation * stdDeviation) ) * Math.exp( -( (X-mean) * (X-mean) ) / ( 2 * stdDeviation * stdDeviation));
    }

    /**
     * Tests two values for near equality using given precision
     * @param a value to be tested
     * @param b value to be tested
     * @param precision precision of the test (a and b are equal if they are at most 1*10^(-precision) units apart). Given value
     *           should be > 0.
     * @return True if both values are "the same" within stated precision margin or false if not.
     */
    public static boolean almostEqual(double a, double b, int precision) {
        // precision 3 gives epsilon 0.001, so 1.0005 and 1.0 count as equal. A negative precision
        // widens epsilon, so -1 gives 10.
        double epsilon = Math.pow(10, -precision);
        return ( Math.abs(a - b) <= epsilon );
    }

}
