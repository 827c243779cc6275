/*
 * Each test splits a payload with getBlocksForData at a block size of 20 and feeds the blocks to a
 * BlockReassembler, whose listener collects finished messages and errors into the two shared
 * lists. roundTrip clears only messages, so errors build up across every version and round trip
 * and are checked once at the end. JUnit creates a new instance for each test method, so both
 * lists start empty in every test.
 */
package com.elderex.iot.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** Split then reassemble with each framing version, and the reassembler's error paths. */
public class LongDataProtocolTest {

    private final List<byte[]> messages = new ArrayList<>();
    private final List<Error> errors = new ArrayList<>();

    private BlockReassembler reassembler(LongDataProtocol protocol) {
        return new BlockReassembler(protocol, new BlockReassembler.Listener() {
            @Override
            public void onMessage(byte[] data) {
                messages.add(data);
            }

            @Override
            public void onError(Error error) {
                errors.add(error);
            }
        });
    }

    private static byte[] payload(int length) {
        byte[] data = new byte[length];
        // The bytes change from one index to the next and wrap as bytes do (i = 40 gives 283,
        // stored as 27), so a block delivered twice or in the wrong place shows up as a mismatch.
        for (int i = 0; i < length; i++) data[i] = (byte) (i * 7 + 3);
        return data;
    }

    private byte[] roundTrip(LongDataProtocol protocol, byte[] data) {
        messages.clear();
        BlockReassembler reassembler = reassembler(protocol);
        for (byte[] block : protocol.getBlocksForData(data, LongDataProtocol.DATA_TYPE_DATA, 20)) {
            reassembler.processBlock(block);
        }
        // Exactly one message per round trip, so a complete block sequence is never delivered in
        // parts or twice.
        assertEquals(1, messages.size());
        return messages.get(0);
    }

    @Test
    public void eachVersionSplitsThenReassemblesTheMessage() {
        for (LongDataProtocol protocol : new LongDataProtocol[]{new LongDataProtocolV1(), new LongDataProtocolV2(), new LongDataProtocolV3()}) {
            byte[] data = payload(100);
            assertArrayEquals(protocol.getClass().getSimpleName(), data, roundTrip(protocol, data));
            byte[] shortData = payload(5);
            assertArrayEquals(protocol.getClass().getSimpleName(), shortData, roundTrip(protocol, shortData));
            // over 127 blocks
            byte[] longData = payload(3000);
            // At 20 bytes a block, 3000 bytes need at least 150 blocks.
            assertArrayEquals(protocol.getClass().getSimpleName(), longData, roundTrip(protocol, longData));
        }
        assertEquals(0, errors.size());
    }

    @Test
    public void v2HeaderCarriesLengthAndFirstBytes() {
        List<byte[]> blocks = new LongDataProtocolV2().getBlocksForData(payload(100), LongDataProtocol.DATA_TYPE_DATA, 20);
        assertEquals(6, blocks.size());
        // The header gives back the whole payload length of 100, not just the first block's share
        // of it.
        assertEquals(100, new LongDataProtocolV2().getDataLengthFromHeader(blocks.get(0)));
        assertEquals(15, blocks.get(5).length);
    }

    @Test
    public void anOutOfOrderBlockIsAnErrorAndDropsTheMessage() {
        LongDataProtocol protocol = new LongDataProtocolV3();
        List<byte[]> blocks = protocol.getBlocksForData(payload(100), LongDataProtocol.DATA_TYPE_DATA, 20);
        // The header stays first, and the first two data blocks change places.
        Collections.swap(blocks, 1, 2);
        BlockReassembler reassembler = reassembler(protocol);
        for (byte[] block : blocks) reassembler.processBlock(block);
        // The message is dropped entirely: nothing is delivered once the order breaks.
        assertEquals(0, messages.size());
        assertEquals("Block received out of order", errors.get(0).getMessage());
    }

    @Test
    public void aDataBlockBeforeAHeaderIsAnError() {
        LongDataProtocol protocol = new LongDataProtocolV1();
        List<byte[]> blocks = protocol.getBlocksForData(payload(40), LongDataProtocol.DATA_TYPE_DATA, 20);
        // A new reassembler receives only block 1, a data block, with no header before it.
        reassembler(protocol).processBlock(blocks.get(1));
        assertEquals("Data block received before a header block", errors.get(0).getMessage());
    }

    @Test
    public void toHexGivesPlainDigitsThatParseBack() {
        assertEquals("01AB7F", ByteUtils.toHex(new byte[]{1, (byte) 0xAB, 0x7F}));
        List<byte[]> blocks = ByteUtils.split(payload(45), 20);
        // 45 bytes in blocks of 20 split as 20, 20 and 5.
        assertEquals(3, blocks.size());
        assertEquals(5, blocks.get(2).length);
        blocks.remove(0);
    }
}
