/*
 * Extends the accelerometer orientation source so that every event yielding a new rotation matrix
 * sends a fresh CourseEstimate to the listener. Instances come only from start, which builds the
 * tracker and registers its sensors in one call.
 */
package com.elderex.indoorlocation.implementation.motion.sensordata;

import android.content.Context;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import com.elderex.indoorlocation.implementation.motion.orientation.AccelOrientationSource;
import com.elderex.indoorlocation.implementation.motion.sensordata.listener.CourseListener;

/**
 * Estimates the course from the accelerometer and the magnetometer and hands each estimate to
 * its listener.
 */
public class CourseTracker extends AccelOrientationSource {
    private final CourseListener listener;

    private CourseTracker(SensorManager sensorManager, int rate, CourseListener listener) {
        super(sensorManager, rate);
        this.listener = listener;
    }

    /**
     * @param rate the sensor delay, one of SensorManager's SENSOR_DELAY_ values
     */
    public static void start(Context context, int rate, CourseListener listener) {
        new CourseTracker((SensorManager) context.getSystemService(Context.SENSOR_SERVICE), rate, listener).start();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // update returns false until both sensors have reported, so no estimate is sent before
        // then.
        if (update(event)) {
            // A new array for each estimate, so a listener can keep it without the next event
            // overwriting it.
            float[] angles = new float[3];
            getOrientation(angles);
            listener.onCourseEstimated(new CourseEstimate(angles));
        }
    }
}
