/*
 * Links a major and minor pair to a map UUID, with an isRectified flag. The empty constructor lets
 * an instance be created first and its fields filled in afterwards.
 */
package com.elderex.indoorlocation.implementation.content.resource;

/**
 * Which map a beacon, by major and minor, belongs to.
 */
public class BeaconLookUpTableEntry {
    public boolean isRectified;
    public int major;
    public String map_uuid;
    public int minor;

    public BeaconLookUpTableEntry() {
    }

    public BeaconLookUpTableEntry(int major, int minor, String map_uuid, boolean isRectified) {
        this.major = major;
        this.minor = minor;
        this.map_uuid = map_uuid;
        this.isRectified = isRectified;
    }
}
