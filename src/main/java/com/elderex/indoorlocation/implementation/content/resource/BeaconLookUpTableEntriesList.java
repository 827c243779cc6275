/*
 * Wraps one map's entry list in a single object field.
 */
package com.elderex.indoorlocation.implementation.content.resource;

import java.util.List;

/**
 * The look-up table entries of one map, as stored in its beacons file.
 */
public class BeaconLookUpTableEntriesList {
    public List<BeaconLookUpTableEntry> beaconLookUpTableEntriesList;
}
