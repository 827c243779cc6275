/*
 * Holds the position engine's thresholds as protected fields with defaults, and callers read them
 * through the getters. Each mode subclass changes only some of them in its constructor. The
 * defaults below are the stable mode's, because ModeStableConfiguration changes none of them.
 */
package com.elderex.indoorlocation;

/**
 * The tuning of the position engine for one mode of operation. Distances are in metres, times in
 * milliseconds.
 */
public abstract class Configuration {
    protected double maxGpsError = 20;
    protected double improbableJump = 5;
    protected double improbableDistanceBetweenFilteredUpdateAndBleUpdate = 10;
    protected int holdOffCounterMax = 3;
    /**
     * 5000 ms by default, so a beacon unseen for five seconds is dropped; the other two modes
     * lower this to 3000 ms.
     */
    protected long beaconTimeout = 5000;
    protected boolean attractorModeFlag = false;

    /** GPS fixes less accurate than this are not used while beacons give fixes. */
    public double getMaxGpsError() {
        return maxGpsError;
    }

    /** A move longer than this between two updates is damped or held off. */
    public double getImprobableJump() {
        return improbableJump;
    }

    /** Past this distance between the filtered position and a fresh fix, the filter is reset. */
    public double getImprobableDistanceBetweenFilteredUpdateAndBleUpdate() {
        return improbableDistanceBetweenFilteredUpdateAndBleUpdate;
    }

    /** How many improbable jumps in a row are held off before the position jumps. */
    public int getHoldOffCounterMax() {
        return holdOffCounterMax;
    }

    /** A beacon not seen for this long is no longer used. */
    public long getBeaconTimeout() {
        return beaconTimeout;
    }

    /** In attractor mode the position snaps to the navigation graph without smoothing or dead reckoning. */
    public boolean getAttractorModeFlag() {
        return attractorModeFlag;
    }
}
