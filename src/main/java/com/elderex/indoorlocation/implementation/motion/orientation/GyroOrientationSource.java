/*
 * Keeps a rotation matrix current from the rotation vector sensor. Each event overwrites the whole
 * matrix, and readers take angles or a copy under the same lock. Until the first event arrives,
 * the matrix is the identity and all angles read as zero.
 */
package com.elderex.indoorlocation.implementation.motion.orientation;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.elderex.indoorlocation.implementation.motion.model.RotationMatrix;

/**
 * Orientation from the rotation vector sensor, which fuses the gyroscope with the accelerometer
 * and the magnetometer.
 */
public class GyroOrientationSource implements OrientationSource, SensorEventListener {
    private final SensorManager sensorManager;
    private final float[] rotation = new RotationMatrix().getMatrix();

    public GyroOrientationSource(SensorManager sensorManager) {
        this.sensorManager = sensorManager;
    }

    @Override
    public void start() {
        // The rate is fixed at the game delay, unlike the accelerometer source, whose rate can be
        // chosen by a subclass.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
                SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void stop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public synchronized void getOrientation(float[] orientation) {
        SensorManager.getOrientation(rotation, orientation);
    }

    @Override
    public synchronized void getRotationMatrix(RotationMatrix rotationMatrix) {
        System.arraycopy(rotation, 0, rotationMatrix.getMatrix(), 0, rotation.length);
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        // Each event replaces the matrix outright; no earlier reading is kept or blended in.
        SensorManager.getRotationMatrixFromVector(rotation, event.values);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
