/*
 * Listens to Android motion sensors and turns their readings into MotionDataListener callbacks:
 * throttled linear acceleration, that acceleration rotated into the world frame, orientation, a
 * holding mode guessed from gravity, and a course from CourseTracker. Linear acceleration comes
 * from the linear-acceleration sensor when it can be registered, and otherwise from the raw
 * accelerometer with a low-pass gravity estimate subtracted. The constructor looks up the sensors,
 * picks an orientation source (gyroscope-based when the device reports a gyroscope) and starts the
 * course tracker. start registers the sensors and stop unregisters them.
 */
package com.elderex.indoorlocation.implementation.motion;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.elderex.indoorlocation.implementation.motion.model.Orientation;
import com.elderex.indoorlocation.implementation.motion.model.RotationMatrix;
import com.elderex.indoorlocation.implementation.motion.model.SensorReading;
import com.elderex.indoorlocation.implementation.motion.orientation.AccelOrientationSource;
import com.elderex.indoorlocation.implementation.motion.orientation.GyroOrientationSource;
import com.elderex.indoorlocation.implementation.motion.orientation.OrientationSource;
import com.elderex.indoorlocation.implementation.motion.sensordata.CourseEstimate;
import com.elderex.indoorlocation.implementation.motion.sensordata.CourseTracker;
import com.elderex.indoorlocation.implementation.motion.sensordata.listener.CourseListener;

public class SensorMotionTracker implements SensorEventListener {

	private SensorManager sensorManager;
	private Sensor accelerometer;
	private Sensor linearAccelerometer;
	private Sensor gravitySensor;
	private MotionDataListener listener;
	private int samplingPeriod;
	/**
	 * elapsedRealtime in ms of the last dispatched sample; 0 means none yet. Both acceleration
	 * branches share it.
	 */
	private long lastSampleTime;
	private OrientationSource orientationSource;
	private String holdingMode = "unknown";
	/**
	 * Running gravity estimate that starts at zero, so the first raw reading v gives gravity 0.1v
	 * and is passed on as 0.9v of linear acceleration.
	 */
	private float[] gravity = { 0, 0, 0 };
	/**
	 * Returned by removeGravity and refilled on every call.
	 */
	private float[] linearAcceleration = { 0, 0, 0 };
	private double course = 0.0;
	
	public SensorMotionTracker(Context context, int samplingPeriod, MotionDataListener listener) {
		this.listener = listener;
		// Reports "unknown" before any gravity reading arrives; this matches the field's starting
		// value, so the first real mode counts as a change.
		if(listener != null)
			listener.onHoldingModeChanged("unknown");
		this.samplingPeriod = samplingPeriod;
		sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		
		initSensors();
		initOrientationSource(context);
		
		CourseTracker.start(context, 3, new CourseListener() {

			@Override
			public void onCourseEstimated(CourseEstimate estimate) {
				// The first angle of each estimate becomes the course that
				// dispatchWorldAcceleration later reports as yaw.
				course = estimate.angles[0];
				SensorMotionTracker.this.listener.onCourseChanged(course);
			}
		});
	}

