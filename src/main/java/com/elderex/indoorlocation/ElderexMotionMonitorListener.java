/*
 * Each callback carries one kind of motion reading. The units differ across these callbacks: the
 * course is in radians, while the compass listener's azimuth is in degrees.
 */
package com.elderex.indoorlocation;

/**
 * Receives the motion events of the motion monitor: steps, course, holding mode, vertical
 * acceleration, movement, speed and orientation.
 */
public interface ElderexMotionMonitorListener {
    void onStepDetected(ElderexStep step);

    /**
     * @param azimuth the course in radians
     */
    void onCourseChanged(double azimuth);

    void onHoldingModeChanged(String mode);

    void onVerticalAccelerationUpdate(float verticalAcceleration);

    void onMovementChanged(boolean movementState);

    void onSpeedChanged(float speed);

    void onOrientationUpdated(double yaw, double pitch, double roll);
}
