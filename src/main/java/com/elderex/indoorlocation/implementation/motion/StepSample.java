/*
 * One smoothed vertical acceleration reading and its time, plus the flags MotionMonitor sets when
 * it is a local peak or valley and once it has produced a step. equals requires identical times
 * and accelerations that pass GeoMath.almostEqual with argument 5.
 */
package com.elderex.indoorlocation.implementation.motion;

import com.elderex.indoorlocation.implementation.util.GeoMath;

import java.util.Date;

public class StepSample {

	final Date time;
	final float acceleration;
	boolean isPeak = false;
	boolean isValley = false;
	boolean consumed = false;

	StepSample(Date time, float acceleration) {
		this.time = time;
		this.acceleration = acceleration;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (StepSample.class != obj.getClass())
			return false;

		final StepSample other = (StepSample) obj;
		if (!this.time.equals(other.time))
			return false;

		return GeoMath.almostEqual(this.acceleration, other.acceleration, 5);
	}
}
