/*
 * Writes trace logs of consumed and produced records. Byte payloads are parsed from the wire
 * format and decoded through the Avro helper, so the log shows the schema id and decoded content.
 * Also builds compact partition and offset summaries for record lists.
 */
package com.zenrelor.agent.kafka;

import com.zenrelor.agent.kafka.avro.KafkaAvroHelper;
import com.zenrelor.agent.kafka.avro.WireFormat;
import com.zenrelor.agent.kafka.avro.WireMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class KafkaMessageLogger {

    private final KafkaAvroHelper helper;
    private final Logger log;

    public KafkaMessageLogger(KafkaAvroHelper helper, Logger log) {
        this.helper = helper;
        this.log = log;
    }

    /**
     * Returns before any decoding when trace is off, so the decode cost is paid only when the line
     * is actually logged.
     */
    public void logConsumerMessage(String topic, int partition, KafkaRecord r) {
        if (!log.isTraceEnabled()) {
            return;
        }
        var keyM = tryDecode(r.key());
        var valueM = tryDecode(r.value());
        log.trace(
                "Consumed record: topic={}, partition={}, offset={}, key_schema_id={}, key={}, value_schema_id={}, value={}, headers={}",
                topic, partition, r.offset(),
                keyM.schemaId, keyM.message, valueM.schemaId, valueM.message,
                r.headers()
        );
    }

    public void logProducerMessage(String topic, Integer partition, KafkaMessage m) {
        if (!log.isTraceEnabled()) {
            return;
        }
        var keyM = tryDecode(m.getKey());
        var valueM = tryDecode(m.getValue());
        log.trace(
                "Produced record: topic={}, partition={}, key_schema_id={}, key={}, value_schema_id={}, value={}, headers={}",
                topic, partition, keyM.schemaId, keyM.message, valueM.schemaId, valueM.message,
                m.getHeaders()
        );
    }

    /**
     * Only byte[] values are decoded; strings and other objects pass through with a null schema
     * id. If parsing or decoding throws IOException, the raw bytes are logged with a null schema
     * id.
     */
    private MessageAndSchemaId tryDecode(Object obj) {
        Object message = obj;
        Integer schemaId = null;
        if (obj instanceof byte[] bs) {
            try {
                WireMessage m = WireFormat.parse(bs);
                message = helper.decode(m);
                schemaId = m.schemaId;
            } catch (IOException e) {
                log.trace("Could not decode object {}", obj, e);
            }
        }

        return new MessageAndSchemaId(message, schemaId);
    }

    private record MessageAndSchemaId(Object message, Integer schemaId) {
    }

    /**
     * A TreeMap keeps partitions ascending; offsets 5, 6, 7, 9 in partition 0 and 3 in partition 2
     * give "(partition=0, offsets=[5-7, 9]), (partition=2, offsets=[3])".
     */
    public static String toPartitionOffsetString(List<KafkaRecord> records) {
        TreeMap<Integer, List<KafkaRecord>> recordsByPartition = records.stream()
                .collect(Collectors.groupingBy(KafkaRecord::partition, TreeMap::new, Collectors.toList()));
        return recordsByPartition.entrySet().stream()
                .map(e -> "(partition=" + e.getKey() + ", offsets=" + formatOffsetsToRanges(e.getValue()) + ")")
                .collect(Collectors.joining(", "));
    }

    private static String formatOffsetsToRanges(List<KafkaRecord> records) {
        // Sorting first lets consecutive runs be found whatever the input order.
        List<Long> offsets = records.stream().map(KafkaRecord::offset).sorted().toList();
        class Range {
            final long from;
            long to;

            Range(long value) {
                this.from = value;
                this.to = value;
            }

            @Override
            public String toString() {
                return from == to ? ("" + from) : (from + "-" + to);
            }
        }
        List<Range> ranges = new ArrayList<>();
        for (long offset : offsets) {
            // A new range starts unless the offset extends the last one by exactly one; a repeated
            // offset therefore starts its own range, so 4, 4 gives [4, 4].
            if (ranges.isEmpty() || ranges.getLast().to + 1 != offset) {
                ranges.add(new Range(offset));
            } else {
                ranges.getLast().to = offset;
            }
        }
        return ranges.toString();
    }
}
