/*
 * Represents one configured beacon, identified by its major and minor, and linked to a live
 * UBeacon scan record. Static setup (coordinates, calibration, uwb) comes from JSON or from the
 * constructors. Live readings such as RSSI, distance, battery and last seen are forwarded from the
 * bound UBeacon, with fixed fallbacks when none is bound. equals and hashCode use only major and
 * minor, so a configured instance and a scanned instance of the same beacon match in sets and
 * maps.
 */
package com.elderex.indoorlocation.implementation;

import android.bluetooth.BluetoothDevice;

import com.elderex.beacon.UBeacon;
import com.elderex.indoorlocation.ElderexCoordinates2D;
import com.elderex.indoorlocation.ElderexPoint;

import java.util.Date;

public class ILBeacon implements com.elderex.indoorlocation.ILBeacon {

    public double calibration;
    public int major;
    public int minor;
    public double pos_x;
    public double pos_y;
    public boolean uwb;
    public double xm;
    public double ym;
    public double zm;

    // Called once JSON parsing completes to build the position from pos_x/pos_y
    void updatePosition() {
        // Replaces any point set earlier with one built from the raw coordinates.
        this.position = new ElderexPoint(this.pos_x,this.pos_y);
    }

    // Beacon is considered valid if distance is less than this threshold
    public static double MIN_ACCEPTABLE_BEACON_ACCURACY = 12;

    //Beacon is considered valid if rssi is higher than this threshold
    public static double MIN_ACCEPTABLE_BEACON_RSSI = -75;

    public double weight = 0;
    private boolean validated = false;
    private boolean usedForPositionComputation = false;

    private ElderexCoordinates2D geographicalPosition;
    private ElderexPoint position;
    private String mapUuid;

    /**
     * Stays null until the UBeacon constructor or a matching setUBeacon binds it; every getter for
     * a live reading checks it first.
     */
    private UBeacon uBeacon;

    public ILBeacon() {

    }

    @Override
    public Date getLastSeen () {
        if(uBeacon!=null) {
            return uBeacon.getLastSeen();
        } else return null;
    }

    @Override
    public int getBatteryLevel () {
        // When no UBeacon is bound, the fallbacks are -1 for battery and distance, 0 for RSSI, tx
        // power and CRC, and null for the date, UUID and device.
        if(uBeacon!=null){
            return uBeacon.getBatteryLevel();
        } else return -1;
    }

    @Override
    public double getDistance () {
        if(uBeacon!=null){
            return uBeacon.getDistance();
        } else return -1;
    }

    @Override
    public String getMapUuid() {
        return mapUuid;
    }

    @Override
    public ElderexCoordinates2D getGeographicalPosition() {
        return this.geographicalPosition;
    }

    @Override
    public ElderexPoint getPosition() {
        return this.position;
    }

    @Override
    public boolean isValidatedForPositionCalculation() {
        return this.validated;
    }

    @Override
    public boolean wasUsedForPositionComputation() {
        return this.usedForPositionComputation;
    }

    @Override
    public double getRssi () {
        if(uBeacon!=null){
            // Returns the running average rather than the latest sample.
            return uBeacon.getRunningAverageRssi();
        } else return 0;
    }

    @Override
    public int getTxPower () {
        if(uBeacon!=null){
            return uBeacon.getTxPower();
        } else return 0;
    }

    @Override
    public int getCrc16 () {
        if(uBeacon!=null) {
            return uBeacon.getCrc16();
        } else return 0;
    }

    @Override
    public int getMajor () {
        return major;
    }

    @Override
    public int getMinor () {
        return minor;
    }

    @Override
    public String getProximityUuid () {
        if(uBeacon!=null){
            return uBeacon.getProximityUUID();
        } else return null;
    }

    @Override
    public BluetoothDevice getBluetoothDevice () {
        if(uBeacon!=null){
            return uBeacon.getBluetoothDevice();
        } else return null;
    }

    /**
     * Keeps the point and pos_x/pos_y in step, so serialize writes the same coordinates that
     * getPosition returns; a null argument throws NullPointerException.
     */
    public void setPosition(ElderexPoint position) {
        this.position = position;
        this.pos_x = position.x;
        this.pos_y = position.y;
    }

