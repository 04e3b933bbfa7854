/*
 * One parsed frame: the schema id plus the body, a slice of buffer starting at offset for length
 * bytes; buffer still includes the header.
 */
package com.zenrelor.agent.kafka.avro;

public class WireMessage {

    public final int schemaId;

    public final byte[] buffer;

    final int offset;
    final int length;

    WireMessage(
        int schemaId,
        byte[] buffer,
        int offset,
        int length
    ) {
        this.schemaId = schemaId;
        this.buffer = buffer;
        this.offset = offset;
        this.length = length;
    }
}
