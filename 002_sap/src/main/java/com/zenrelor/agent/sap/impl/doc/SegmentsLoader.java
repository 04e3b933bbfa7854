/*
 * Builds a SegmentTree by walking an IDoc type's root segment metadata depth-first. loadSegments
 * resets the repository's metadata cache, fetches the root metadata and hands it to a one-shot
 * Converter. The Converter's lists and map are filled in place during the recursive walk and then
 * wrapped read-only. A parent must be registered before its children are processed, which the walk
 * order ensures. A missing or childless root yields the shared empty NO_SEGMENTS tree instead of a
 * Converter run.
 */
package com.zenrelor.agent.sap.impl.doc;

import com.sap.conn.idoc.IDocRecordMetaData;
import com.sap.conn.idoc.IDocRepository;
import com.sap.conn.idoc.IDocSegmentMetaData;
import com.zenrelor.agent.sap.impl.json.IDocField;
import com.zenrelor.agent.sap.impl.json.IDocSegmentBean;
import com.zenrelor.agent.sap.impl.metadata.MetadataCacheActions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the segment tree of an IDoc type from the repository metadata,
 * using any application and segment release.
 */
final class SegmentsLoader {
    private final static Logger LOG = LoggerFactory.getLogger(SegmentsLoader.class);
    /**
     * Shared across all loaders; each load takes the next value so that concurrent or repeated
     * loads of one type log under distinct logger names.
     */
    private final static AtomicInteger UNIQUE_COUNT = new AtomicInteger(0);
    /**
     * Levels 0 to 128 inclusive are accepted; reaching level 129 aborts the load with
     * IllegalStateException.
     */
    private final static int SEGMENTS_NESTING_LIMIT = 128;
    private final static String ANY_APPLICATION_RELEASE = "";
    private final static String ANY_SEGMENT_RELEASE = ANY_APPLICATION_RELEASE;

    private final IDocRepository iDocRepository;

    SegmentsLoader(IDocRepository iDocRepository) {
        this.iDocRepository = iDocRepository;
    }

    /**
     * Single-use: its collections keep their contents after process, so each load creates a new
     * instance.
     */
    private static class Converter {
        private final Logger log;
        private final IDocSegmentMetaData metaData;
        private final ArrayList<IDocSegmentBean> rootSegments = new ArrayList<>();
        private final HashMap<String, IDocSegmentBean> typeToSegmentMap = new HashMap<>();

        Converter(IDocSegmentMetaData metaData, String marker) {
            this.metaData = metaData;
            // With a marker such as "3:" plus the type's toString, the logger name becomes the
            // fixed prefix followed by that marker, so trace output of one load can be filtered on
            // its own.
            this.log = LoggerFactory.getLogger("com.zenrelor.agent.sap.seg." + marker);
        }

        SegmentTree process() {
            log.trace("Start segments loading");
            this.processAtLevel(0, metaData);
            if (rootSegments.isEmpty()) {
                throw new IllegalStateException("Segments ROOT not found. All known segments: " + typeToSegmentMap);
            }
            if (typeToSegmentMap.isEmpty()) {
                log.warn("No nested segments found");
            }
            return new SegmentTree(
                    Collections.unmodifiableList(rootSegments),
                    Collections.unmodifiableMap(typeToSegmentMap)
            );
        }

        /**
         * Recurses once per child, so the nesting check guards against unbounded recursion over
         * cyclic or very deep metadata.
         */
        private void processAtLevel(int level, IDocSegmentMetaData rs) {
            if (level > SEGMENTS_NESTING_LIMIT) {
                throw new IllegalStateException("Segments nesting is too deep: " + level);
            }

            final IDocSegmentMetaData[] children = rs.getChildren();
            if (log.isDebugEnabled()) {
                final List<String> definitions = Stream.of(children).map(IDocSegmentMetaData::getDefinition).toList();
                log.trace("Processing level {} ({}): {} child segments found {}",
                        level, rs.getName(), definitions.size(), definitions);
            }

            for (var segMetaData : children) {
                final IDocRecordMetaData rm = segMetaData.getRecordMetaData();
                // Builds one IDocField per record field index, from 0 up to the field count minus
                // one.
                final List<IDocField> fields = IntStream.range(0, rm.getNumFields())
                        .mapToObj(i -> new IDocField(rm, i))
                        .toList();
                log.trace("Add fields to segment {} => {}", segMetaData.getType(), fields);

                final IDocSegmentBean segment = new IDocSegmentBean(segMetaData, fields);
                String parentSegmentKey = segment.PARSEG;
                // A null or "ROOT" parent key makes the segment a root; any other key must already
                // be in the map, otherwise the segment is dropped from the tree but still
                // registered below.
                if (parentSegmentKey != null && !"ROOT".equals(parentSegmentKey)) {
                    final IDocSegmentBean parentSegment = typeToSegmentMap.get(parentSegmentKey);
                    if (parentSegment != null) {
                        log.trace("Add segment {} to parent {}", segment, parentSegmentKey);
                        parentSegment.addSegment(segment);
                    } else {
                        log.warn("Ignore segment {}, not found parent {}", segment, parentSegmentKey);
                    }
                } else {
                    log.trace("Add segment root: {}", parentSegmentKey);
                    rootSegments.add(segment);
                }
                // Registered before recursing, so the children processed next can find this
                // segment as their parent; a later segment with the same type overwrites this
                // entry.
                typeToSegmentMap.put(segment.SEGMENTTYP, segment);
                log.trace("Completed segment: {}", segment);

                processAtLevel(level + 1, segMetaData);
            }
        }
    }

    public SegmentTree loadSegments(TypeIdentity type) {
        LOG.trace("Start loading segments of {}", type);
        // Runs before the lookup, so the root metadata is fetched after the cache has been reset.
        MetadataCacheActions.resetMetadataCache(iDocRepository);
        final IDocSegmentMetaData rs = iDocRepository.getRootSegmentMetaData(
                type.docType(), type.cimType(), ANY_APPLICATION_RELEASE, ANY_SEGMENT_RELEASE);
        final SegmentTree segmentTree;
        // Returns the shared empty tree here, so the Converter only runs when the root has at
        // least one child.
        if (rs == null || rs.getChildren().length == 0) {
            LOG.warn("No segments data found for {}", type);
            segmentTree = SegmentTree.NO_SEGMENTS;
        } else {
            // The marker combines the next counter value and the type, e.g.
            // "4:TypeIdentity[ORDERS.ORDERS05]".
            segmentTree = new Converter(rs, UNIQUE_COUNT.incrementAndGet() + ":" + type).process();
        }
        LOG.trace("Finish loading segments of {}", type);
        return segmentTree;
    }
}
