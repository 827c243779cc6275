/*
 * Decides whether a scan result, with RSSI and advertising bytes, qualifies.
 */
package com.elderex.iot.ble;

import android.bluetooth.BluetoothDevice;

public interface BleDeviceFilter
{
    boolean isCorrect(BluetoothDevice device, int rssi, byte[] advertisingData);
}
