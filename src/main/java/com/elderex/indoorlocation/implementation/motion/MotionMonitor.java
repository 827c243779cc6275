/*
 * Turns world-frame vertical acceleration from a SensorMotionTracker into step events, a walking
 * speed and a moving flag, and relays orientation, course and holding-mode changes to the
 * registered ElderexMotionMonitorListener objects. start creates the tracker and starts its
 * sensors. Each world-acceleration sample starts a StepDetectionTask on AsyncTask's serial
 * executor, which smooths the vertical axis, keeps the latest 25 samples, finds valley-then-peak
 * pairs and appends new BufferedStep entries to the shared steps list. Steps older than two
 * seconds are pruned before step length and speed are recomputed. moving turns on once two
 * buffered steps exist and turns off five seconds after the last detected step; takeNewSteps hands
 * each step out once, and only while moving.
 */
package com.elderex.indoorlocation.implementation.motion;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.elderex.indoorlocation.ElderexMotionMonitorListener;
import com.elderex.indoorlocation.ElderexStep;
import com.elderex.indoorlocation.implementation.motion.model.SensorReading;
import com.elderex.indoorlocation.implementation.util.GeoMath;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * <p>MotionMonitor class is responsible for cooperating with ElderexMotionMonitorListener object in order
 * to notify user about motion events.</p>
 * 
 * @see com.elderex.indoorlocation.ElderexMotionMonitorListener
 * @see MotionDataListener
 */
public class MotionMonitor {

	/**
	 * Weight used for smoothing sensor data.
	 */
	private final float smoothingFactor = 0.1f / 0.225f;

	/**
	 * Temporary acceleration samples to be used for step detection.
	 */
	private final List<StepSample> accelSamples = new ArrayList<StepSample>();

	/**
	 * Temporary steps before notification.
	 */
	private final List<BufferedStep> steps = new ArrayList<BufferedStep>();

	/**
	 * Copy-on-write, so the notify loops can iterate from the step task and the main thread while
	 * listeners are added or removed.
	 */
	private CopyOnWriteArraySet<ElderexMotionMonitorListener> listeners = new CopyOnWriteArraySet<ElderexMotionMonitorListener>();

	private Context context;

	/**
	 * Indicates if the monitor has been started or stopped.
	 */
	private volatile boolean running = false;

	private float stepThreshold = 8;

	/**
	 * User walking speed.
	 */
	private float speed = 0;

	/**
	 * The last vertical acceleration (world).
	 */
	private float smoothedVerticalAcceleration = 0;

	/**
	 * User height in meters.
	 */
	private double height = 1.77;

	/**
	 * User gender.
	 */
	private String gender = "UNKNOWN";

	/**
	 * Sensor monitor
	 */
	private SensorMotionTracker sensor = null;

	/**
	 * Latest step timestamp
	 */
	private long lastStepTime = 0;

	/**
	 * Handler used for movement checks
	 */
	private Handler mHandler = new Handler();

	/**
	 * True if the user is moving
	 */
	private boolean moving = false;

	/**
	 * Heading
	 */
	private float heading;

	/**
	 * Check for user's movement
	 */
	private Runnable mStopCheck = new Runnable() {
		@Override
		public void run() {
			// Runs on the looper mHandler was created on, five seconds after the latest
			// restartStopCheck, so the user counts as stopped only after that long without a newly
			// detected step.
			moving = false;
			notifyMovementChanged(moving);
		}
	};

	public MotionMonitor(Context context) {
		this.context = context;
	}

	/**
	 * Adds an update listener.
	 * 
	 * @param listener
	 */
	public void addListener(ElderexMotionMonitorListener listener) {
		if (!this.listeners.contains(listener))
			this.listeners.add(listener);
	}

	/**
	 * Removes an update listener.
	 * 
	 * @param listener
	 */
	public void removeListener(ElderexMotionMonitorListener listener) {
		this.listeners.remove(listener);
	}

	/**
	 * Take new steps since that last iteration and mark them as taken.
	 * 
	 * @return stored steps
	 */
	public synchronized List<ElderexStep> takeNewSteps() {
		List<ElderexStep> freshSteps = new ArrayList<ElderexStep>();
		// While not moving nothing is marked taken, so those steps can still be returned by a
		// later call once moving, unless removeOldSteps has dropped them after two seconds.
		if (!moving)
			return freshSteps;

		// Runs under the monitor lock, the same lock the step task holds while appending and
		// removeOldSteps holds while pruning.
		for (BufferedStep step : steps) {
			if (!step.isTaken()) {
				step.setTaken(true);
				freshSteps.add(step);
			}
		}
		return freshSteps;
	}

	public void setUserProfile(String gender, double height) {
		this.gender = gender;
		this.height = height;
	}

