package com.elderex.indoorlocation;

import com.elderex.indoorlocation.implementation.util.GeoMath;

import java.util.Date;

public class ElderexStep {

    /**
     * This value is public and not final, so any code can change it for every reader.
     */
    public static double STEP_LENGTH = 0.75;

    /**
     * Step's time stamp, the time when this step was detected
     */
    public final Date timeStamp;

    /**
     * Latest azimuth value when user made this step
     */
    public final float azimuth;

    /**
     * Current step length
     */
    public final double length;

    public ElderexStep(Date timeStamp, float azimuth, double length){
        this.timeStamp =  timeStamp;
        this.azimuth = azimuth;
        this.length = length;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ElderexStep other = (ElderexStep) obj;
        // Azimuth and length are compared through GeoMath.almostEqual with argument 8, not with
        // ==.
        if (! GeoMath.almostEqual(this.azimuth, other.azimuth,8)) {
            return false;
        }
        if (! GeoMath.almostEqual(this.length, other.length, 8)) {
            return false;
        }
        // Throws NullPointerException when this step's timeStamp is null.
        if (! this.timeStamp.equals(other.timeStamp)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Only the timestamp is compared exactly by equals.
        return timeStamp.hashCode();
    }
}
