/*
 * Looks up IDoc type definitions from the IDoc repository of a JCo destination. create wraps the
 * repository in a SegmentsLoader and keeps only its loadSegments method. getDocType calls that
 * method on every request to build an IDocTypeBean.
 */
package com.zenrelor.agent.sap.impl.doc;

import com.sap.conn.idoc.IDocRepository;
import com.sap.conn.idoc.jco.JCoIDoc;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.zenrelor.agent.sap.ConnectorException;
import com.zenrelor.agent.sap.impl.json.IDocSegmentDC40;
import com.zenrelor.agent.sap.impl.json.IDocTypeBean;
import com.zenrelor.agent.sap.impl.util.ExceptionInterpreter;
import com.zenrelor.agent.sap.v1.IDocSegment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public final class DocSchemaProvider {

  private final Function<TypeIdentity, SegmentTree> loadSegments;

  private DocSchemaProvider(Function<TypeIdentity, SegmentTree> loadSegments) {
    this.loadSegments = loadSegments;
  }

  public static DocSchemaProvider create(JCoDestination destination) {
    try {
      final IDocRepository docRepository = JCoIDoc.getIDocRepository(destination);
      final var segmentsLoader = new SegmentsLoader(docRepository);
      return new DocSchemaProvider(segmentsLoader::loadSegments);
    } catch (JCoException e) {
      // A JCoException is rethrown as ConnectorException with a message from ExceptionInterpreter,
      // keeping the original as cause.
      var msg = ExceptionInterpreter.messageFor(e);
      throw new ConnectorException(msg, e);
    }
  }

  public IDocTypeBean getDocType(TypeIdentity typeIdentity) {
    return IDocTypeBean.create(typeIdentity, this.loadSegments.apply(typeIdentity));
  }

  public List<IDocSegment> getDocSegments(TypeIdentity typeIdentity) {
    var typeBean = this.getDocType(typeIdentity);
    var segments = new ArrayList<IDocSegment>();
    // The EDI_DC40 segment always comes first, followed by the type's root segments, and the
    // returned list cannot be modified.
    segments.add(IDocSegmentDC40.getEDI_DC40());
    segments.addAll(typeBean.rootSegments());
    return Collections.unmodifiableList(segments);
  }

}
