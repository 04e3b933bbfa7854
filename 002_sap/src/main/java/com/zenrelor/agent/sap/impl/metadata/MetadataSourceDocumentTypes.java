/*
 * Runs the remote function IDOCTYPES_LIST_WITH_MESSAGES once and turns its two result tables into
 * type identities for the requested message types. PT_MESSAGES is read first: a row is kept only
 * if it matches a requested message type and has a non-blank release, and its document type is
 * then recorded against that message type. PT_EXTTYPES rows have no message type of their own, so
 * they take it from that map, which is why the two tables must be read in this order. Both lists
 * are then merged using the alphabetical comparator.
 */
package com.zenrelor.agent.sap.impl.metadata;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoRepository;
import com.zenrelor.agent.sap.impl.doc.TypeIdentity;
import com.zenrelor.agent.sap.impl.util.CollectionUtil;
import com.zenrelor.agent.sap.impl.util.RowsProcessor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetadataSourceDocumentTypes {
    private static final Logger LOG = LoggerFactory.getLogger(MetadataSourceDocumentTypes.class);
    /**
     * Orders by message type, then document type, then extension, and is handed to the merge at
     * the end.
     */
    private static final Comparator<TypeIdentity> TYPES_BY_ALPHABET = Comparator
            .comparing(TypeIdentity::msgType)
            .thenComparing(TypeIdentity::docType)
            .thenComparing(TypeIdentity::cimType);

    private final JCoDestination jcoDestination;

    public MetadataSourceDocumentTypes(JCoDestination jcoDestination) {
        this.jcoDestination = jcoDestination;
    }

    /**
     * Each call executes the remote function again, and a connection failure surfaces as
     * IllegalStateException from the helper below.
     */
    public List<TypeIdentity> fetchAllForMessageTypes(Set<String> messageTypes) {
        var function = fetchDocTypesFunction(jcoDestination);
        // IDOCTYPES_LIST_WITH_MESSAGES response tables:
        // PT_MESSAGES - IDoc types with their message types
        // PT_EXTTYPES - extended IDoc types

        if (LOG.isTraceEnabled()) {
            LOG.trace("IDoc dump: {}", function.toXML());
        }

        LOG.debug("Start parsing IDOCTYPES_LIST_WITH_MESSAGES types for MESTYP in {}", messageTypes);
        HashMap<String, String> docType2msgType = new HashMap<>();
        ArrayList<TypeIdentity> allTypesMessages = new ArrayList<>();
        new RowsProcessor(function.getTableParameterList().getTable("PT_MESSAGES")).forEachRow(row -> {
            String docType = row.getString("IDOCTYP");
            String msgType = row.getString("MESTYP");
            String ext = row.getString("CIMTYP");

            String released = row.getString("RELEASED");
            boolean emptyRelease = released==null || released.isBlank();
            // The message-type filter runs before the release check, so rows for types that were
            // not requested are only traced and never logged at debug.
            if (!messageTypes.contains(msgType)) {
                LOG.trace("PT_MESSAGES [MESTYP:{}, IDOCTYP:{}, CIMTYP:{}, RELEASED:{}]: skip unknown",
                        msgType, docType, ext, released);
            } else if (emptyRelease) {
                logEvent("PT_MESSAGES", msgType, docType, ext, released, "ignore, because it is not released");
            } else {
                logEvent("PT_MESSAGES", msgType, docType, ext, released, "add");
                // When two kept rows share a document type, the later row's message type replaces
                // the earlier one in the map, and PT_EXTTYPES rows for that type use the later
                // one. Both rows still go into the list.
                String prevMsgType = docType2msgType.put(docType, msgType);
                if (prevMsgType!=null) {
                    LOG.warn("Reused same IDOCTYP ({}) for MESTYP values ({} and {})", docType, msgType, prevMsgType);
                }
                allTypesMessages.add(TypeIdentity.create(msgType, docType, ext));
            }
        });

        ArrayList<TypeIdentity> allTypesExtensions = new ArrayList<>();
        new RowsProcessor(function.getTableParameterList().getTable("PT_EXTTYPES")).forEachRow(row -> {
            String docType = row.getString("IDOCTYP");
            // For example, if PT_MESSAGES kept M1/D1, an extension row for D1 with extension E1
            // becomes M1/D1/E1. A row whose document type was not kept gets null here and is
            // dropped.
            String msgType = docType2msgType.get(docType);

            String released = row.getString("RELEASED");
            String ext = row.getString("CIMTYP");

            boolean emptyRelease = released == null || released.isBlank();

            // The release is checked before the message-type lookup, so an unreleased row is
            // logged with a message type that may be null.
            if (emptyRelease) {
                logEvent("PT_EXTTYPES", msgType, docType, ext, released, "ignore, because it is not released");
            } else if (msgType == null) {
                logEvent("PT_EXTTYPES", "<unknown>", docType, ext, released, "ignore, because MESTYP is not found in PT_MESSAGES");
            } else {
                logEvent("PT_EXTTYPES", msgType, docType, ext, released, "add");
                allTypesExtensions.add(TypeIdentity.create(msgType, docType, ext));
            }
        });

        List<TypeIdentity> distinctOrderedTypes = CollectionUtil.mergeDistinct(TYPES_BY_ALPHABET, allTypesMessages, allTypesExtensions);

        LOG.debug("Finish parsing IDOCTYPES_LIST_WITH_MESSAGES types\n"
                + "> from PT_MESSAGES: {}\n"
                + "> from PT_EXTTYPES: {}\n"
                + "> merged to result: {}\n", allTypesMessages, allTypesExtensions, distinctOrderedTypes);

        return distinctOrderedTypes;
    }

    private static void logEvent(String title, String msgType, String docType, String cimType, String released, String event) {
        LOG.debug("{} [MESTYP:{}, IDOCTYP:{}, CIMTYP:{}, RELEASED:{}]: {}", title, msgType, docType, cimType, released, event);
    }


    /**
     * Gets the function from the destination's repository, sets its import parameter and executes
     * it on the same destination. A JCoException is rethrown as IllegalStateException.
     */
    private static JCoFunction fetchDocTypesFunction(JCoDestination destination) {
        try {
            JCoRepository repo = destination.getRepository();
            JCoFunction fn = repo.getFunction("IDOCTYPES_LIST_WITH_MESSAGES");
            fn.getImportParameterList().setValue("PI_RELEASE", "");
            fn.execute(destination);
            return fn;
        } catch (JCoException e) {
            throw new IllegalStateException("Failed to fetch InboundTypes", e);
        }
    }
}
