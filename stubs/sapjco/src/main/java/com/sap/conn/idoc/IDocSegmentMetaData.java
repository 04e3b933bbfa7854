// Stand-in for SAP IDoc library (with JCo, no registry serves it): one segment of an IDoc type's tree.
package com.sap.conn.idoc;

import java.util.ArrayList;
import java.util.List;

/**
 * The root of a type's tree has the type "ROOT"; its children are the top-level segments.
 * The type (e.g. E1MARAM) names the segment in JSON; the definition (e.g. E2MARAM005) names it in
 * the data records.
 */
public class IDocSegmentMetaData {

    private final String type;
    private final String definition;
    private final String description;
    private final boolean mandatory;
    private final long maxOccurrence;
    private final IDocRecordMetaData recordMetaData;
    private final List<IDocSegmentMetaData> children = new ArrayList<>();
    private IDocSegmentMetaData parent;

    public IDocSegmentMetaData(String type, String definition, String description, boolean mandatory,
                               long maxOccurrence, IDocRecordMetaData recordMetaData) {
        this.type = type;
        this.definition = definition;
        this.description = description;
        this.mandatory = mandatory;
        this.maxOccurrence = maxOccurrence;
        this.recordMetaData = recordMetaData;
    }

    /** Adds a child segment and returns this segment. */
    public IDocSegmentMetaData addChild(IDocSegmentMetaData child) {
        child.parent = this;
        children.add(child);
        return this;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return type;
    }

    public String getDefinition() {
        return definition;
    }

    public String getDescription() {
        return description;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public long getMaxOccurrence() {
        return maxOccurrence;
    }

    public IDocSegmentMetaData getParent() {
        return parent;
    }

    /** 0 for the root, 1 for a top-level segment, and so on. */
    public int getHierarchyLevel() {
        return parent == null ? 0 : parent.getHierarchyLevel() + 1;
    }

    public IDocSegmentMetaData[] getChildren() {
        return children.toArray(new IDocSegmentMetaData[0]);
    }

    public IDocRecordMetaData getRecordMetaData() {
        return recordMetaData;
    }

    @Override
    public String toString() {
        return type + "(" + definition + ")";
    }
}
