/*
 * Supplies beacons as a list together with their count.
 */
package com.elderex.indoorlocation.implementation;

import java.util.List;

public interface BeaconSource {

	int getCount();

	List<ILBeacon> getBeacons();

}
