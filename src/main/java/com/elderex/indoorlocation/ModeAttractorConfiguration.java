/*
 * Turns attractor mode on and lowers the beacon timeout from 5000 to 3000 ms. Every other
 * threshold keeps the base default.
 */
package com.elderex.indoorlocation;

/**
 * Mode 2: the position is attracted to the closest navigable point of the strongest beacons.
 */
public class ModeAttractorConfiguration extends Configuration {
    public ModeAttractorConfiguration() {
        attractorModeFlag = true;
        beaconTimeout = 3000;
    }
}
