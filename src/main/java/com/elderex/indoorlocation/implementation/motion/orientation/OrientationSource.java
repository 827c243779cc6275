/*
 * The accelerometer and rotation-vector sources both implement this. Callers pass their own array
 * or matrix to be filled, and the orientation array needs at least three slots.
 */
package com.elderex.indoorlocation.implementation.motion.orientation;

import com.elderex.indoorlocation.implementation.motion.model.RotationMatrix;

/**
 * The device's orientation, kept up to date from sensors between start and stop.
 */
public interface OrientationSource {
    void start();

    void stop();

    /**
     * Fills yaw, pitch and roll in radians.
     */
    void getOrientation(float[] orientation);

    /**
     * Fills the device-to-world rotation matrix.
     */
    void getRotationMatrix(RotationMatrix rotationMatrix);
}
