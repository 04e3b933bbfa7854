/*
 * Reads and writes a five-byte frame: magic byte 0, then a big-endian four-byte schema id. parse
 * throws a RuntimeException on bad input, while tryParse returns null; both share doParse.
 * writeWireHeader emits the same header in front of a payload.
 */
package com.zenrelor.agent.kafka.avro;

import jakarta.validation.constraints.NotNull;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.springframework.lang.Nullable;

public class WireFormat {
    static final byte MAGIC_BYTE = 0;
    private static final int WIRE_HEADER_SIZE = 5;

    private WireFormat() {}

    @NotNull
    public static WireMessage parse(byte[] bs) {
        return doParse(bs, true); // throw if there's something wrong
    }

    @Nullable
    public static WireMessage tryParse(byte[] bs) {
        return doParse(bs, false);
    }

    static void writeWireHeader(int schemaId, OutputStream out) throws IOException {
        out.write(headerBytes(schemaId));
    }

    /**
     * ByteBuffer is big-endian by default, so schema id 258 becomes the bytes 00 00 00 01 02.
     */
    private static byte[] headerBytes(int schemaId) {
        return ByteBuffer.allocate(WIRE_HEADER_SIZE)
            .put(MAGIC_BYTE)
            .putInt(schemaId)
            .array();
    }

    private static WireMessage doParse(byte[] bs, boolean throwOnBadData) {
        ByteBuffer buf = buffer(bs, throwOnBadData);

        if (buf == null) {
            return null;
        }

        // The magic-byte check has already moved the position to 1, so this reads bytes 1 to 4 and
        // leaves the position at 5.
        int schemaId = buf.getInt();
        // A wrapped array has arrayOffset 0, so a 12-byte input gives offset 5 and length 7. The
        // message shares the caller's array instead of copying it.
        int offset = buf.position() + buf.arrayOffset();
        int length = buf.limit() - buf.position();
        return new WireMessage(schemaId, buf.array(), offset, length);
    }

    private static ByteBuffer buffer(byte[] bs, boolean throwOnBadData) {
        // The body must have at least one byte, so an input of exactly five bytes is rejected.
        if (bs == null || bs.length <= WIRE_HEADER_SIZE) {
            if (throwOnBadData) {
                throw new RuntimeException("Wire message is too short");
            }
            return null;
        }
        ByteBuffer buf = ByteBuffer.wrap(bs);
        // get() consumes the magic byte, and doParse relies on that advanced position.
        if (buf.get() != MAGIC_BYTE) {
            if (throwOnBadData) {
                throw new RuntimeException("Bad magic byte");
            }
            return null;
        }
        return buf;
    }
}
