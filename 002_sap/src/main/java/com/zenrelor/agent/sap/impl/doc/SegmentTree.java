/*
 * Holds an IDoc segment hierarchy: the root segments, a lookup by segment type, and a derived
 * lookup from segment definition back to type, so that a definition can be resolved to its segment
 * in two steps.
 */
package com.zenrelor.agent.sap.impl.doc;

import com.zenrelor.agent.sap.impl.json.IDocSegmentBean;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public record SegmentTree(
        List<IDocSegmentBean> roots,
        Map<String, IDocSegmentBean> typeToSegmentMap,
        Map<String, String> definitionToTypeMap
) {
    public final static SegmentTree NO_SEGMENTS = new SegmentTree(List.of(), Map.of());

    public SegmentTree(List<IDocSegmentBean> root, Map<String, IDocSegmentBean> typeToSegment) {
        // Inverts the type map by each segment's SEGMENTDEF; toUnmodifiableMap throws
        // IllegalStateException if two segments share a definition, and NullPointerException on a
        // null definition.
        this(
                root,
                typeToSegment,
                typeToSegment.entrySet().stream().collect(Collectors.toUnmodifiableMap(
                        e -> e.getValue().SEGMENTDEF,
                        Map.Entry::getKey
                ))
        );
    }

    public IDocSegmentBean segmentByType(String type) {
        return typeToSegmentMap.get(type);
    }

    public IDocSegmentBean segmentByDefinition(String definition) {
        String type = definitionToTypeMap.get(definition);
        return type == null ? null : typeToSegmentMap.get(type);
    }
}
