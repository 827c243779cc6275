/*
 * Pairs the integer pixel offsets dx and dy and a projection name with the map's affine Transform.
 */
package com.elderex.indoorlocation.implementation.content.resource;

/**
 * A map's georeferencing: the pixel offset, the projection name and the affine transform.
 */
public class GeoTransform {
    public int dx;
    public int dy;
    public String projection;
    public Transform transform;
}
