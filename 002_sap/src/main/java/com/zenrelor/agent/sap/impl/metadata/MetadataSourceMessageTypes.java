/*
 * Derives the settings for sending IDocs into SAP from two remote sources: the partner profiles
 * that receive documents and the distribution model views. Receiver details are fetched first, and
 * the sending configuration is computed from them, so the second recurring source calls the first
 * inside its supplier. The views aimed at the receiving partners give the customer models. Every
 * view in those models then yields the sender and receiver partner numbers, the inbound message
 * types and the ports. Missing sender or receiver numbers end in a RuntimeException; gaps that do
 * not block sending are only logged as warnings.
 */
package com.zenrelor.agent.sap.impl.metadata;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.zenrelor.agent.sap.api.IDocRoutingKey;
import com.zenrelor.agent.sap.impl.doc.TypeIdentity;
import com.zenrelor.agent.sap.impl.metadata.remote.AlePort;
import com.zenrelor.agent.sap.impl.metadata.remote.InboundMessageTypesLocator;
import com.zenrelor.agent.sap.impl.metadata.remote.ModelView;
import com.zenrelor.agent.sap.impl.metadata.remote.ModelViewsLocator;
import com.zenrelor.agent.sap.impl.metadata.remote.Partner;
import com.zenrelor.agent.sap.impl.metadata.remote.ReceiverDetails;
import com.zenrelor.agent.sap.impl.util.CollectionUtil;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Works out, from the partner profiles and the BD64 distribution model, which message types SAP
 * accepts from Zenrelor. Also selects the port and partner numbers used when sending IDocs.
 */
public final class MetadataSourceMessageTypes {

    private static final Logger logger = LoggerFactory.getLogger(MetadataSourceMessageTypes.class);
    private static final String BD64_MESSAGE = "See transaction BD64 for details. ";

    private final JCoDestination jcoClient;

    private final MetadataSourceRecurring<ReceiverDetails> outboundTypes;

    private final MetadataSourceRecurring<MessageTypes> allDetails;

    public MetadataSourceMessageTypes(String programId, JCoDestination jcoClient) {
        this.jcoClient = jcoClient;
        this.outboundTypes = new MetadataSourceRecurring<>(
                "ReceiverDetails",
                () -> ReceiverDetails.determineFrom(jcoClient, programId),
                v -> logger.info("Configuration of Partner profiles to receive IDocs of certain types (Check WE20 for details): {}", CollectionUtil.prettyString(v.partnerToTypes())));
        // Its supplier calls outboundTypes.fetch(), so building the sending config always goes
        // through the receiver-details source first.
        this.allDetails = new MetadataSourceRecurring<>(
                "ConfigForDocSending",
                () -> fetchConfigForDocSending(jcoClient, programId, outboundTypes.fetch()),
                v -> logger.info("Determined default config for IDocs sending: {}", v));
    }

    public ReceiverDetails fetchReceiverDetails() {
        return outboundTypes.fetch();
    }

    /**
     * Emits one routing key per partner and type pair, so a partner with two types plus another
     * with one give three keys.
     */
    public List<IDocRoutingKey> fetchOutboundRoutingKeys() {
        Map<Partner, Set<TypeIdentity>> partnerToTypes = fetchReceiverDetails().partnerToTypes();
        return partnerToTypes.entrySet()
                .stream()
                .flatMap(e -> e.getValue().stream().map(type -> type.routeWith(e.getKey())))
                .toList();
    }

    /**
     * Needs the sending config first for its inbound message types, then runs a fresh
     * document-types lookup on every call.
     */
    public List<TypeIdentity> fetchInboundTypes() {
        Set<String> messageTypes = fetchAllDetails().inbound();
        return new MetadataSourceDocumentTypes(jcoClient).fetchAllForMessageTypes(messageTypes);
    }

    public MessageTypes fetchAllDetails() {
        return allDetails.fetch();
    }