	/**
	 * Start the monitor.
	 */
	public void start() {
		// The guard keeps repeated calls from building a second tracker and registering its
		// sensors twice.
		if (!running) {
			running = true;
			createSensorListener();
			startSensors();
		}
	}
	
	private void createSensorListener() {
		// 100000 is the tracker's sampling period; the tracker passes it to registerListener and
		// also derives a 100 ms minimum gap between dispatched samples from it.
		this.sensor = new SensorMotionTracker(this.context,  100000, new MotionDataListener() {	

			@Override
			public void onOrientationUpdated(double yaw, double pitch, double roll) {
				notifyOrientationUpdated(yaw, pitch, roll);
			}

			@Override
			public void onWorldAccelerationChanged(SensorReading sensorReading) {
				// Index 2 is the world z axis, used as vertical. The serial executor runs these
				// tasks one at a time in arrival order, so the sample window and smoothed value
				// are updated by one task at a time.
				new StepDetectionTask().executeOnExecutor(
						AsyncTask.SERIAL_EXECUTOR, 
						sensorReading.getValues()[2]);
			}


			@Override
			public void onCourseChanged(double course) {
				// Radians to degrees, e.g. π/2 gives 90; every step detected afterwards is stamped
				// with this heading.
				heading = (float) (course * 180.0 / Math.PI);
				notifyCourseChanged(course);
			}


			@Override
			public void onLinearAccelerationChanged(
					SensorReading sensorReading) {
			
			}

			@Override
			public void onHoldingModeChanged(String holdingMode) {
				notifyHoldingModeChanged(holdingMode);
			}
			
		});
	}

	/**
	 * Stop the monitor
	 */
	public void stop() {
		if (running) {
			running = false;
			sensor.stop();
		}
	}

	private class StepDetectionTask extends AsyncTask<Float, Void, Void> {

		@Override
		protected Void doInBackground(Float... params) {
			try {
				float verticalAcceleration = params[0];
				// Exponential smoothing with a factor of about 0.444: a previous value of 0 and a
				// new reading of 1.0 give 0.444.
				smoothedVerticalAcceleration = smoothedVerticalAcceleration
						+ smoothingFactor
						* (verticalAcceleration - smoothedVerticalAcceleration);

				// Only the latest 25 samples are kept, which covers at least about 2.5 s at the
				// tracker's 100 ms minimum gap.
				accelSamples.add(new StepSample(new Date(),
						smoothedVerticalAcceleration));

				/**
				 * Detect steps
				 */
				if (accelSamples.size() > 25)
					accelSamples.remove(0);

				List<BufferedStep> bufferedSteps = detectSteps(accelSamples);
				if (bufferedSteps == null || bufferedSteps.size() == 0) {
					// Runs even when no step is found, so old steps are pruned and speed keeps
					// decaying once walking stops.
					updateMetrics();
					return null;
				}

				synchronized (MotionMonitor.this) {
					steps.addAll(bufferedSteps);
				}
				updateMetrics();

				/**
				 * Update moving
				 */
				if (!moving)
					if (steps.size() > 1) {
						// Needs two steps from the last two seconds, so a single isolated spike
						// does not switch the state to moving.
						moving = true;
						notifyMovementChanged(moving);
						restartStopCheck();
					}
				if (moving) {
					restartStopCheck();

					// Each step reaches listeners once; its notified flag persists across tasks
					// until removeOldSteps drops it.
					for (BufferedStep step : steps) {
						if (step.isNotified())
							continue;
						else
							step.setNotified(true);

						for (ElderexMotionMonitorListener listener : MotionMonitor.this.listeners) 
							listener.onStepDetected(step);
					}
				}

			} catch (Exception e) {
				// A failure on one sample is printed and that sample is dropped; because the
				// exception is caught, onPostExecute still reports.
				e.printStackTrace();
			}

			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the main thread after each task and sends the latest smoothed value and
			// speed, even when no step was found.
			notifyVerticalAccelerationUpdate(smoothedVerticalAcceleration);
			notifySpeedChanged();
		}		
	}

