/*
 * Implements the document operations. The partner-type, partner-profile, message-type and
 * document-type queries delegate to a MetadataSourcePartnerResources built on the destination, and
 * sending delegates to the given DocSender.
 */
package com.zenrelor.agent.sap.impl.gate;

import com.sap.conn.jco.JCoDestination;
import com.zenrelor.agent.sap.api.DocDelivery;
import com.zenrelor.agent.sap.api.DocOperations;
import com.zenrelor.agent.sap.api.DocPartnerProfile;
import com.zenrelor.agent.sap.api.DocPartnerType;
import com.zenrelor.agent.sap.api.IDocRoutingKey;
import com.zenrelor.agent.sap.api.IDocStatus;
import com.zenrelor.agent.sap.impl.doc.send.DocSender;
import com.zenrelor.agent.sap.impl.metadata.MetadataSourcePartnerResources;

import java.util.List;
import java.util.Set;

public class DocGate implements DocOperations {
  private final MetadataSourcePartnerResources source;
  private final DocSender docSender;

  /**
   * Only the metadata source is built from this destination; the sender is supplied ready-made.
   */
  public DocGate(JCoDestination destination, DocSender docSender) {
    this(new MetadataSourcePartnerResources(destination), docSender);
  }

  private DocGate(MetadataSourcePartnerResources source, DocSender docSender) {
    this.source = source;
    this.docSender = docSender;
  }

  @Override
  public List<IDocRoutingKey> documentTypesForMessageTypes(Set<String> messageTypes) {
    return source.documentTypes(messageTypes);
  }

  @Override
  public List<String> messageTypesForPartner(String partnerNumber) {
    return source.messageTypes(partnerNumber);
  }

  @Override
  public List<DocPartnerProfile> allPartnerProfiles(String partnerType) {
    return source.partnerProfile(partnerType);
  }

  @Override
  public List<DocPartnerType> allPartnerTypes() {
    return source.allPartnerTypes();
  }

  @Override
  public IDocStatus send(DocDelivery docDelivery) {
    docSender.execute(docDelivery);
    return IDocStatus.defaultStatus();
  }
}
