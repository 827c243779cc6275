/*
 * Collects block payloads into one buffer, from a header block until the buffer holds the length
 * the header announced. Each block's number is checked against the previous block's through the
 * protocol. Only one message is in progress at a time, and a new header throws away any partial
 * one.
 */
package com.elderex.iot.util;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Rebuilds a message from a header block and the data blocks after it, with the protocol's own
 * methods. The listener gets each whole message, or an error for a data block that comes before
 * a header or out of order.
 */
public class BlockReassembler {

    public interface Listener {
        void onMessage(byte[] data);

        void onError(Error error);
    }

    private final LongDataProtocol protocol;
    private final Listener listener;

    private ByteArrayOutputStream message;
    private int expectedLength;
    private int previousBlockId;

    public BlockReassembler(LongDataProtocol protocol, Listener listener) {
        this.protocol = protocol;
        this.listener = listener;
    }

    public void processBlock(byte[] block) {
        // A header's own payload is written too, and its block number becomes the one the next
        // block is checked against.
        if (protocol.isBlockAHeader(block)) {
            message = new ByteArrayOutputStream();
            expectedLength = protocol.getDataLengthFromHeader(block);
        } else if (message == null) {
            listener.onError(new Error("Data block received before a header block"));
            return;
        } else if (!protocol.checkBlocksInOrder(previousBlockId, protocol.getBlockNumber(block))) {
            // An out-of-order block drops the partial message, so the blocks after it are rejected
            // until a new header arrives.
            reset();
            listener.onError(new Error("Block received out of order"));
            return;
        }
        previousBlockId = protocol.getBlockNumber(block);
        byte[] data = protocol.extractDataFromBlock(block);
        message.write(data, 0, data.length);
        if (message.size() >= expectedLength) {
            // Bytes past the announced length are cut off. With length 10 and blocks of 4, 4 and 4
            // bytes, the third block completes the message and 2 bytes are dropped.
            byte[] whole = Arrays.copyOf(message.toByteArray(), expectedLength);
            reset();
            listener.onMessage(whole);
        }
    }

    public void reset() {
        message = null;
        expectedLength = 0;
    }
}
