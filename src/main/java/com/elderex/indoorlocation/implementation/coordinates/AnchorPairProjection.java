package com.elderex.indoorlocation.implementation.coordinates;

import com.elderex.indoorlocation.ElderexCoordinates2D;
import com.elderex.indoorlocation.ElderexPoint;
import com.elderex.indoorlocation.implementation.util.GeoMath;

/**
 * An AnchorPair contains two locations defined on the map. They are
 * identified as two pixel positions, found in the image file of the map, and
 * two geo positions, found by the latitude and longitudes.
 * <p/>
 * This class maps image pixel x and y positions into
 * geo latitude and longitude using the following steps.
 * Ty: the y axis is scaled to get a uniform grid.
 * Pt: project both anchors with the Mercator projection.
 * Tl: set the origin point (0,0) in the center of these anchors
 * Tr: rotate the axis to align with the geo line from first to second anchor
 * Ts: scale by the geo distance between the two anchors.
 * Also inverse operations, in reverse order, to convert geo to pixel positions.
 */
public class AnchorPairProjection {

    /**
     * Sphere radius for every Mercator conversion here. scaledCosh and mercatorToCoordinates
     * divide by it to undo toMercator.
     */
    private static final double MERCATOR_RADIUS = 6.378137298257223E06;

    private Vector unitX;
    private Vector unitY;
    private double length;
    private double scale = 1;
    private ElderexCoordinates2D geoCenter;
    private ElderexPoint pixelCenter;

    public AnchorPairProjection(ElderexGeoAnchorPair anchorPair) {

        // With a null pair every field stays unset, so toGeo and toPixel must not be called on
        // this object.
        if (anchorPair != null) {

            // project the coordinates to the plane
            ElderexPoint fromProj = toMercator(anchorPair.fromAnchor().coordinates().toRadians());
            ElderexPoint toProj = toMercator(anchorPair.toAnchor().coordinates().toRadians());

            // calculate scale for y axis so we will have uniform grid
            double pixelDeltaX = (anchorPair.toAnchor().point2D().x - anchorPair.fromAnchor().point2D().x);
            double pixelDeltaY = (anchorPair.toAnchor().point2D().y - anchorPair.fromAnchor().point2D().y);
            double mercatorDeltaX = Math.abs(toProj.x - fromProj.x);
            double mercatorDeltaY = Math.abs(toProj.y - fromProj.y);
            // Stretch for pixel y that matches the pixel aspect to the Mercator aspect. A pixel
            // delta of (200,100) with a Mercator delta of (400,300) gives 200*300/(100*400)=1.5.
            // Anchors on the same pixel row or meridian make it infinite or NaN.
            scale = (pixelDeltaX * mercatorDeltaY) / (pixelDeltaY * mercatorDeltaX);

            Vector pixelProj = new Vector(anchorPair.toAnchor().point2D().x - anchorPair.fromAnchor().point2D().x, anchorPair.toAnchor().point2D().y * scale - anchorPair.fromAnchor().point2D().y * scale);

            double geoDeltaX = toProj.x - fromProj.x;
            double geoDeltaY = (toProj.y - fromProj.y);

            // angle of the projected geo line between the anchors
            double angle = -Math.atan2(-geoDeltaY, geoDeltaX);
            // rotate the pixel vector onto the geo line
            unitX = rotate(pixelProj, angle);

            // scale by the inverse of the geo distance between the anchors
            unitX = scaleVector(unitX, 1 / GeoMath.haversineDistance(anchorPair.fromAnchor().coordinates(), anchorPair.toAnchor().coordinates()));

            // define second unit
            unitY = rotate(unitX, Math.PI / 2);
            // determine scale
            length = Math.sqrt(unitX.dx * unitX.dx + unitX.dy * unitX.dy);

            // The center is found in Mercator space and projected back, not averaged in latitude
            // and longitude.
            geoCenter = mercatorToCoordinates(midpoint(fromProj, toProj));
            pixelCenter = midpoint(new ElderexPoint(anchorPair.fromAnchor().point2D().x, anchorPair.fromAnchor().point2D().y * scale), new ElderexPoint(anchorPair.toAnchor().point2D().x, anchorPair.toAnchor().point2D().y * scale));

        }
    }

    private static double dot(Vector a, Vector b) {
        return a.dx * b.dx + a.dy * b.dy;
    }

    private Vector rotate(Vector vectorToRotate, double angle) {
        double cosA = Math.cos(angle);
        double sinA = Math.sin(angle);

        return new Vector(vectorToRotate.dx * cosA - vectorToRotate.dy * sinA, vectorToRotate.dx * sinA + vectorToRotate.dy * cosA);
    }

