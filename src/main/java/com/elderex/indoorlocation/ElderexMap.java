package com.elderex.indoorlocation;

import java.util.List;

/**
 * Interface for a Map object used for positioning.
 */
public interface ElderexMap {

    /**
     * Gives a list of beacons visible on the map
     */
    List<ILBeacon> getBeacons();

    /**
     * Returns the Bottom Right Anchor Coordinates
     */
    public ElderexCoordinates2D getBottomRightAnchorCoordinates();


    /**
     * Gets cartesian coordinates for geographical coordinates
     * @param coordinates2d The geographical coordinates
     * @return ElderexPoint in cartesian coordinate system
     */
    ElderexPoint getCartesianCoordinates(ElderexCoordinates2D coordinates2d);

    /**
     * Takes and returns points in the same cartesian system as getCartesianCoordinates.
     */
    public ElderexPoint getClosestNavigablePointFromPosition(ElderexPoint position);

    /**
     * Each ElderexPosition also carries this value, next to the integer level.
     */
    public String getExternalLevelId();

    /**
     * Gets geographic coordinates for cartesian coordinates
     * @param position Position in cartesian coordinate system
     * @return ElderexCoordinates2D geographic coordinates
     */
    ElderexCoordinates2D getGeoCoordinates(ElderexPoint position);

    public String getImageUrl();

    public int getLevel();

    /**
     * Gives a list of ElderexZones on the map that are not walkable
     */
    public List<ElderexZone> getNonWalkableZones();

    /**
     * Gets the path between start point and end point
     * @param startPoint ElderexPoint on map
     * @param endPoint ElderexPoint on map
     * @return ordered list of points of the path between startPoint and endPoint
     */
    List<ElderexPoint> getPathForPoints(ElderexPoint startPoint, ElderexPoint endPoint);

    public List<ElderexPoi> getPois();

    public String getProximityUUID();

    public ElderexSize getSize();

    public String getTilesBaseUrl();

    /**
     * Counterpart of getBottomRightAnchorCoordinates. Together they give two opposite geographic
     * corners of the map.
     */
    public ElderexCoordinates2D getTopLeftAnchorCoordinates();

    /**
     * This is the value taken by getMapWithUuid and setMap on the manager.
     */
    public String getUuid();

    /**
     * Returns the {@link ElderexZone} with given UID
     * @param id UID of the zone
     */
    ElderexZone getZoneByID(int id);

    /**
     * Returns the {@link ElderexZone} with given name
     * @param name The name
     */
    ElderexZone getZoneByName(String name);

    /**
     * Gives a list of ElderexZones on the map
     */
    public List<ElderexZone> getZones();

    /**
     * Gives a list of zones with given tag defined on the map.
     *
     * @param tag String with tag
     * @return List of {@link ElderexZone}
     */
    List<ElderexZone> getZonesByTag(String tag);

    /**
     * Gets zones for cartesian coordinates
     * @param position Position in cartesian coordinate system
     * @return List of zones in which given position is located
     */
    List<ElderexZone> getZonesForPosition(ElderexPoint position);
}
