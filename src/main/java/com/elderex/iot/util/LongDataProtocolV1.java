package com.elderex.iot.util;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Version 1 framing uses a separate header block of 6 bytes plus the marker. Every data block then
 * ends with a block number byte and a total block count byte.
 */
public class LongDataProtocolV1 implements LongDataProtocol {

    @Override
    public int getProtocolVersion(){
        return 1;
    }

    @Override
    public List<byte[]> getBlocksForData(byte[] data, int dataType, int blocksLength) {
        // blocksLength must exceed 2, since two bytes of every block hold counters. Example: 40
        // bytes with blocksLength 20 give 18 payload bytes per block and ceil(40 / 18) = 3 data
        // blocks of 20, 20 and 6 bytes, numbered 1 to 3. Empty data yields only the header.
        int blocksNb = (int) Math.ceil((double) data.length / (blocksLength - 2));
        List<byte[]> blocks = new ArrayList<>();

        // set data header
        byte[] headerData = new byte[6 + "FjEXFh6CVgvfAa".getBytes().length];

        //     use bytes 0-1 for protocol version (2 bytes)
        byte[] bv = ByteBuffer.allocate(2).putShort((short) getProtocolVersion()).array();
        // ByteBuffer writes big-endian, so version 1 becomes the bytes 00 01.
        System.arraycopy(bv, 0, headerData, 0, bv.length);

        //      use bytes 2-5 for payload length (4 bytes)
        byte[] bl = ByteBuffer.allocate(4).putInt(data.length).array();
        System.arraycopy(bl, 0, headerData, bv.length, bl.length);

        //      use the following bytes for the header marker
        byte[] bu = "FjEXFh6CVgvfAa".getBytes();
        System.arraycopy(bu, 0, headerData, bv.length + bl.length, bu.length);
        blocks.add(headerData);
        // set data blocks

        // set first data block
        int j = 0;
        // Data blocks are numbered from 1, and the header carries no number.
        int dataCounter = 1;
        byte[] dataBlock = new byte[blocksLength];
        // split long data in multiple blocks
        for (int i = 0; i < data.length; i++) {
            if (j != blocksLength - 2) {
                // last two bytes are reserved for block id
                // and the total number of data blocks
                dataBlock[j] = data[i];
                j++;

                if (i+1 >= data.length) {
                    byte[] lastDataBlock = new byte[j+2];
                    System.arraycopy(dataBlock, 0, lastDataBlock, 0, j+1);
                    blocks.add(setBlockCounters(lastDataBlock, dataCounter, blocksNb));
                }
            } else {
                // save data block
                blocks.add(setBlockCounters(dataBlock, dataCounter, blocksNb));
                dataBlock = new byte[blocksLength];
                dataBlock[0] = data[i];
                // reset cursor
                j = 1;
                dataCounter++;

                if (i+1 >= data.length) {
                    byte[] lastDataBlock = new byte[j+2];
                    System.arraycopy(dataBlock, 0, lastDataBlock, 0, j+1);
                    blocks.add(setBlockCounters(lastDataBlock, dataCounter, blocksNb));
                }
            }
        }

        return blocks;
    }

    @Override
    public boolean isBlockAHeader(byte[] block) {
        // A block shorter than 6 bytes throws in copyOfRange and counts as not a header.
        try {
            String maybeId = new String(Arrays.copyOfRange(block, 6, ("FjEXFh6CVgvfAa".getBytes().length + 6)));
            return maybeId.equals("FjEXFh6CVgvfAa");
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public byte[] extractDataFromBlock(byte[] block) {
        if (isBlockAHeader(block)) {
            return new byte[0];
        }

        // Drops the block number and total count bytes.
        return Arrays.copyOfRange(block, 0, block.length - 2);
    }

    @Override
    public int getProtocolVersionFromHeader(byte[] headerBlock) {
        return ByteBuffer.wrap(Arrays.copyOfRange(headerBlock, 0, 2)).getShort();
    }

    @Override
    public int getDataLengthFromHeader(byte[] headerBlock) {
        return ByteBuffer.wrap(Arrays.copyOfRange(headerBlock, 2, 6)).getInt();
    }

    @Override
    public int getDataTypeFromHeader(byte[] headerBlock) {
        // The V1 header has no type field, so every payload reports 0, which is DATA_TYPE_DATA.
        return 0;
    }

    /**
     * Only the low 8 bits of each counter fit, so counts above 255 wrap.
     */
    private static byte[] setBlockCounters (byte[] dataBlock, int counterId, int maxCounter) {
        // set counter to actual block
        dataBlock[dataBlock.length-2] = (byte) counterId;

        // set max counter, to check if all data has been received
        dataBlock[dataBlock.length-1] = (byte) maxCounter;

        return dataBlock;
    }

    @Override
    public int getBlockNumber(byte[] block) {
        // The block number is the second-to-last byte, read unsigned, and the last byte holds the
        // total count.
        return block[block.length-2] & 0xFF;
    }

    @Override
    public boolean checkBlocksInOrder(int previousBlockId, int blockId) {
        return blockId == previousBlockId + 1
                || (previousBlockId == "FjEXFh6CVgvfAa".charAt(12) && blockId == 1);
    }
}
