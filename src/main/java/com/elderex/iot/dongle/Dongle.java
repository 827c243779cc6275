package com.elderex.iot.dongle;

import android.bluetooth.BluetoothDevice;

import com.elderex.iot.ble.BleDevice;

/**
 * The Dongle represents the BLE dongle device. It defines device specific UUIDs.
 */
public class Dongle extends BleDevice {
    /**
     * Service, write and notification characteristic UUIDs of the dongle; they differ only in the
     * first group.
     */
    public static final String SERVICE_UUID = "D9500001-F608-42CD-A37E-92A559491B2B";
    public static final String WRITE_CHARACTERISTIC_UUID = "D9500002-F608-42CD-A37E-92A559491B2B";
    public static final String NOTIFICATION_CHARACTERISTIC_UUID = "D9500003-F608-42CD-A37E-92A559491B2B";

    public Dongle(BluetoothDevice device, double rssi, byte[] scanRecord) {
        super(device, rssi, scanRecord);
    }
}
