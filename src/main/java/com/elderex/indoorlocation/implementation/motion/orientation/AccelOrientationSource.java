/*
 * Keeps a rotation matrix current from accelerometer and magnetometer events. Each event stores
 * the latest reading of its sensor, and once both kinds have arrived every event recomputes the
 * matrix from the pair. Readers get angles or a copy of the matrix from the last successful
 * computation, under the same lock the updates take. Subclasses override onSensorChanged and call
 * update to learn when a new matrix is ready.
 */
package com.elderex.indoorlocation.implementation.motion.orientation;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.elderex.indoorlocation.implementation.motion.model.RotationMatrix;

/**
 * Orientation from the accelerometer and the magnetometer, for devices without a gyroscope.
 */
public class AccelOrientationSource implements OrientationSource, SensorEventListener {
    private final SensorManager sensorManager;
    private final int rate;
    /**
     * Starts as the identity, so getOrientation before both sensors have reported yields three
     * zero angles.
     */
    private final float[] rotation = new RotationMatrix().getMatrix();
    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    /**
     * Once set, these flags stay true. After the first pair, each event of either kind is combined
     * with the other sensor's last value.
     */
    private boolean hasGravity;
    private boolean hasGeomagnetic;

    public AccelOrientationSource(SensorManager sensorManager) {
        this(sensorManager, SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * @param rate the sensor delay, one of SensorManager's SENSOR_DELAY_ values
     */
    protected AccelOrientationSource(SensorManager sensorManager, int rate) {
        this.sensorManager = sensorManager;
        this.rate = rate;
    }

    @Override
    public void start() {
        // If a device lacks one of these sensors, getDefaultSensor returns null and that
        // registration fails, so the matrix stays the identity.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), rate);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), rate);
    }

    @Override
    public void stop() {
        // One call unregisters both sensors.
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
    public void onSensorChanged(SensorEvent event) {
        update(event);
    }

    /**
     * Returns true when the rotation matrix was updated: once both sensors have been read.
     */
    protected synchronized boolean update(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, gravity, 0, 3);
            hasGravity = true;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, geomagnetic, 0, 3);
            hasGeomagnetic = true;
        }
        // getRotationMatrix can return false, for instance when the gravity reading is too weak;
        // the old matrix then stays and update reports nothing new.
        return hasGravity && hasGeomagnetic && SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
