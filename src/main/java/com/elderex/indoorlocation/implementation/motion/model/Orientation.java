/*
 * Immutable set of three angles, given to the constructor in yaw, pitch, roll order. This is the
 * order of the array that SensorManager.getOrientation fills.
 */
package com.elderex.indoorlocation.implementation.motion.model;

/**
 * Yaw, pitch and roll in radians, as SensorManager.getOrientation gives them.
 */
public class Orientation {
    private final double yaw;
    private final double pitch;
    private final double roll;

    public Orientation(double yaw, double pitch, double roll) {
        this.yaw = yaw;
        this.pitch = pitch;
        this.roll = roll;
    }

    public double getPitch() {
        return pitch;
    }

    public double getRoll() {
        return roll;
    }
}
