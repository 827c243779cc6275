/*
 * The indoor location manager calls back through these methods, one for each kind of change. The
 * closest navigable point, zone and beacon callbacks all receive the same position update type.
 * The others carry the zone list, the map and level, the ranged beacons, or a moving flag.
 */
package com.elderex.indoorlocation;

import java.util.List;

/**
 * Receives the positioning events of the indoor location manager.
 */
public interface ElderexIndoorLocationDelegate {
    void positionChanged(ElderexPositionUpdate positionUpdate);

    void closestNavigablePointChanged(ElderexPositionUpdate positionUpdate);

    void closestZoneChanged(ElderexPositionUpdate positionUpdate);

    void closestBeaconChanged(ElderexPositionUpdate positionUpdate);

    void zonesChanged(List<ElderexZone> zones);

    void mapChanged(String mapUuid, int mapLevel);

    void beaconsUpdated(List<ILBeacon> beacons);

    void movementChanged(boolean isMoving);
}