	/**
	 * Reports the orientation and rotates the acceleration into the world frame.
	 */
	private void dispatchWorldAcceleration(float[] values) {
		if (orientationSource != null) {
			
			float[] orientation = new float[3];
			orientationSource.getOrientation(orientation);
			Orientation currOrientation = new Orientation(orientation[0],
					orientation[1], orientation[2]);
			
			// Yaw is the course from CourseTracker rather than the orientation source's own first
			// angle; pitch and roll come from the source.
			listener.onOrientationUpdated(course, currOrientation.getPitch(), 
					currOrientation.getRoll());
			
			RotationMatrix rotationMatrix = new RotationMatrix();
			orientationSource.getRotationMatrix(rotationMatrix);
			float[] matrix = rotationMatrix.getMatrix();
			// Rows start at indices 0, 4 and 8, so the matrix is read as 4×4 and only its 3×3
			// rotation part multiplies the device vector.
			float accelerationWorldX = matrix[0] * values[0] + matrix[1]
					* values[1] + matrix[2] * values[2];
			float accelerationWorldY = matrix[4] * values[0] + matrix[5]
					* values[1] + matrix[6] * values[2];
			float accelerationWorldZ = matrix[8] * values[0] + matrix[9]
					* values[1] + matrix[10] * values[2];
			float[] data = new float[] {accelerationWorldX, accelerationWorldY, accelerationWorldZ};
			listener.onWorldAccelerationChanged(new SensorReading(data));
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		if (event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
			// With samplingPeriod 100000 the gap is (long)(100000 / 1000.0) = 100 ms, so readings
			// within 100 ms of the last dispatched one are dropped.
			if (lastSampleTime == 0
					|| SystemClock.elapsedRealtime()
							- (long) (this.samplingPeriod / 1000.0) >= lastSampleTime) {
				this.lastSampleTime = SystemClock.elapsedRealtime();
				listener.onLinearAccelerationChanged(new SensorReading(event.values));
				dispatchWorldAcceleration(event.values);
			}
		} else if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
			// Gravity readings only drive the holding mode.
			updateHoldingMode(event.values);
		} else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			if (lastSampleTime == 0
					|| SystemClock.elapsedRealtime()
							- (long) (this.samplingPeriod / 1000.0) >= lastSampleTime) {
				this.lastSampleTime = SystemClock.elapsedRealtime();
				// Raw accelerometer path, used when the linear-acceleration sensor was not
				// registered.
				float[] linearAcceleration = removeGravity(event.values);
				listener.onLinearAccelerationChanged(new SensorReading(
						linearAcceleration));
				dispatchWorldAcceleration(linearAcceleration);
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Low-pass filters the gravity and subtracts it from the raw acceleration.
	 */
	private float[] removeGravity(float[] values) {
		// With alpha 0.9 the estimate moves a tenth of the way toward each reading; e.g. estimate
		// 0 and reading 9.8 give gravity 0.98 and linear 8.82.
		final float alpha = 0.9f;
		gravity[0] = alpha * gravity[0] + (1.0f - alpha) * values[0];
		gravity[1] = alpha * gravity[1] + (1.0f - alpha) * values[1];
		gravity[2] = alpha * gravity[2] + (1.0f - alpha) * values[2];

		linearAcceleration[0] = values[0] - gravity[0];
		linearAcceleration[1] = values[1] - gravity[1];
		linearAcceleration[2] = values[2] - gravity[2];
		return linearAcceleration;
	}

	private void initSensors() {
		linearAccelerometer = sensorManager
				.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
	}

	private void initOrientationSource(Context context) {
		// Gyroscope-based orientation when the feature is reported, accelerometer-based otherwise.
		if (context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_SENSOR_GYROSCOPE))
			this.orientationSource = new GyroOrientationSource(this.sensorManager);
		else
			this.orientationSource = new AccelOrientationSource(this.sensorManager);
	}
	
	public void start() {
		this.orientationSource.start();
		// registerListener returns false when the sensor is missing or cannot be enabled; the
		// period is in microseconds.
		boolean linearSensorRegistered = sensorManager.registerListener(this,
				linearAccelerometer, this.samplingPeriod);
		boolean gravitySensorRegistered = sensorManager.registerListener(this,
				gravitySensor, this.samplingPeriod);

		// The raw accelerometer is registered whenever the linear acceleration sensor could not be;
		// the gravity sensor then only feeds the holding mode.
		if (!linearSensorRegistered)
			sensorManager.registerListener(this, accelerometer,
					this.samplingPeriod);
	}

	/**
	 * Checks run in order and the first match wins; e.g. gravity (0, 9.8, 0.5) gives MODE_POCKET,
	 * but (2.0, 9.0, 1.0) gives MODE_SWING because the x test comes first.
	 */
	private void updateHoldingMode(float[] sensorValues) {

		String mode;

		float xValue = sensorValues[0];
		float yValue = sensorValues[1];
		float zValue = sensorValues[2];

		/**
		 * On table
		 */
		if (Math.abs(zValue) > 9.7 && Math.abs(xValue) < 0.3
				&& Math.abs(yValue) < 0.3) {
			mode = "MODE_ON_TABLE";
		}

		/**
		 * Free swing
		 */
		else if (Math.abs(xValue) > 1.4 && Math.abs(xValue) < 6) {
			mode = "MODE_SWING";
		}

		/**
		 * Pocket
		 */
		else if (yValue > 8) {
			mode = "MODE_POCKET";
		}

		/**
		 * Holding in portrait mode but sometimes tilting like reading on a
		 * phone.
		 */
		else if (yValue > 6) {
			mode = "MODE_HOLDING_PORTRAIT";
		}

		/**
		 * Holding in landscape
		 */
		else if (xValue >= 5) {
			mode = "MODE_HOLDING_LANDSCAPE_X_UP";
		} else if (xValue <= -5) {
			mode = "MODE_HOLDING_LANDSCAPE_X_DOWN";
		}

		/**
		 * Portrait in hand
		 */
		else {
			mode = "MODE_HOLDING_PORTRAIT";
		}

		// Only a change of mode reaches the listener, so a steady grip produces no repeated
		// callbacks.
		if (!mode.equals(this.holdingMode)) {
			this.holdingMode = mode;

			if (this.listener != null) {
				this.listener.onHoldingModeChanged(this.holdingMode);
			}
		}
	}
	
	public void stop() {
		this.orientationSource.stop();
		// Unregisters every sensor this object was registered for.
		sensorManager.unregisterListener(this);
	}
}
