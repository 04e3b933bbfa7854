/*
 * Turns the flat segment records of one IDoc into nested maps. Each record becomes a node keyed by
 * its segment number, its fields parsed from SDATA using the segment metadata found by name.
 * Wiring then places each node into its parent under the segment's type: repeatable segments are
 * gathered in a list, others stored once. Parent number 0 points to a synthetic root. For example,
 * segment 1 (header, parent 0) lands under root, while items 2 and 3 (table, parent 1) become a
 * two-element list inside node 1.
 */
package com.zenrelor.agent.sap.impl.doc.receive;

import com.zenrelor.agent.sap.impl.json.IDocSegmentBean;
import com.zenrelor.agent.sap.impl.util.CollectionUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

class DocJsonAssembly {

    private final Function<String, IDocSegmentBean> getSegmentByName;
    private final Map<Integer, NodeHandle> segNumberToNodeHolder;
    private final NodeHandle root;

    DocJsonAssembly(
            List<DataRec40> dataRecs,
            Function<String, IDocSegmentBean> getSegmentByName) {
        this.getSegmentByName = getSegmentByName;
        // Parsing happens eagerly here, so an unknown or malformed record fails at construction; a
        // repeated segment number throws.
        this.segNumberToNodeHolder = CollectionUtil.groupUniques(dataRecs,
                DataRec40::segNumber,
                this::parseOne,
                segNumber -> {
                    throw new IllegalStateException(
                            "Multiple nodes contain same segment number '%s', which must be unique"
                            .formatted(segNumber));
                }
        );
        // Number 0 is reserved for the synthetic root that nodeForSegNumber returns, so a real
        // segment numbered 0 could not be told apart from it.
        if (segNumberToNodeHolder.containsKey(0)) {
            throw new IllegalStateException("Not allowed segment number '0' found in node: "
                    + segNumberToNodeHolder.get(0));
        }
        // Parent -1 keeps the root clear of the self-parent check; its empty field name is never
        // used, because the root is never wired into a parent.
        this.root = new NodeHandle(0, -1, false, "", new LinkedHashMap<>());
    }

    /**
     * Wiring mutates the node maps, so calling this twice re-adds children: non-array fields then
     * throw and lists gain duplicates.
     */
    Map<String, Object> asMutableMap() {
        wireNodes();
        return root.node();
    }

    private NodeHandle nodeForSegNumber(int segNumber) {
        if (segNumber == 0) return root;
        final var result = segNumberToNodeHolder.get(segNumber);
        if (result == null) {
            throw new IllegalStateException("Not found parent segment '%s' referenced from another segment."
                    .formatted(segNumber));
        }
        return result;
    }

    private void wireNodes() {
        for (var entry : segNumberToNodeHolder.entrySet()) {
            final var nodeHandle = entry.getValue();
            final var field = nodeHandle.fieldNameInParent;
            final int parentSegNum = nodeHandle.parentSegNumber;
            final NodeHandle parentNodeHandle = nodeForSegNumber(parentSegNum);

            // An array child reuses or creates the list under the field; a non-array child needs
            // the field empty, so two single segments of one type under one parent throw, as does
            // mixing list and single.
            Object injectedNode = parentNodeHandle.node.get(field);
            if (nodeHandle.isArray) {
                injectedNode = Objects.requireNonNullElseGet(injectedNode, ArrayList::new);
                if (!(injectedNode instanceof List arrayNode)) {
                    String msg = "Two segments <non-array: %s> and <array-item (segNum=%s): %s> contend for "
                            + "field '%s' in parent segment '%s'.";
                    throw new IllegalStateException(msg.formatted(
                            injectedNode, nodeHandle.ownSegNumber, nodeHandle.node,
                            field, parentSegNum));
                }
                arrayNode.add(nodeHandle.node);
            } else {
                if (injectedNode != null) {
                    String msg = "Two segments <non-array: %s> and <non-array (segNum=%s): %s> contend for "
                            + "field '%s' in parent segment '%s'.";
                    throw new IllegalStateException(msg.formatted(
                            injectedNode, nodeHandle.ownSegNumber, nodeHandle.node,
                            field, parentSegNum));
                }
                injectedNode = nodeHandle.node;
            }
            parentNodeHandle.node.put(field, injectedNode);
        }
    }

    /**
     * The segment's isTable flag decides list or single placement, and its type becomes the field
     * name in the parent.
     */
    private NodeHandle parseOne(DataRec40 rec) {
        final var seg = getSegmentByName.apply(rec.segName());
        final var node = IDocSegmentBean.transferToJsonFromSData(rec.docSData(), seg.getFields());
        return new NodeHandle(rec.segNumber(), rec.parentSegNumber(),
                seg.isTable(), seg.SEGMENTTYP, node);
    }

    private record NodeHandle(
            int ownSegNumber, int parentSegNumber,
            boolean isArray, String fieldNameInParent,
            Map<String, Object> node
    ) {
        /**
         * Rejects only a segment naming itself as parent.
         */
        NodeHandle {
            if (ownSegNumber == parentSegNumber) {
                String msg = "Circular parent reference: segment number '%s' equals to parent segment number"
                        .formatted(ownSegNumber);
                throw new IllegalStateException(msg);
            }
        }
    }
}
