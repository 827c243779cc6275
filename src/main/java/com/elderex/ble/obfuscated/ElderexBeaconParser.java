package com.elderex.ble.obfuscated;

import android.bluetooth.BluetoothDevice;

import com.elderex.beacon.BufferedBeacon;
import com.elderex.beacon.UBeaconParser;

import org.altbeacon.beacon.BeaconParser;

public class ElderexBeaconParser extends BeaconParser {

    public ElderexBeaconParser() {
        super();

        mHardwareAssistManufacturers = new int[] {0x0118, 0x004c};
        // iBeacon layout: bytes 2-3 must be 0x02 0x15, bytes 4-19, 20-21 and 22-23 are three
        // identifiers, and byte 24 is the power value.
        setBeaconLayout(UBeaconParser.UBEACON_LAYOUT);
        mIdentifier = "ubeacon";
    }

    @Override
    public BufferedBeacon fromScanData(byte[] bytesToParse, int rssi, BluetoothDevice device, long timestamp) {
        // Passing a new BufferedBeacon makes the parser fill that subtype, which is why the cast
        // holds.
        return (BufferedBeacon) super.fromScanData(bytesToParse, rssi, device, timestamp, new BufferedBeacon());
    }
}
