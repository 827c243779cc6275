/*
 * Holds one venue as parsed from JSON and, once parsing ends, orders its maps so the most recently
 * updated one comes first.
 */
package com.elderex.indoorlocation.implementation.content.resource;

import java.util.Date;
import java.util.List;

public class Venue {

    public String address;
    public String city;
    public String country;
    public String created_at;
    public String ext_id;
    public int id;
    public double lat;
    public double lng;
    public String name;
    public String street;
    public List<Map> u_maps;
    public String updated_at;
    public String url_link;
    public String zip_code;

    /**
     * Bubble sort that works in place and returns the same list. A map moves ahead only when it is
     * strictly newer, so ties keep their order and undated maps sink to the end. Example: times
     * t1, none, t3 become t1, t3, none after the first pass, then t3, t1, none. Every element must
     * be non-null.
     */
    private static List<Map> sortMapsNewestFirst( List<Map> maps){
        for (int i = 0; i < maps.size() - 1; i++) {
            for (int j = 1; j < maps.size() - i; j++) {
                // A map without a readable date counts as the oldest.
                Date previous = maps.get(j - 1).updatedAt(), next = maps.get(j).updatedAt();
                if(next != null && (previous == null || previous.before(next))){
                    Map swap = maps.get(j -1);
                    maps.set(j-1, maps.get(j));
                    maps.set(j, swap);
                }
            }
        }

        return maps;
    }

    protected void onParseComplete(){
        //sort maps by updatedAt, newest first.
        if (u_maps != null) {
            u_maps = sortMapsNewestFirst(u_maps);
        }
    }
}
