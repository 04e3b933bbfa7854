/*
 * Pairs an IDoc type identity with its segment tree. Names, equality and hashing all come from the
 * TypeIdentity, while segment lookups delegate to the SegmentTree. Several deprecated getters
 * expose parts of the identity under other names.
 */
package com.zenrelor.agent.sap.impl.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.zenrelor.agent.sap.impl.doc.SegmentTree;
import com.zenrelor.agent.sap.impl.doc.TypeIdentity;
import com.zenrelor.agent.sap.v1.IDocType;

import java.util.List;

/**
 * JSON representation of IDoc metadata by its type.
 */
@Deprecated(forRemoval = true)
public class IDocTypeBean implements IDocType {
  private final TypeIdentity identity;
  private final SegmentTree segmentsTree;

  @Deprecated(forRemoval = true)
  private final String description;

  /**
   * The arguments arrive as (idocType, description, msgType, ext) but are passed to
   * TypeIdentity.create in the order (msgType, idocType, ext). The resulting bean has no segments.
   */
  IDocTypeBean(String idocType, String description, String msgType, String ext) {
    this(TypeIdentity.create(msgType, idocType, ext), description, SegmentTree.NO_SEGMENTS);
  }

  public IDocTypeBean(TypeIdentity typeIdentity, String description, SegmentTree segmentsTree) {
    this.identity = typeIdentity;
    this.description = description;
    this.segmentsTree = segmentsTree;
  }

  public static IDocTypeBean createOnlyType(TypeIdentity typeIdentity) {
    return create(typeIdentity, SegmentTree.NO_SEGMENTS);
  }

  /**
   * Both factories set the fixed description "<no description>"; only the three-argument
   * constructor accepts a real one.
   */
  public static IDocTypeBean create(TypeIdentity typeIdentity, SegmentTree segmentsTree) {
    return new IDocTypeBean(typeIdentity, "<no description>", segmentsTree);
  }

  @Override
  public String getName() {
    return identity.shortName();
  }

  public String getFullName() {
    return identity.fullyQualifiedName();
  }

  public TypeIdentity identity() {
    return identity;
  }

  @JsonIgnore
  @Deprecated(forRemoval = true)
  public String getBaseName() {
    return identity.docType();
  }

  @Deprecated(forRemoval = true)
  public String getDescription() {
    return description;
  }

  /**
   * Returns the message type of the identity, not a separate value.
   */
  @Deprecated(forRemoval = true)
  public String getDevclass() {
    return identity.msgType();
  }

  /**
   * Returns the extension (CIM) type of the identity.
   */
  @Deprecated(forRemoval = true)
  public String getExt() {
    return identity.cimType();
  }

  public List<IDocSegmentBean> rootSegments() {
    return segmentsTree.roots();
  }

  public IDocSegmentBean segmentByType(String type) {
    return segmentsTree.segmentByType(type);
  }

  /**
   * Looks a segment up by its definition name, whereas segmentByType uses the segment type name.
   */
  public IDocSegmentBean segmentByDef(String def) {
    return segmentsTree.segmentByDefinition(def);
  }

  @Override
  public String toString() {
    return "IDocType[" + identity.fullyQualifiedName() + "]";
  }

  public boolean hasIdentity(TypeIdentity targetIdentity) {
    return identity.equals(targetIdentity);
  }

  /**
   * Only the identity is compared. Two beans with the same identity but different segment trees or
   * descriptions are therefore equal, and a HashSet keeps just one of them; hashCode follows the
   * same rule.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    } else if (obj instanceof IDocTypeBean that) {
      return identity.equals(that.identity);
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    return identity.hashCode();
  }
}
