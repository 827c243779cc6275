package com.elderex.indoorlocation;

/**
 * Class representing a single estimated position.
 */
public class ElderexPosition {

    /**
     * The fields have no setters, but the point and coordinate objects are stored as given, and a
     * ElderexPoint can still be moved in place.
     */
    private ElderexPoint cartesianCoordinates;
    private ElderexCoordinates2D geographicalCoordinates;
    private String externalLevelId;
    private int level;

    public ElderexPosition(ElderexPoint cartesianCoordinates, ElderexCoordinates2D geographicalCoordinates, int level, String externalLevelId) {
        this.cartesianCoordinates = cartesianCoordinates;
        this.geographicalCoordinates = geographicalCoordinates;
        this.level = level;
        this.externalLevelId = externalLevelId;
    }

    public ElderexPoint getCartesianCoordinates() {
        return cartesianCoordinates;
    }

    public String getExternalLevelId() {
        return externalLevelId;
    }

    public ElderexCoordinates2D getGeographicalCoordinates() {
        return geographicalCoordinates;
    }

    public int getLevel() {
        return level;
    }
}
