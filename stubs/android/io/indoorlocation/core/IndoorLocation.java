// Stand-in for io.indoorlocation.core (not served by any reachable registry): a location with its
// floor, as providers dispatch it. Only the members the app uses.
package io.indoorlocation.core;

public class IndoorLocation {
    private final String provider;
    private double latitude;
    private double longitude;
    private Double floor;
    private long time;
    private float bearing;

    public IndoorLocation(String provider, double latitude, double longitude, Double floor, long time) {
        this.provider = provider;
        this.latitude = latitude;
        this.longitude = longitude;
        this.floor = floor;
        this.time = time;
    }

    public String getProvider() {
        return provider;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public Double getFloor() {
        return floor;
    }

    public void setFloor(Double floor) {
        this.floor = floor;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public float getBearing() {
        return bearing;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }
}
