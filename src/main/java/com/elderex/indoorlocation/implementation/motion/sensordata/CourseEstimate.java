/*
 * Holds the given array as it is; the reference is final but the contents can still change.
 */
package com.elderex.indoorlocation.implementation.motion.sensordata;

/**
 * One course estimate: angles[0] is the course (azimuth) in radians, then pitch and roll.
 */
public class CourseEstimate {
    public final float[] angles;

    public CourseEstimate(float[] angles) {
        this.angles = angles;
    }
}
