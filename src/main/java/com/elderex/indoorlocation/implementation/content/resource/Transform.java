/*
 * Six coefficients, three for each axis; all fields are public, mutable and start at 0.
 */
package com.elderex.indoorlocation.implementation.content.resource;

/**
 * Affine pixel-to-coordinates transform: origin, resolution and skew on each axis.
 */
public class Transform {
    public double x0;
    public double x_res;
    public double x_skew;
    public double y0;
    public double y_res;
    public double y_skew;
}
