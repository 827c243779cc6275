/*
 * Checks the data types under positioning on their own: a map beacon's JSON form, copy and
 * equality; how the shape parser treats null and missing coordinates; zone containment and signed
 * distance; and the normal density helper.
 */
package com.elderex.indoorlocation.implementation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bluelinelabs.logansquare.LoganSquare;
import com.elderex.indoorlocation.ElderexPoint;
import com.elderex.indoorlocation.implementation.util.GeoMath;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under positioning: map beacons, zone shapes, and particle weights. */
@RunWith(RobolectricTestRunner.class)
public class MapDataRulesTest {

    @Test
    public void mapBeaconsKeepTheirDataAndAreValidOnlyOnceHeard() throws Exception {
        // The fourth argument, 200, comes out in the JSON as pos_y.
        ILBeacon mapBeacon = new ILBeacon(1, 2, 100, 200, -59, 1.5, 2.5, 0, true);
        assertEquals(200, new JSONObject(LoganSquare.serialize(mapBeacon)).getDouble("pos_y"), 0);
        ILBeacon copy = new ILBeacon(mapBeacon);
        assertEquals(-59, copy.calibration, 0);
        // The copy equals the original, so a set of both holds one beacon.
        assertEquals(1, new HashSet<>(Arrays.asList(mapBeacon, copy)).size());
        // A beacon built only from map data fails the check for position calculation.
        assertFalse(ILBeacon.isBeaconValidForPositionCalculation(mapBeacon));
    }

    @Test
    public void zoneShapesBuildFromWhatTheyHold() throws Exception {
        // The null among five coordinates is skipped, leaving the four corners of a 10 by 10
        // square.
        ElderexShape parsed = LoganSquare.parse("{\"type\": \"polygon\", \"coordinates\": [[0, 0], null, [10, 0], [10, 10], [0, 10]]}",
                ElderexShape.class);
        assertEquals(4, parsed.getPoints().size());
        // With no coordinates the shape has an empty point list rather than none.
        assertTrue(LoganSquare.parse("{\"type\": \"polygon\"}", ElderexShape.class).getPoints().isEmpty());
        ElderexZone zone = new ElderexZone();
        zone.shape = new ElderexShape("polygon", parsed.getPoints());
        assertTrue(zone.isInsideZone(new ElderexPoint(5.0, 5.0)));
        // Inside the zone the distance is negative: (5, 5) is 5 from the nearest edge, giving -5.
        assertEquals(-5, zone.getDistanceToPoint(new ElderexPoint(5.0, 5.0)), 1e-9);
    }

    @Test
    public void theNormalDensityScalesWithTheDeviation() {
        // The density at the mean is 1 / (σ√(2π)); with σ = 2 that is about 0.1995.
        assertEquals(1 / (2 * Math.sqrt(2 * Math.PI)), GeoMath.normalPdf(0, 0, 2), 1e-12);
    }
}
