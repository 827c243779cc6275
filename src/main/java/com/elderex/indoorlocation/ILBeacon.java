/*
 * Ties a beacon's identifiers and its map placement to its latest ranging readings. Two flags tell
 * apart a beacon that may be used in position computation and one that was used in one. The
 * Bluetooth device and the UBeacon are also exposed.
 */
package com.elderex.indoorlocation;

import android.bluetooth.BluetoothDevice;

import com.elderex.beacon.UBeacon;

import java.util.Date;

/**
 * A beacon of a map as the SDK sees it: its identifiers, its position and its last ranging.
 */
public interface ILBeacon {
    Date getLastSeen();

    int getBatteryLevel();

    double getDistance();

    String getMapUuid();

    ElderexCoordinates2D getGeographicalPosition();

    ElderexPoint getPosition();

    boolean isValidatedForPositionCalculation();

    boolean wasUsedForPositionComputation();

    double getRssi();

    int getTxPower();

    int getCrc16();

    int getMajor();

    int getMinor();

    String getProximityUuid();

    BluetoothDevice getBluetoothDevice();

    UBeacon getUBeacon();
}