    private Vector scaleVector(Vector vectorToScale, double scale) {
        return new Vector(vectorToScale.dx * scale, vectorToScale.dy * scale);
    }

    private ElderexPoint pixelToLocal(ElderexPoint pixel) {
        // subtract origin point (in pixels)
        Vector p2 = new Vector(pixel.x - pixelCenter.x, pixel.y * scale - pixelCenter.y);

        // transform to new coordinate system defined by unitX and unitY
        double dotA = dot(p2, unitX) / dot(unitX, unitX);
        double dotB = dot(p2, unitY) / dot(unitY, unitY);
        Offset coefficient = new Offset(dotA, dotB);

        // calculate scale (in meters)
        double scaleMeters = inverseScaledCosh(toMercator(geoCenter).y);
        ElderexPoint zero = toMercator(geoCenter);
        // V is subtracted, so local v grows opposite to Mercator y.
        return new ElderexPoint(zero.x + coefficient.getCoeffU() / scaleMeters, zero.y - coefficient.getCoeffV() / scaleMeters);
    }

    private ElderexPoint localToPixel(ElderexPoint local) {

        // calculate scale (in meters)
        double scaleMeters = inverseScaledCosh(toMercator(geoCenter).y);
        ElderexPoint zero = toMercator(geoCenter);
        Vector p = new Vector(((local.x - zero.x) * scaleMeters)
                * dot(unitX, unitX), ((-local.y + zero.y) * scaleMeters)
                * dot(unitY, unitY));

        // Solves the two-axis system back to scaled pixel offsets. A vertical unitX, with dx of 0,
        // divides by zero.
        Vector coord2 = new Vector(
                (p.dy * unitX.dx - p.dx * unitY.dx) / (unitY.dy * unitX.dx - unitY.dx * unitX.dy),
                (p.dx - unitX.dy * (p.dy * unitX.dx - p.dx * unitY.dx) / (unitY.dy * unitX.dx - unitY.dx * unitX.dy)) / unitX.dx);

        // coord2.dy becomes the pixel x offset. Dividing by scale undoes the y stretch applied in
        // the constructor.
        return new ElderexPoint(coord2.dy + pixelCenter.x, (coord2.dx + pixelCenter.y) / scale);
    }

    private static ElderexPoint midpoint(ElderexPoint a, ElderexPoint b) {
        return new ElderexPoint(0.5 * (a.x + b.x), 0.5 * (a.y + b.y));
    }

    /**
     * Expects radians and uses meridian 0. Latitude 0 maps to y 0, and latitudes near ±π/2 give
     * unbounded y.
     */
    private static ElderexPoint toMercator(ElderexCoordinates2D angle) {

        double λ = 0;
        return new ElderexPoint(MERCATOR_RADIUS * (angle.getLongitude() - λ), MERCATOR_RADIUS * Math.log(Math.tan(angle.getLatitude() / 2 + Math.PI / 4)));
    }


    private static double scaledCosh(double y) {
        return Math.cosh(y / MERCATOR_RADIUS);
    }

    private static double inverseScaledCosh(double y) {
        return 1.0 / scaledCosh(y);
    }

    /**
     * Inverse of toMercator. The result is in radians, which toGeo converts to degrees.
     */
    private static ElderexCoordinates2D mercatorToCoordinates(ElderexPoint point) {

        double λ = 0;
        double latitude = 2 * Math.atan(Math.exp(point.y / MERCATOR_RADIUS)) - Math.PI / 2;
        double longitude = point.x / MERCATOR_RADIUS + λ;

        return new ElderexCoordinates2D(latitude, longitude);
    }

    /**
     * Convert pixel to geo coordinates in degrees using this pair to perform the mapping
     */
    public ElderexCoordinates2D toGeo(ElderexPoint pixel) {

        ElderexPoint local = pixelToLocal(pixel);

        // convert back to geo coordinates
        ElderexCoordinates2D geoCoordinate = mercatorToCoordinates(local);

        return geoCoordinate.toDeg();
    }


    /**
     * Two-dimensional vector.
     */
    private class Vector {

        public double dx;
        public double dy;

        public Vector(double dx, double dy) {
            this.dx = dx;
            this.dy = dy;
        }
    }

    private class Offset {
        private double coeffU;
        private double coeffV;

        public Offset(double u, double v) {
            this.coeffU = u;
            this.coeffV = v;
        }

        public double getCoeffU() {
            return coeffU;
        }

        public double getCoeffV() {
            return coeffV;
        }
    }

    public ElderexPoint toPixel(ElderexCoordinates2D coordinate) {
        return localToPixel(toMercator(coordinate.toRadians()));
    }

    public Double getLength() {
        return length;
    }
}
