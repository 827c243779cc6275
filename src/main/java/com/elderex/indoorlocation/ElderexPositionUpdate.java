package com.elderex.indoorlocation;

import java.util.Date;
import java.util.List;

/**
 * The ElderexPositionUpdate object is holding the information about the estimated position, closest beacon position, closest navigable position and the closest zone.
 * It holds the origin of the position in {@link #getUpdateOrigin()} to let the users know which algorithm was responsible for the position update.
 * It also holds the timestamp of the update
 */
public class ElderexPositionUpdate {

    /**
     * Fields are set only in the constructor. The zone list and the Date are stored as given, so
     * later changes by the caller show through.
     */
    private ElderexPosition estimatedPosition;
    private ElderexPosition smoothedPosition;
    private ElderexPosition closestNavigablePoint;
    private ILBeacon closestBeacon;
    private ElderexZone closestZone;
    private List<ElderexZone> zones;
    private int updateOrigin;
    private double accuracy;
    private Date timestamp;

    /**
     * These are the values for updateOrigin. The constructor does not check that the value given
     * is one of them.
     */
    public static final int UPDATE_ORIGIN_BEACONS = 0;
    public static final int UPDATE_ORIGIN_MOTION = 1;
    public static final int UPDATE_ORIGIN_GPS = 2;
    public static final int UPDATE_ORIGIN_UNKNOWN = 3;
    public static final int UPDATE_ORIGIN_BEACONS_ATTRACTOR = 4;
    public static final int UPDATE_ORIGIN_UWB = 5;

    /**
     * The constructor makes no checks, so any object argument may be null.
     */
    public ElderexPositionUpdate(ElderexPosition estimatedPosition, ElderexPosition smoothedPosition, ElderexPosition closestNavigablePoint, ILBeacon closestBeacon, ElderexZone closestZone, List<ElderexZone> currentZones, Date timestamp, int updateOrigin, double accuracy) {
        this.estimatedPosition = estimatedPosition;
        this.smoothedPosition = smoothedPosition;
        this.closestNavigablePoint = closestNavigablePoint;
        this.closestBeacon = closestBeacon;
        this.closestZone = closestZone;
        this.zones = currentZones;
        this.timestamp = timestamp;
        this.updateOrigin = updateOrigin;
        this.accuracy = accuracy;
    }

    public double getAccuracy(){
        return this.accuracy;
    }

    /**
     * Gets the closest {@link ILBeacon} to the actual position
     *
     * @return {@link #closestBeacon}
     */
    public ILBeacon getClosestBeacon() {
        return closestBeacon;
    }

    /**
     * Gets the closest navigable point estimated from the actual {@link ElderexPosition}.
     *
     * @return {@link #closestNavigablePoint}
     */
    public ElderexPosition getClosestNavigablePoint() {
        return closestNavigablePoint;
    }

    /**
     * Gets the closest {@link ElderexZone} to the actual position
     *
     * @return {@link #closestZone}
     */
    public ElderexZone getClosestZone() {
        return closestZone;
    }

    /**
     * Gets the estimated position based on the last position update
     *
     * @return {@link #estimatedPosition}
     */
    public ElderexPosition getEstimatedPosition() {
        return estimatedPosition;
    }

    /**
     * Gets the smoothed position calculated from the particle filter.
     *
     * @return {@link #smoothedPosition}
     */
    public ElderexPosition getSmoothedPosition() {
        return smoothedPosition;
    }

    /**
     * Gets the {@link java.util.Date} of position update
     *
     * @return {@link #timestamp}
     */
    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * Gets the update origin. One of the UPDATE_ORIGIN_* constants.
     *
     * @return {@link #updateOrigin}
     */
    public int getUpdateOrigin() {
        return updateOrigin;
    }

    /**
     * Gets the {@link java.util.List} of zones.
     *
     * @return {@link #zones}
     */
    public List<ElderexZone> getZones() {
        return zones;
    }
}
