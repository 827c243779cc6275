package com.elderex.indoorlocation.implementation.centroid;

import com.elderex.indoorlocation.ElderexPoint;
import com.elderex.indoorlocation.implementation.ILBeacon;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Weighted centroid of the beacon positions. Beacons are sorted by descending weight
 * and each weight is divided by the beacon's rank in that order.
 */
public class ElderexCentroidPositionCalculator {

    public static synchronized ElderexPoint calculatePosition(List<ILBeacon> filteredBeacons) {

        // Sorts the caller's list in place by descending weight. The rank divisor below depends on
        // this order, so the heaviest beacon keeps its full weight.
        Collections.sort(filteredBeacons, new Comparator<ILBeacon>() {

            @Override
            public int compare(ILBeacon b1, ILBeacon b2) {
                return Double.compare(b2.weight, b1.weight);
            }
        });

        int i = 1;
        double sumX = 0.0;
        double sumY = 0.0;
        double sumWeights = 0.0;

        for ( ILBeacon beacon : filteredBeacons ) {
            // Rank starts at 1. With weights 4 and 2, the effective weights are 4/1 = 4 and 2/2 =
            // 1.
            double weight = beacon.weight / i;
            i++;

            sumX += (beacon.getPosition().x * weight);
            sumY += (beacon.getPosition().y * weight);
            sumWeights += weight;
        }

        // An empty list gives 0/0, so both coordinates come out NaN.
        return new ElderexPoint(sumX/sumWeights, sumY/sumWeights);
    }
}