	/**
	 * Finds extrema in the window, removes consumed and out-of-range ones, then confirms each peak
	 * whose directly preceding remaining extremum is a valley more than 100 ms from the last
	 * confirmed step. Marking confirmed peaks as consumed keeps a peak that stays in the 25-sample
	 * window from yielding another step on later tasks.
	 */
	private synchronized List<BufferedStep> detectSteps(List<StepSample> samples) {
		// findExtrema gives null for fewer than 6 samples or when no extremum is found; both mean
		// no step.
		if (samples == null || (samples = findExtrema(samples)) == null)
			return null;

		samples = filterSamples(samples);
		if (samples.size() <= 0)
			return null;

		List<StepSample> confirmedSamples = new ArrayList<StepSample>();
		for (int i = 1; i < samples.size(); i++) {
			StepSample sample = samples.get(i);
			if (sample.isPeak) {
				StepSample prevSample = samples.get(i - 1);
				if (!prevSample.isValley)
					continue;

				// The gap is measured from the last confirmed peak to this pair's valley; e.g.
				// last step at 1000 ms and valley at 1150 ms gives 150, above 100, so the peak
				// counts.
				long timeFromLatestStep = Math.abs(lastStepTime
						- prevSample.time.getTime());
				if (timeFromLatestStep < 0
						|| timeFromLatestStep > 0
						&& timeFromLatestStep > 100) {
					sample.consumed = true;
					lastStepTime = sample.time.getTime();
					confirmedSamples.add(sample);
				}

			}
		}

		List<BufferedStep> bufferedSteps = new ArrayList<BufferedStep>();
		// Walks the window rather than confirmedSamples so steps come out in time order; contains
		// relies on StepSample.equals. Each step takes the current heading and the shared
		// ElderexStep.STEP_LENGTH.
		for (StepSample s : accelSamples) {
			if (confirmedSamples.contains(s)) {
				bufferedSteps.add(new BufferedStep(s.time, heading, 
						ElderexStep.STEP_LENGTH));
			}
		}

		return bufferedSteps;
	}

	private List<StepSample> filterSamples(List<StepSample> samples) {
		Iterator<StepSample> sampleIterator = samples.iterator();
		while (sampleIterator.hasNext()) {
			StepSample s = sampleIterator.next();
			if (s.consumed)
				sampleIterator.remove();
			else if (s.isPeak) {
				// Peaks must lie strictly between 0.5 and 2.94, and valleys strictly between -2.94
				// and -0.5; e.g. a smoothed peak of 3.1 is removed. The list from findExtrema is
				// filtered in place.
				if (s.acceleration < 2.94 && s.acceleration > 0.5f)
					continue;
				else
					sampleIterator.remove();
			} else if (s.isValley) {
				if (s.acceleration < -0.5f && s.acceleration > -2.94)
					continue;
				else
					sampleIterator.remove();
			}
		}

		return samples;
	}

	private List<StepSample> findExtrema(List<StepSample> samples) {

		List<StepSample> identifiedSamples = null;
		if (samples.size() < 6)
			return null;

		// Each triple p, p+1, p+2 marks its middle sample as a strict local peak or valley, e.g.
		// 0.2, 0.9, 0.4 marks 0.9 a peak; equal neighbours mark nothing. Flags stay set on the
		// shared sample objects for later passes.
		for (int p = 0; p < samples.size()
				&& p < (samples.size() - 2); p++) {
			float p0 = samples.get(p).acceleration;
			StepSample currentSample = samples.get(p + 1);
			float p1 = currentSample.acceleration;
			float p2 = samples.get(p + 2).acceleration;
			if (p0 < p1 && p2 < p1) {
				currentSample.isPeak = true;
				if (identifiedSamples == null)
					identifiedSamples = new ArrayList<StepSample>();
				identifiedSamples.add(currentSample);
			} else if (p0 > p1 && p2 > p1) {
				currentSample.isValley = true;
				if (identifiedSamples == null)
					identifiedSamples = new ArrayList<StepSample>();
				identifiedSamples.add(currentSample);
			}
		}

		return identifiedSamples;

	}

	private void startSensors() {
		this.sensor.start();
	}

	private void restartStopCheck() {
		// Removing before posting leaves at most one pending stop check, so each new step pushes
		// the deadline out.
		mHandler.removeCallbacks(mStopCheck);
		mHandler.postDelayed(mStopCheck, 5000);
	}

	private void notifyCourseChanged(double course) {
		for (ElderexMotionMonitorListener listener : this.listeners)
			listener.onCourseChanged(course);
	}

	private void notifyHoldingModeChanged(String holdingMode) {
		for (ElderexMotionMonitorListener listener : this.listeners)
			listener.onHoldingModeChanged(holdingMode);		
	}
	
	private void notifyVerticalAccelerationUpdate(
			float smoothedVerticalAcceleration) {
		for (ElderexMotionMonitorListener listener : this.listeners)
			listener.onVerticalAccelerationUpdate(smoothedVerticalAcceleration);
	}

	private void notifyMovementChanged(boolean moving) {
		for (ElderexMotionMonitorListener listener : this.listeners)
			listener.onMovementChanged(moving);
	}

