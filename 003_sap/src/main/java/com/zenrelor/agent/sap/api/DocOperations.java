/*
 * IDoc lookups whose results feed the next call, from partner type to profiles, message types and
 * routing keys, plus sending.
 */
package com.zenrelor.agent.sap.api;

import java.util.List;
import java.util.Set;

public interface DocOperations {

    List<DocPartnerType> allPartnerTypes();

    List<DocPartnerProfile> allPartnerProfiles(String partnerTypeCode);

    List<String> messageTypesForPartner(String partnerNumber);

    List<IDocRoutingKey> documentTypesForMessageTypes(Set<String> messageTypes);

    IDocStatus send(DocDelivery docDelivery);

}
