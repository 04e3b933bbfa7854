/*
 * Answers partner-related metadata queries against one destination: document types for message
 * types, message types per partner, partner types and partner profiles. Each call builds a new
 * locator or source and applies it to the destination.
 */
package com.zenrelor.agent.sap.impl.metadata;

import com.sap.conn.jco.JCoDestination;
import com.zenrelor.agent.sap.api.DocPartnerProfile;
import com.zenrelor.agent.sap.api.DocPartnerType;
import com.zenrelor.agent.sap.api.IDocRoutingKey;
import com.zenrelor.agent.sap.impl.doc.TypeIdentity;
import com.zenrelor.agent.sap.impl.metadata.remote.MessageTypesLocator;
import com.zenrelor.agent.sap.impl.metadata.remote.PartnerNumbersLocator;
import com.zenrelor.agent.sap.impl.metadata.remote.PartnerProfilesLocator;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class MetadataSourcePartnerResources {
    private final JCoDestination destination;

    public MetadataSourcePartnerResources(JCoDestination destination) {
        this.destination = destination;
    }

    public List<IDocRoutingKey> documentTypes(Set<String> messageTypes) {
        List<TypeIdentity> types = new MetadataSourceDocumentTypes(destination).fetchAllForMessageTypes(messageTypes);
        return types.stream().map(TypeIdentity::route).toList();
    }

    public List<String> messageTypes(String partnerNumber) {
        return new MessageTypesLocator(partnerNumber).apply(destination);
    }

    public List<DocPartnerType> allPartnerTypes() {
        return PartnerTypes.all();
    }

    /**
     * Partner numbers for the type are fetched first and then passed in to look up their
     * descriptions, so the two calls must run in this order.
     */
    public List<DocPartnerProfile> partnerProfile(String partnerType) {
        List<String> partnerNumbers = new PartnerNumbersLocator(partnerType).apply(destination);
        Map<String, String> descriptionsMap = new PartnerProfilesLocator(partnerNumbers).apply(destination);

        // A number without a description uses itself, so P1 missing from the map yields the
        // profile (type, P1, P1).
        Function<String, String> getDescriptionByPartnerNumber = x -> descriptionsMap.getOrDefault(x, x);

        return partnerNumbers.stream()
                .map(pn -> new DocPartnerProfile(partnerType, pn, getDescriptionByPartnerNumber.apply(pn)))
                .toList();
    }

}