    /**
     * A bound UBeacon is updated as well, so matchesUBeacon and setUBeacon keep agreeing with this
     * beacon's identity.
     */
    public void setMajor(int major) {
        if(uBeacon!=null){
            this.uBeacon.setMajor(major);
        }
        this.major = major;
    }

    public void setMinor(int minor) {
        if(uBeacon!=null){
            this.uBeacon.setMinor(minor);
        }
        this.minor = minor;
    }

    public boolean matchesUBeacon(UBeacon uBeacon){
        return this.major == uBeacon.getMajor() && this.minor == uBeacon.getMinor();
    }

    void setUsedForPositionComputation(boolean usedForPositionComputation) {
        this.usedForPositionComputation = usedForPositionComputation;
    }

    public void setValidatedForPositionCalculation(boolean validated) {
        this.validated = validated;
    }

    @Override
    public UBeacon getUBeacon() {
        return this.uBeacon;
    }

    public void setUBeacon(UBeacon uBeacon){
        // A UBeacon with a different major or minor is ignored and the previous binding stays; a
        // null argument throws NullPointerException.
        if(this.major == uBeacon.getMajor() && this.minor == uBeacon.getMinor()){
            this.uBeacon = uBeacon;
        }
    }

    public void setMapUuid(String mapUuid) {
        this.mapUuid = mapUuid;
    }

    public void setGeographicalPosition(ElderexCoordinates2D geographicalPosition) {
        this.geographicalPosition = geographicalPosition;
    }

    /**
     * Example: RSSI -70 with distance 5 passes. RSSI -80 or distance 12 fails, because both checks
     * are strict. A beacon with no UBeacon bound has not been heard and fails.
     */
    public static boolean isBeaconValidForPositionCalculation(ILBeacon beacon) {
        // The null check must come first: an unbound beacon reports distance -1 and RSSI 0, which
        // would otherwise pass both thresholds.
        return (beacon.getUBeacon() != null && beacon.getRssi() > MIN_ACCEPTABLE_BEACON_RSSI && beacon.getDistance() < MIN_ACCEPTABLE_BEACON_ACCURACY);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ILBeacon other = (ILBeacon) obj;
        if (this.major != other.major) {
            return false;
        }

        if (this.minor != other.minor) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Example: major 1 and minor 2 give 31 + 2 = 33. This is consistent with equals because
        // both use only major and minor.
        return 31 * major + minor;
    }

    public ILBeacon(int major, int minor,double pos_x, double pos_y,double calibration, double xm, double ym, double zm, boolean uwb){
        this.major = major;
        this.minor = minor;
        // Going through setPosition fills both the point and pos_x/pos_y. uBeacon stays null, so
        // the live getters return fallbacks until setUBeacon is called.
        setPosition(new ElderexPoint(pos_x,pos_y));
        this.calibration=calibration;
        this.xm=xm;
        this.ym=ym;
        this.zm=zm;
        this.uwb=uwb;
    }

    public ILBeacon(UBeacon beacon){
        this.major = beacon.getMajor();
        this.minor = beacon.getMinor();
        // position stays null and the coordinates stay 0; only identity and live data are set.
        this.uBeacon = beacon;
    }

    public ILBeacon(ILBeacon beacon) {

        this.major = beacon.getMajor();
        this.minor = beacon.getMinor();
        this.mapUuid = beacon.getMapUuid();
        // The position, geographicalPosition and uBeacon references are shared with the source.
        // usedForPositionComputation starts false, and pos_x/pos_y stay 0, so position alone
        // carries the coordinates.
        this.position = beacon.getPosition();
        this.validated = beacon.isValidatedForPositionCalculation();
        this.geographicalPosition = beacon.getGeographicalPosition();
        this.weight = beacon.weight;
        this.calibration =beacon.calibration;
        this.uBeacon = beacon.getUBeacon();
        this.xm=beacon.xm;
        this.ym=beacon.ym;
        this.zm=beacon.zm;
        this.uwb=beacon.uwb;
    }

}
