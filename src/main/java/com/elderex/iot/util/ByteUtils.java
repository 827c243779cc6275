/*
 * Static helpers that render bytes as uppercase hex and cut an array into copies of a fixed size.
 */
package com.elderex.iot.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ByteUtils {

    /**
     * Plain hex digits, two per byte and no separator: {0x01, 0xAB} gives "01AB".
     */
    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask gives 0 to 255 and the format pads to two digits, so 0x05 prints 05 and
            // 0xAB prints AB.
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    /**
     * Cuts data into blocks of blockSize bytes, the last one shorter; the list can be changed.
     */
    public static List<byte[]> split(byte[] data, int blockSize) {
        List<byte[]> blocks = new ArrayList<>();
        // With 10 bytes and blockSize 4 the blocks hold 4, 4 and 2 bytes; empty data gives an
        // empty list.
        for (int start = 0; start < data.length; start += blockSize) {
            blocks.add(Arrays.copyOfRange(data, start, Math.min(data.length, start + blockSize)));
        }
        return blocks;
    }
}