	private synchronized void removeOldSteps() {
		Iterator<BufferedStep> stepIterator = steps.iterator();
		while (stepIterator.hasNext()) {
			ElderexStep s = stepIterator.next();
			// Keeps only steps from the last 2000 ms, so step length and speed reflect recent
			// walking.
			if (s.timeStamp.getTime() < System.currentTimeMillis() - 2000)
				stepIterator.remove();
		}

	}

	private void updateMetrics() {
		// Pruning first means step length and speed are computed from the last two seconds of
		// steps only.
		removeOldSteps();
		updateStepLength();
		updateSpeed();
	}

	private void updateSpeed() {

		// Sums the lengths of the steps after the first over the first-to-last span. Example:
		// three 0.62 m steps spanning 1 s give 1.24 m/s.
		if (steps.size() > 1) {

			double timespan = (steps.get(steps.size() - 1).timeStamp.getTime() - steps
					.get(0).timeStamp.getTime()) / 1000.0;
			double distance = 0;

			for (ElderexStep step : steps.subList(1, steps.size())) {
				distance += step.length;
			}

			speed = (float) (distance / timespan);
		}

		else if (steps.size() == 0)
			if (speed > 0.3)
				speed *= 0.75f;
			else
				speed = 0;

		// Every branch ends here. With exactly one step the old speed is kept; with none it
		// shrinks by a quarter per task while above 0.3, e.g. 1.0 becomes 0.75, and is otherwise
		// set to 0.
		speed = (float) GeoMath.roundToDecimals(speed, 2);
	}

	/**
	 * Step length update
	 */
	private void updateStepLength() {
		// At least two steps are needed for an interval between them.
		if (steps.size() < 2)
			return;

		double roundedStepRate = estimateStepRate(steps);
		double stepLength;

		// Length is height × gender factor × 1.1 × √rate, capped at 1.2; e.g. UNKNOWN, 1.77 m,
		// rate 1.1 gives about 0.62. Any other gender string leaves the static
		// ElderexStep.STEP_LENGTH unchanged; detectSteps uses that value for every later step.
		switch (gender) {
		case "MALE":
			/** Male */
			stepLength = GeoMath.roundToDecimals(
					height * 0.3139 * 1.1 * Math.sqrt(roundedStepRate), 2);
			ElderexStep.STEP_LENGTH = stepLength > 1.2 ? 1.2 : stepLength;
			break;

		case "FEMALE":
			/** Female */
			stepLength = GeoMath.roundToDecimals(
					height * 0.2975 * 1.1 * Math.sqrt(roundedStepRate), 2);
			ElderexStep.STEP_LENGTH = stepLength > 1.2 ? 1.2 : stepLength;
			break;

		case "UNKNOWN":
			/** Undefined user */
			stepLength = GeoMath.roundToDecimals(
					height * 0.3057 * 1.1 * Math.sqrt(roundedStepRate), 2);
			ElderexStep.STEP_LENGTH = stepLength > 1.2 ? 1.2 : stepLength;
			break;
		}

	}

	private void notifySpeedChanged() {
		for (ElderexMotionMonitorListener listener : this.listeners)
			listener.onSpeedChanged(speed);
	}

	/**
	 * Estimate step rate
	 */
	public static double estimateStepRate(List<BufferedStep> array) {
		// Expects at least two steps, as updateStepLength ensures. Adding the consecutive gaps
		// gives the last timestamp minus the first.
		double roundedStepRate;
		double totalTimeDifference = 0;
		for (int i = 0; i < array.size(); i++)
			if (i + 1 < array.size())
				totalTimeDifference += array.get(i + 1).timeStamp.getTime()
						- array.get(i).timeStamp.getTime();

		double meanTime = totalTimeDifference / (array.size() - 1); // Average step time in ms.
		// Example: steps 500 ms apart give 2.0 steps/s; above 1.4 that becomes 2.0 × (2.0 − 1.1 +
		// 1) = 3.8. Rates below 1.1 become 1.1, and rates from 1.1 to 1.4 are kept.
		double stepRate = 1 / (meanTime / 1000); // Step rate in s^(-1).

		/**
		 * No running
		 */
		if (stepRate < 1.1)
			roundedStepRate = 1.1;

		/**
		 * Running
		 */
		else if (stepRate > 1.4)
			roundedStepRate = stepRate * ((stepRate - 1.1) + 1.0);
		else
			roundedStepRate = stepRate;

		return roundedStepRate;
	}

	/**
	 * Check if motion monitor has already been started.
	 * @return boolean if motion monitor is running.
	 */
	public boolean isRunning() {
		return this.running;
	}

	public boolean isMoving() {
		return this.moving;
	}

	private void notifyOrientationUpdated(double yaw, double pitch, double roll) {
		for (ElderexMotionMonitorListener listener : this.listeners)
			listener.onOrientationUpdated(yaw, pitch, roll);
	}
}
