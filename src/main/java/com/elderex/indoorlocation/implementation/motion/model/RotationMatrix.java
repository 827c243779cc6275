/*
 * Starts as the identity matrix. getMatrix returns the backing array itself, so callers read and
 * write it in place.
 */
package com.elderex.indoorlocation.implementation.motion.model;

/**
 * A 4x4 row-major rotation matrix, as SensorManager.getRotationMatrix fills a 16-float array.
 */
public class RotationMatrix {
    private final float[] matrix = new float[16];

    public RotationMatrix() {
        matrix[0] = matrix[5] = matrix[10] = matrix[15] = 1;
    }

    public float[] getMatrix() {
        return matrix;
    }
}
