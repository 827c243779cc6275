package com.elderex.indoorlocation.implementation.coordinates;

import com.elderex.indoorlocation.ElderexCoordinates2D;
import com.elderex.indoorlocation.implementation.content.resource.Transform;

public class CoordinateTransform {

    protected Transform transform;

    /**
     * Maps pixel coordinates to geo coordinates with an affine transform:
     * <p/>
     * longitude = x0 + x_res * x_pixel + x_skew * y_pixel
     * latitude  = y0 + y_res * y_pixel + x_skew * x_pixel
     */
    public CoordinateTransform(Transform transform) {
        this.transform = transform;
    }

    /**
     * Example: x0=10, x_res=0.5, x_skew=0.1, x=4, y=2 gives longitude 10+2+0.2=12.2. Latitude latitude
     * is passed first.
     */
    public ElderexCoordinates2D toCoordinates(double x, double y) {

        Transform t = this.transform;

        double longitude = t.x0 + t.x_res * x + y * t.x_skew;
        double latitude = t.y0 + t.y_res * y + x *  t.x_skew;

        return new ElderexCoordinates2D(latitude, longitude, false);

    }
}
