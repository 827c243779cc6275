/*
 * Uses the ILBeacon of the implementation package, not the interface of the same name in this
 * package.
 */
package com.elderex.indoorlocation;

import com.elderex.indoorlocation.implementation.ILBeacon;

import java.util.List;

/**
 * Gets each ranging cycle's beacons, as copies.
 */
public interface ElderexRangedBeaconsNotifier {
    void didRangeBeacons(List<ILBeacon> beacons);
}
