/*
 * Lowers the reset distance from 10 to 5 m, cuts the hold-off count from 3 to 1 and lowers the
 * beacon timeout to 3000 ms.
 */
package com.elderex.indoorlocation;

/**
 * Mode 1: follows beacon fixes more closely, resetting the filter sooner and holding off less.
 */
public class ModeBleCorrectiveConfiguration extends Configuration {
    public ModeBleCorrectiveConfiguration() {
        improbableDistanceBetweenFilteredUpdateAndBleUpdate = 5;
        holdOffCounterMax = 1;
        beaconTimeout = 3000;
    }
}
