/*
 * Callback through which compass azimuth readings are delivered.
 */
package com.elderex.indoorlocation;

public interface ElderexCompassListener {
    /**
     * @param azimuth the compass azimuth in degrees
     */
    void onAzimuthUpdated(float azimuth);
}
