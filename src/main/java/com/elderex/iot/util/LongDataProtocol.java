/*
 * Defines how a payload is split into a header block plus numbered data blocks, and how the
 * version, length, type, block number and payload bytes are read back; DATA_TYPE values are passed
 * as dataType.
 */
package com.elderex.iot.util;

import java.util.List;

public interface LongDataProtocol {

    public int DATA_TYPE_DATA = 0;
    public int DATA_TYPE_JSON_STRING = 1;
    public int DATA_TYPE_OPUS_ENCODED_SOUND = 2;
    public int DATA_TYPE_STRING = 3;

    int getProtocolVersion();

    int getProtocolVersionFromHeader(byte[] block);

    boolean isBlockAHeader(byte[] block);

    int getDataLengthFromHeader(byte[] block);

    int getDataTypeFromHeader(byte[] block);

    int getBlockNumber(byte[] block);

    boolean checkBlocksInOrder(int previousBlockId, int blockId);

    byte[] extractDataFromBlock(byte[] block);

    List<byte[]> getBlocksForData(byte[] data, int dataType, int blocksLength);

}
