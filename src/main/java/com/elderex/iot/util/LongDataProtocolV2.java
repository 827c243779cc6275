package com.elderex.iot.util;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Version 2 framing uses a full-length header block that carries the first payload bytes after its
 * fields. Every block ends with one counter byte, which is 0 for the header.
 */
public class LongDataProtocolV2 implements LongDataProtocol {

    @Override
    public int getProtocolVersion(){
        return 2;
    }

    /**
     * Layout: byte 0 is the version, bytes 1-4 the big-endian payload length, bytes 5-8 the
     * marker, payload from byte 9, and the last byte the counter. Example: 100 bytes with
     * blocksLength 20 put payload bytes 0-9 in the header, then data blocks 1-5 carry 19, 19, 19,
     * 19 and 14 bytes, so the last block is 15 bytes long.
     */
    @Override
    public List<byte[]> getBlocksForData(byte[] data, int dataType, int blocksLength) {
        List<byte[]> blocks = new ArrayList<>();

        // set data header
        byte[] headerData = new byte[blocksLength];

        //     use byte 0 for protocol version (1 byte)
        byte[] bv = new byte[]{(byte) getProtocolVersion()};
        System.arraycopy(bv, 0, headerData, 0, bv.length);

        //      use bytes 1-4 for payload length (4 bytes)
        byte[] bl = ByteBuffer.allocate(4).putInt(0, data.length).array();
        System.arraycopy(bl, 0, headerData, bv.length, bl.length);

        //      use bytes 5-8 for the header marker
        byte[] bu = "FjEX".getBytes();
        System.arraycopy(bu, 0, headerData, bv.length + bl.length, bu.length);

        // set offset
        int j = bv.length + bl.length + bu.length;

        // fill blank filled space in header block with start of data
        int i;
        for (i = 0; j < blocksLength-1 && i < data.length; i++, j++) {
            headerData[j] = data[i];
        }

        // set block counter for header
        headerData[headerData.length-1] = (byte) 0;
        blocks.add(headerData);

        // set first data block
        j = 0;
        // i keeps its value, so data blocks resume right after the bytes placed in the header. If
        // the header took everything, no data block follows. Counters run up from 1 and wrap from
        // 255 to 0.
        int dataCounter = 1;
        byte[] dataBlock = new byte[blocksLength];
        // split long data in multiple blocks
        // i = index in data, j = index in the current block
        for (; i < data.length; i++) {
            if (j != blocksLength - 1) {
                // last byte is reserved for the block counter
                dataBlock[j] = data[i];
                j++;

                if (i+1 >= data.length) {
                    byte[] lastDataBlock = new byte[j+1];
                    System.arraycopy(dataBlock, 0, lastDataBlock, 0, j+1);

                    // set counter to latest block
                    lastDataBlock[lastDataBlock.length-1] = (byte) (dataCounter % 256);
                    blocks.add(lastDataBlock);
                    dataCounter++;
                }
            } else {
                // set last block counter
                dataBlock[dataBlock.length-1] = (byte) (dataCounter % 256);

                // save data block
                blocks.add(dataBlock);
                dataCounter++;

                dataBlock = new byte[blocksLength];
                dataBlock[0] = data[i];

                // reset cursor
                j = 1;

                if (i+1 >= data.length) {
                    byte[] lastDataBlock = new byte[j+1];
                    System.arraycopy(dataBlock, 0, lastDataBlock, 0, j+1);

                    // set counter to latest block
                    lastDataBlock[lastDataBlock.length-1] = (byte) (dataCounter % 256);
                    blocks.add(lastDataBlock);
                    dataCounter++;
                }
            }
        }

        return blocks;
    }

    @Override
    public boolean isBlockAHeader(byte[] block) {
        try {
            String maybeId = new String(Arrays.copyOfRange(block, 5, ("FjEX".getBytes().length + 5)));
            // Requires both the marker and counter 0, so a data block whose counter wrapped to 0
            // is told apart by its marker bytes.
            return maybeId.equals("FjEX") && getBlockNumber(block) == 0;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public byte[] extractDataFromBlock(byte[] block) {
        if (isBlockAHeader(block)) {
            // Header payload starts after the 5 field bytes and the 4 marker bytes. The trailing
            // counter byte is left out in both cases.
            return Arrays.copyOfRange(block, "FjEX".getBytes().length + 5, block.length-1);
        }

        return Arrays.copyOfRange(block, 0, block.length-1);
    }

    @Override
    public int getProtocolVersionFromHeader(byte[] headerBlock) {
        return (int) Long.parseLong(ByteUtils.toHex(Arrays.copyOfRange(headerBlock, 0, 1)), 16);
    }

    @Override
    public int getDataLengthFromHeader(byte[] headerBlock) {
        return (int) Long.parseLong(ByteUtils.toHex(Arrays.copyOfRange(headerBlock, 1, 5)), 16);
    }

    @Override
    public int getDataTypeFromHeader(byte[] headerBlock) {
        // in V2, always assume we're transmitting data
        return LongDataProtocol.DATA_TYPE_DATA;
    }

    @Override
    public int getBlockNumber(byte[] block) {
        return block[block.length-1] & 0xFF;
    }

    @Override
    public boolean checkBlocksInOrder(int previousBlockId, int blockId) {
        // After 255 the next expected counter is 0, which matches the modulo-256 counters written
        // by getBlocksForData.
        return blockId == (previousBlockId+1) % 256;
    }
}
