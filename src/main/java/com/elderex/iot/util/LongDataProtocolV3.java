package com.elderex.iot.util;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Version 3 framing works like V2 but adds a data type byte, so the marker and payload move one
 * byte later. A header that can hold the whole payload is shortened to fit it.
 */
public class LongDataProtocolV3 implements LongDataProtocol {

    @Override
    public int getProtocolVersion(){
        return 3;
    }

    /**
     * Layout: byte 0 is the version, byte 1 the data type, bytes 2-5 the big-endian payload
     * length, bytes 6-9 the marker, payload from byte 10, and the last byte counter 0. The header
     * carries at most blocksLength - 11 payload bytes, and each data block carries blocksLength -
     * 1.
     */
    @Override
    public List<byte[]> getBlocksForData(byte[] data, int dataType, int blocksLength) {
        List<byte[]> blocks = new ArrayList<>();

        // set data header
        byte[] headerData = new byte[blocksLength];
        // shrink header block if the whole data fits in it
        if (blocksLength > data.length+10) {
            // Example: 5 bytes with blocksLength 20 give one 16-byte header, made of 10 field
            // bytes, 5 payload bytes and the counter, and no data blocks.
            headerData = new byte[10+data.length+1];
        }

        //     use byte 0 for protocol version (1 byte)
        byte[] bv = new byte[]{(byte) getProtocolVersion()};
        System.arraycopy(bv, 0, headerData, 0, bv.length);

        //     use byte 1 for data type (1 bytes)
        byte[] bt = new byte[]{(byte) dataType};
        // Only the low 8 bits of dataType are kept.
        System.arraycopy(bt, 0, headerData, bv.length, bt.length);

        //      use bytes 2-5 for payload length (4 bytes)
        byte[] bl = ByteBuffer.allocate(4).putInt(0, data.length).array();
        System.arraycopy(bl, 0, headerData, bv.length + bt.length, bl.length);

        //      use bytes 6-9 for the header marker
        byte[] bu = "FjEX".getBytes();
        System.arraycopy(bu, 0, headerData, bv.length + bt.length + bl.length, bu.length);

        // set offset
        int j = bv.length + bt.length + bl.length + bu.length;

        // fill blank filled space in header block with start of data
        int i;
        // Stops at the counter byte or when the payload runs out. Example: 100 bytes with
        // blocksLength 20 put 9 bytes here, then data blocks 1-5 carry 19, 19, 19, 19 and 15
        // bytes.
        for (i = 0; i < blocksLength-1 && j < headerData.length-1 && (j-bv.length-bt.length-bl.length-bu.length) < data.length; i++, j++) {
            headerData[j] = data[i];
        }
        // set block counter for header
        headerData[headerData.length-1] = (byte) 0;
        blocks.add(headerData);

        // set first data block
        j = 0;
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
            String maybeId = new String(Arrays.copyOfRange(block, 6, ("FjEX".getBytes().length + 6)));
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
            // Header payload starts after the 6 field bytes and the 4-byte marker.
            return Arrays.copyOfRange(block, "FjEX".getBytes().length + 6, block.length-1);
        }

        return Arrays.copyOfRange(block, 0, block.length-1);
    }

    @Override
    public int getProtocolVersionFromHeader(byte[] headerBlock) {
        return (int) Long.parseLong(ByteUtils.toHex(Arrays.copyOfRange(headerBlock, 0, 1)), 16);
    }

    @Override
    public int getDataLengthFromHeader(byte[] headerBlock) {
        // The length sits at bytes 2-5 here, one byte later than in V2.
        return (int) Long.parseLong(ByteUtils.toHex(Arrays.copyOfRange(headerBlock, 2, 6)), 16);
    }

    @Override
    public int getDataTypeFromHeader(byte[] headerBlock) {
        // Returns the type byte written by getBlocksForData, which V1 and V2 do not store.
        return (int) Long.parseLong(ByteUtils.toHex(Arrays.copyOfRange(headerBlock, 1, 2)), 16);
    }

    @Override
    public int getBlockNumber(byte[] block) {
        return block[block.length-1] & 0xFF;
    }

    @Override
    public boolean checkBlocksInOrder(int previousBlockId, int blockId) {
        // Counters wrap from 255 to 0, and block 0 is the header.
        return blockId == (previousBlockId+1) % 256;
    }
}
