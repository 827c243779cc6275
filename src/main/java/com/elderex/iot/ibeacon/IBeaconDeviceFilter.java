/*
 * Accepts an advertisement only when IBeacon.getIBeaconIdentifiers returns a non-null identifier
 * array for its scan record; device and RSSI are ignored.
 */
package com.elderex.iot.ibeacon;

import android.bluetooth.BluetoothDevice;

import com.elderex.iot.ble.BleDeviceFilter;

public class IBeaconDeviceFilter implements BleDeviceFilter {

	@Override
	public boolean isCorrect(BluetoothDevice device, int rssi, byte[] scanRecord) {
		int[] ids = IBeacon.getIBeaconIdentifiers(scanRecord);
		
		return (ids != null);
	}

}
