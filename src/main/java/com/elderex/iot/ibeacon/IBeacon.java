/*
 * Walks the scan record's advertising structures, each a length byte followed by that many bytes.
 * It returns the identifiers from the first structure that matches the iBeacon pattern.
 */
package com.elderex.iot.ibeacon;

/**
 * Reads the iBeacon frame of a BLE scan record: manufacturer data (type 0xFF) of company 0x004C
 * with beacon type 0x02 0x15, then the 16-byte proximity UUID, major, minor and TX power.
 */
public class IBeacon {

    /**
     * Returns {major, minor}, or null when the scan record holds no iBeacon frame.
     */
    public static int[] getIBeaconIdentifiers(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        int i = 0;
        while (i < scanRecord.length - 1) {
            int length = scanRecord[i] & 0xFF;
            // A zero length ends the data, and a structure that would run past the array stops the
            // walk instead of reading out of bounds.
            if (length == 0 || i + length >= scanRecord.length) {
                return null;
            }
            int type = scanRecord[i + 1] & 0xFF;
            // A length of 26 covers the type byte and the 25 bytes through TX power, so indexes up
            // to i + 26 are in range. The company id is matched low byte first.
            if (type == 0xFF && length >= 26 && scanRecord[i + 2] == 0x4C && scanRecord[i + 3] == 0x00
                    && scanRecord[i + 4] == 0x02 && scanRecord[i + 5] == 0x15) {
                // Major and minor are read high byte first: bytes 0x01 0x02 give 258.
                int major = ((scanRecord[i + 22] & 0xFF) << 8) | (scanRecord[i + 23] & 0xFF);
                int minor = ((scanRecord[i + 24] & 0xFF) << 8) | (scanRecord[i + 25] & 0xFF);
                return new int[]{major, minor};
            }
            i += length + 1;
        }
        return null;
    }
}
