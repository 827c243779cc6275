/*
 * Parses advertisements that match a fixed layout into UBeacon objects. It then reads extra fields
 * from fixed offsets of the raw bytes: battery level, message format, mesh and connectable flags,
 * and a CRC carried inside major and minor.
 */
package com.elderex.beacon;

import android.bluetooth.BluetoothDevice;

import org.altbeacon.beacon.BeaconParser;

public class UBeaconParser extends BeaconParser {
	public static final String TAG = "UBeaconParser";

	// UBeacon general layout
	public static final String	UBEACON_LAYOUT	= "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";

	public UBeaconParser() {
		mHardwareAssistManufacturers = new int[] { 0x118, 0x4c };
		setBeaconLayout(UBEACON_LAYOUT);
		mIdentifier = "ubeacon";
	}

	@Override
	public UBeacon fromScanData(byte[] bytes, int rssi, BluetoothDevice device, long timestamp) {

		String scanDataHex = BeaconParser.bytesToHex(bytes);
		// The library fills the supplied UBeacon and returns null when the bytes do not fit the
		// layout, so every read below is skipped for such packets.
		UBeacon beacon = (UBeacon) super.fromScanData(bytes, rssi, device, timestamp, new UBeacon());
		if (beacon != null) {

			// battery level
			int index = scanDataHex.indexOf("0a18", 104);
			// The marker must start exactly at hex character 104, which is byte 52. The level is
			// read from characters 110–111, which is byte 55. A level of 0 is left unset.
			if (index == 104 && scanDataHex.length() >= index + 8) {
				int batteryLevel = Integer.parseInt(scanDataHex.substring(index + 6, index + 8), 16);
				if (batteryLevel > 0) {
					beacon.setBatteryLevel(batteryLevel);
				}
			}

			// message format
			if (bytes.length > 54) {
				beacon.setMessageFormat(bytes[54] & 0xff);
			}

			// These length checks keep short packets from throwing on the fixed offsets.
			if (bytes.length > 56) {
				// mesh capabilities
				beacon.setMeshEnabled((bytes[56] & 0x8) == 0x8);

				// connectable status
				beacon.setConnectable((bytes[56] & 0x10) == 0x10);
			}

			// raw advertisement bytes
			beacon.setScanData(bytes);

			// CRC16 packed into major and minor
			beacon.setCrc16(UBeaconSecurityManager.getCrc16FromAdvertisement(beacon.getMajor(), beacon.getMinor()));
		}
		return beacon;
	}
}
