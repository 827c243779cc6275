package com.elderex.indoorlocation.implementation.util;

import com.elderex.indoorlocation.implementation.ILBeacon;

import java.util.List;

public class BeaconSorter {

    /**
     * Sorts List <ILBeacon> array in ascending order
     * @param list of unsorted ILBeacons
     */
    public static List<ILBeacon> sortByDistance (List<ILBeacon> list) {
        //better approach to this problem is to implement mergesort version that sorts input array in worst-case
        //in O(n*log(n)). Bubble way of sort works in O(n^2), but this should be satisfactory for the purpose.
        for (int i = 0; i < list.size() - 1; i++) {
            // Bubble sort in place, ascending by distance. The list passed in is modified and
            // returned. Equal distances are never swapped, so ties keep their order. An empty or
            // one-element list is left unchanged.
            for (int j = 1; j < list.size() - i; j++) {
                if (list.get(j-1).getDistance() > list.get(j).getDistance()) {
                    ILBeacon tmp = list.get(j-1);
                    list.set(j-1, list.get(j));
                    list.set(j, tmp);
                }
            }

        }
        return list;
    }
}