    private static MessageTypes fetchConfigForDocSending(JCoDestination jcoClient,
                                                         String programId,
                                                         ReceiverDetails receiverDetails) {
        final Map<Partner, Set<TypeIdentity>> partnerToTypes = receiverDetails.partnerToTypes();
        // The port is chosen before any model view is read. An empty partner set makes the
        // first-element lookup in selectSenderPort throw IndexOutOfBoundsException.
        final AlePort senderPort = selectSenderPort(partnerToTypes.keySet());

        //Distribution Model is configured by BD64 transaction
        //Model View represents consumer-producer relation.
        //Here we use it to understand what Message types should Receiver server expect and what Sender should pass to have same types
        final Set<TypeIdentity> outboundTypes = partnerToTypes.values().stream().flatMap(Collection::stream).collect(Collectors.toUnmodifiableSet());
        final List<ModelView> distributionModel = new ModelViewsLocator().apply(jcoClient);
        final Set<String> outboundPartnerNumbers = partnerToTypes.keySet().stream().map(Partner::partnerNumber).collect(Collectors.toUnmodifiableSet());
        // Outbound views are those whose receiver is one of the partner numbers. Sorting by
        // toString gives a fixed order, which findFallbackView depends on when it takes the first
        // view.
        final List<ModelView> outboundModelViews = distributionModel.stream()
                .filter(s -> outboundPartnerNumbers.contains(s.receiverSystem()))
                .sorted(Comparator.comparing(ModelView::toString))
                .toList();

        logger.debug("Outbound Model Views {} for Partners {}", outboundModelViews, outboundPartnerNumbers);

        final Set<String> dsAleModelViews = CollectionUtil.sliceDistinct(outboundModelViews, ModelView::customerModel);
        final Set<String> dsIDocs = CollectionUtil.sliceDistinct(outboundModelViews, ModelView::msgType);
        final Set<String> dsPartnerProfiles = CollectionUtil.sliceDistinct(outboundModelViews, ModelView::receiverSystem);

        logger.debug("Distribution Model Views " + "{} route Message Type(s) {} to some of Partner Profile(s) listed above. {}",
                dsAleModelViews, dsIDocs, BD64_MESSAGE);

        // These are partner numbers that no outbound view targets; finding any only logs a
        // warning, and the build continues.
        Set<String> unusedPartnerProfiles = outboundPartnerNumbers.stream().filter(x -> !dsPartnerProfiles.contains(x)).collect(Collectors.toUnmodifiableSet());
        if (!unusedPartnerProfiles.isEmpty()) {
            logger.warn("Distribution schema contains no rules to send any Message Type to the following Partner Profile(s): {}", unusedPartnerProfiles);
        }
        // These are message types held in partner profiles but routed by no outbound view.
        Set<String> unusedIDocTypes = outboundTypes.stream().map(TypeIdentity::msgType).filter(x -> !dsIDocs.contains(x)).collect(Collectors.toUnmodifiableSet());
        if (!unusedIDocTypes.isEmpty()) {
            logger.warn("Distribution model don't have any Model Views to route the following MessageTypes to Zenrelor: {} (even if these Message Type(s) are defined in Partner Profile(s))", unusedIDocTypes);
        }


        // Takes every view of the customer models found above, not only those aimed at the
        // partners, so views leading into SAP from the same models are included.
        final List<ModelView> inboundModelViews = distributionModel.stream().filter(x -> dsAleModelViews.contains(x.customerModel())).toList();
        logger.debug("Inbound Model Views {} for Customer Models {}", inboundModelViews, dsAleModelViews);
        // For example, take model M with views S→Z for A and S→R for B, where Z is a partner
        // number. Both views are inbound, destNonZenrelorProfiles is {R}, srcProfiles is {S}, and
        // messageTypes is {A, B}.
        Set<String> destNonZenrelorProfiles = inboundModelViews.stream().map(ModelView::receiverSystem).filter(x -> !outboundPartnerNumbers.contains(x)).collect(Collectors.toUnmodifiableSet());
        Set<String> srcProfiles = inboundModelViews.stream().map(ModelView::senderSystem).filter(x -> !destNonZenrelorProfiles.contains(x)).collect(Collectors.toUnmodifiableSet());
        Set<String> messageTypes = inboundModelViews.stream().filter(x -> !destNonZenrelorProfiles.contains(x.senderSystem())).map(ModelView::msgType).collect(Collectors.toUnmodifiableSet());
        logger.info("DistributionModelViews: {}", inboundModelViews.stream().map(ModelView::toString).sorted().collect(Collectors.joining("\n", "\n", "\n")));
        logger.info("The same set of Model Views can accept Message Type(s) {} from {} partner profile(s)  and route them to {} destination partner profile(s):  (known Zenrelor profile(s) are excluded from destination list). {}",
                messageTypes, srcProfiles, destNonZenrelorProfiles, BD64_MESSAGE);

        // The alphabetically first source profile is the default sender; the fallback branch below
        // may replace it.
        String senderPartnerNum = srcProfiles.stream().sorted().findFirst().orElse(null);
        if (senderPartnerNum == null) {
            String msg = "Sender Partner Number is NOT FOUND in Distribution Schema. It is required for IDocs sending to SAP.";
            throw new RuntimeException(BD64_MESSAGE + msg);
        }

        String receiverPartnerNum;
        // With no receivers this throws, and a single receiver is used directly. With several, the
        // literal T90CLNT090 is preferred when present; otherwise findFallbackView decides and
        // replaces the sender as well.
        if (destNonZenrelorProfiles.isEmpty()) {
            String msg = "Receiver Partner Number is NOT FOUND in Distribution Schema. It is required for IDocs sending to SAP.";
            throw new RuntimeException(BD64_MESSAGE + msg);
        } else if (destNonZenrelorProfiles.size() == 1) {
            receiverPartnerNum = destNonZenrelorProfiles.iterator().next();
        } else if (destNonZenrelorProfiles.contains("T90CLNT090")) {
            receiverPartnerNum = "T90CLNT090";
            logger.debug("Using Partner Profile T90CLNT090 as destination for IDocs");
        } else {
            var view = findFallbackView(programId, inboundModelViews, outboundModelViews,
                    () -> new RuntimeException(BD64_MESSAGE +
                            "Failed to choose one destination partner for inbound IDocs in DistributionModelViews listed above."));
            senderPartnerNum = view.senderSystem();
            receiverPartnerNum = view.receiverSystem();
       }

        logger.info("IDocs sending to SAP will use Sender Partner Number '{}', Receiver Partner Number '{}' ",
                senderPartnerNum, receiverPartnerNum);

        // Asks which message types the source profiles accept as inbound parameters; these, not
        // the routed types, become the inbound set of the result.
        Set<String> configuredInbound = pullInboundParametersTable(jcoClient, srcProfiles);
        logger.debug("Partner Profile(s) {} are configured to accept the following MessageType(s) as inbound parameters: {}, " +
                        "see inbound parameters in transaction WE20 for details",
                srcProfiles, configuredInbound);

        // Configured inbound types that the model does not route only log a warning. An empty set
        // also just warns, and the config is still returned.
        List<String> unroutedMessageTypes = configuredInbound.stream().filter(s -> !messageTypes.contains(s)).toList();
        if (!unroutedMessageTypes.isEmpty()) {
            logger.warn("The following Message Type(s) are defined as Partner Profile inbound parameters, " +
                            "but not mentioned in distribution schema: {}", unroutedMessageTypes);
        }
        if (configuredInbound.isEmpty()) {
            logger.warn("No configured inbound IDoc type found." +
                    "Please configure inbound IDocs in SAP, before sending from zenrelor. " +
                    "Read more: https://docs.vendor.example/connectors/sap.html");

        }
        // The receiver port is the system name with a SAP prefix, so a system named QX1 gives
        // SAPQX1.
        String receiverPort = "SAP" + pullSystemName(jcoClient);

        return new MessageTypes(configuredInbound, senderPort.value(), receiverPort, senderPartnerNum, receiverPartnerNum);
    }

