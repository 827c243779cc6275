/*
 * Computes a 16-bit checksum one bit at a time, most significant bit first, with no lookup table.
 */
package com.elderex.ble.obfuscated;

/**
 * CRC-16/CCITT-FALSE: polynomial 0x1021, initial value 0xFFFF, no reflection, no final xor.
 */
public class Crc16 {

    /**
     * Returns the CRC of the bytes as an int from 0 to 0xFFFF; "123456789" gives 0x29B1.
     */
    public static int compute(byte[] bytes) {
        int crc = 0xFFFF;
        for (byte b : bytes) {
            crc ^= (b & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                // Bits shifted above bit 15 do no harm: only bit 15 is tested, and the return
                // masks the rest off.
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
