/*
 * Decides, one beacon scan per call to resolveMapUuid, whether the device should switch to another
 * map, returning that map's uuid or null to stay. Two counters persist between calls: confirmCount
 * demands three qualifying scans in a row before anything is decided, and switchCount accumulates
 * confirmed votes for another map until isThresholdReached accepts them. A default map, once found
 * among the location manager's maps, overrides voting. reset() clears both counters.
 */
package com.elderex.indoorlocation.implementation;

import com.elderex.indoorlocation.implementation.map.ElderexMap;

import java.util.List;

class BeaconMapResolver {

    /**
     * Capped at 3. An empty scan or a weak first beacon drops it back to 0, so it counts
     * consecutive qualifying calls.
     */
    private int confirmCount = 0;
    /**
     * Null returns from the vote do not clear it. Only a beacon on the current map or reset() sets
     * it back to 0.
     */
    private int switchCount = 0;

    private boolean containsMapUuid(String uuid) {
        if (ElderexIndoorLocationSDK.getCurrentInstance().getOrCreateLocationManager().getMaps() != null) {
            for (com.elderex.indoorlocation.ElderexMap map : ElderexIndoorLocationSDK.getCurrentInstance().getOrCreateLocationManager().getMaps()) {
                if (map.getUuid().equals(uuid)) {
                    return true;
                }
            }
        }
        return false;
    }

    void reset() {
        confirmCount = 0;
        switchCount = 0;
    }

    String resolveMapUuid(List<ILBeacon> beacons, ElderexMap currentMap, String defaultMapUuid, boolean transitionZonesFloorSwitching, boolean inTransitionZone) {
        // Only the first beacon's signal is compared against the minimum.
        if (beacons.size() == 0 || beacons.get(0).getRssi() < ILBeacon.MIN_ACCEPTABLE_BEACON_RSSI) {
            confirmCount = 0;
            return null;
        } else {
            if (confirmCount < 3) confirmCount++;
        }

        if (confirmCount < 3) {
            return null;
        }

        // The default is returned when there is no current map or the current map is another one;
        // when already on the default, the result is null. Beacon votes are not counted in this
        // branch.
        if (defaultMapUuid != null && containsMapUuid(defaultMapUuid)) {
            if (currentMap != null) {
                if (!currentMap.getUuid().equals(defaultMapUuid)) {
                    return defaultMapUuid;
                } else {
                    return null;
                }
            } else {
                return defaultMapUuid;
            }
        }
        String suggestedMapUuid = "";
        int suggestedMapCount = 0;
        int mapBeaconCount = 0;

        // Example: current map A, and three valid beacons all on map B, which has 5 entries. The
        // first beacon sets B with one vote and the second makes two votes. Since 2 is not at most
        // half of 3 and the size is not above 3, the continue is skipped and switchCount rises.
        for (ILBeacon beacon : beacons) {

            // A single invalid beacon discards the whole scan.
            if (!ILBeacon.isBeaconValidForPositionCalculation(beacon)) {
                return null;
            }

            String mapUuid = beacon.getMapUuid();
            if (mapUuid == null || mapUuid.equals("")) {
                continue;
            }
            try {
                // A null currentMap throws here, and the catch returns the uuid of the first
                // beacon that has a map.
                if (!currentMap.getUuid().equals(mapUuid)) {
                    if (suggestedMapUuid.equals("")) {
                        suggestedMapUuid = mapUuid;
                        suggestedMapCount++;

                        // mapBeaconCount is -1 without a location manager. It is compared against the
                        // vote count.
                        mapBeaconCount = getMapBeaconCount(suggestedMapUuid);

                        if (beacons.size() == 1 || suggestedMapCount == 3 || suggestedMapCount == mapBeaconCount) {
                            return suggestedMapUuid;
                        }
                    } else {
                        if (suggestedMapUuid.equals(mapUuid)) {
                            suggestedMapCount++;

                            // Keeps counting while votes are under three, under the beacon count
                            // and not equal to mapBeaconCount. This also requires more than three
                            // beacons, or votes at most half of them. For example, two beacons
                            // both voting make the count equal the size, so it goes on to
                            // switchCount.
                            if (suggestedMapCount < 3 && suggestedMapCount != beacons.size() && suggestedMapCount != mapBeaconCount
                                    && (beacons.size() > 3 || suggestedMapCount <= beacons.size() / 2) ) {
                                continue;
                            }

                            switchCount++;

                            if (isThresholdReached(switchCount, transitionZonesFloorSwitching, inTransitionZone)) {
                                return suggestedMapUuid;
                            } else {
                                return null;
                            }
                        } else {
                            // Beacons that disagree on the other map end the scan without touching
                            // switchCount.
                            return null;
                        }
                    }
                } else {
                    // Any beacon on the current map that is reached before a return clears the
                    // accumulated votes.
                    switchCount = 0;
                    return null;
                }
            } catch (NullPointerException e) {
                return mapUuid;
            }
        }

        return null;
    }

    /**
     * Asks the location manager's countEntries for the number of entries it holds for that map.
     */
    private int getMapBeaconCount(String suggestedMapUuid) {
        int mapBeaconCount;
        if (ElderexIndoorLocationSDK.getCurrentInstance().getOrCreateLocationManager() != null) {
            mapBeaconCount = ElderexIndoorLocationSDK.getCurrentInstance().getOrCreateLocationManager().countEntries(suggestedMapUuid);
        } else {
            mapBeaconCount = -1;
        }
        return mapBeaconCount;
    }

    /**
     * Transition-zone floor switching outside a transition zone needs 15 confirmed switches.
     * Every other case needs one.
     */
    private boolean isThresholdReached(int switchCount, boolean transitionZonesFloorSwitching, boolean inTransitionZone) {
        if (!inTransitionZone && transitionZonesFloorSwitching) {
            if (switchCount >= 15) {
                return true;
            } else {
                return false;
            }
        } else {
            if (switchCount >= 1) {
                return true;
            } else {
                return false;
            }
        }
    }

}