    /**
     * Calls GET_SYSTEM_NAME on the destination and reads SYSTEM_NAME from its exports; a
     * JCoException becomes IllegalStateException.
     */
    public static String pullSystemName(JCoDestination jcoClient) {
        try {
            JCoFunction function = jcoClient.getRepository().getFunction("GET_SYSTEM_NAME");
            function.execute(jcoClient);
            return function.getExportParameterList().getString("SYSTEM_NAME");
        } catch (JCoException e) {
            throw new IllegalStateException("Invalid connection to SAP. Unable to get system name", e);
        }
    }

    /**
     * Picks the port with the smallest value among the distinct partner ports, so ports B and A
     * give A, and warns when there is more than one.
     */
    private static AlePort selectSenderPort(Set<Partner> partners) {
        List<AlePort> uniquePorts = partners.stream()
                .map(Partner::port)
                .distinct()
                .sorted(Comparator.comparing(AlePort::value))
                .toList();
        if (uniquePorts.size() > 1) {
            logger.warn("Multiple ALE Ports are recognized from {} partners: {}. Check WE21 for details.", partners.size(), uniquePorts);
        }
        AlePort senderPort = uniquePorts.get(0);
        logger.info("On-prem Agent will use {} to send IDocs from Zenrelor to SAP", senderPort);
        return senderPort;
    }

    private static Set<String> pullInboundParametersTable(JCoDestination jcoClient, Set<String> srcProfiles) {
        return new InboundMessageTypesLocator(srcProfiles).apply(jcoClient);
    }

    /**
     * First prefers the single inbound view whose sender equals programId; zero or several matches
     * fall through. Next, if every outbound view shares one receiver, it builds a view from the
     * first outbound view's fields in the order shown. An empty outbound list has zero receivers
     * and so does not qualify. Otherwise the supplied exception is thrown.
     */
    private static ModelView findFallbackView(String programId, List<ModelView> inboundViews, List<ModelView> outboundViews, Supplier<RuntimeException> exceptionSupplier) {
        ModelView selectedModelView = null;
        List<ModelView> matchedViews = inboundViews.stream().filter(x -> x.senderSystem().equals(programId)).toList();
        if (matchedViews.size() == 1) {
            selectedModelView = matchedViews.get(0);
        } else {
            long distinctOutboundReceivers = outboundViews.stream().map(ModelView::receiverSystem).distinct().count();
            if (distinctOutboundReceivers == 1) {
                ModelView mv = outboundViews.get(0);
                selectedModelView = new ModelView(mv.customerModel(), mv.receiverSystem(), mv.msgType(), mv.senderSystem());
            }
        }
        if (selectedModelView == null) {
            throw exceptionSupplier.get();
        }
        return selectedModelView;
    }
}
