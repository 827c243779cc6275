/*
 * Keeps the given array without copying it, so later changes to that array show through getValues.
 */
package com.elderex.indoorlocation.implementation.motion.model;

/**
 * The values of one sensor sample.
 */
public class SensorReading {
    private final float[] values;

    public SensorReading(float[] values) {
        this.values = values;
    }

    public float[] getValues() {
        return values;
    }
}
