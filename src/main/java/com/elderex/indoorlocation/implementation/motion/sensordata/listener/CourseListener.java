/*
 * Receives each estimate the course tracker produces.
 */
package com.elderex.indoorlocation.implementation.motion.sensordata.listener;

import com.elderex.indoorlocation.implementation.motion.sensordata.CourseEstimate;

public interface CourseListener {
    void onCourseEstimated(CourseEstimate estimate);
}
