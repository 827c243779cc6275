package com.elderex.indoorlocation.implementation.motion;

import com.elderex.indoorlocation.implementation.motion.model.SensorReading;

/**
 * <p>MotionDataListener interface specifies a descriptor which allows to specify an API used by objects which
 * provides callback for receiving notifications about motion events/changes.</p>
 * 
 * @see com.elderex.indoorlocation.implementation.motion.SensorMotionTracker
 */
public interface MotionDataListener {

	/**
	 * Fired with the current orientation of the device.
	 * 
	 * @param yaw current course in radians
	 * @param pitch current pitch angle
	 * @param roll current roll angle
	 */
	void onOrientationUpdated(double yaw, double pitch, double roll);

	/**
	 * Fired when a linear acceleration readings have changed.
	 * 
	 * @param sensorReading SensorReading object containing acceleration on all 3 axises without the gravity force
	 */
	void onLinearAccelerationChanged(SensorReading sensorReading);

	/**
	 * Fired when a device's holding mode has changed (swing, pocket, etc...).
	 * 
	 * @param holdingMode String value containing mode name, eg. "MODE_SWING" or "MODE_POCKET"
	 */
	void onHoldingModeChanged(String holdingMode);

	/**
	 * Fired with the acceleration rotated into the world frame.
	 * 
	 * @param sensorReading SensorReading object containing acceleration on all 3 world axises
	 */
	void onWorldAccelerationChanged(SensorReading sensorReading);

	/**
	 * Fired when a course estimate (heading/direction) has changed.
	 * 
	 * @param course new course direction in radians
	 */
	void onCourseChanged(double course);

}
