/*
 * Handles one inbound IDoc call: it reads the data and control tables, assembles one Document per
 * IDoc number, groups them into a single-type batch body and passes the batch to the release
 * consumer. The header is built from the data records before assembly, so a batch is released even
 * when assembly fails, with the failure held in the body's Result. Type metadata is looked up
 * through a wrapper created for each call.
 */
package com.zenrelor.agent.sap.impl.doc.receive;

import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoTable;
import com.zenrelor.agent.sap.impl.action.Result;
import com.zenrelor.agent.sap.impl.doc.TypeIdentity;
import com.zenrelor.agent.sap.impl.json.IDocTypeBean;
import com.zenrelor.agent.sap.impl.util.CollectionUtil;
import com.zenrelor.agent.sap.impl.util.SimpleCachedFunction;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class IncomingDocProcessor {

    private final static Logger LOG = LoggerFactory.getLogger(IncomingDocProcessor.class);
    private final Function<TypeIdentity, IDocTypeBean> getTypeByIdentity;
    private final Consumer<DocumentsBatch> releaseDocBatch;

    public IncomingDocProcessor(
            Function<TypeIdentity, IDocTypeBean> getTypeByIdentity,
            Consumer<DocumentsBatch> releaseDocBatch) {
        this.getTypeByIdentity = getTypeByIdentity;
        this.releaseDocBatch = releaseDocBatch;
    }

    public void process(String transactionId, JCoParameterList docContentPacket) {
        final JCoTable ctrlRec40Table = docContentPacket.getTable("IDOC_CONTROL_REC_40");
        final JCoTable dataRec40Table = docContentPacket.getTable("IDOC_DATA_REC_40");
        // Runs outside Result.evaluate, so an empty data table throws to the caller and no batch
        // is released.
        final Map<String, List<DataRec40>> dataRecords = DataRec40.extractAllFrom(dataRec40Table);

        // Sorted so the header and its description list numbers in a stable order regardless of
        // map iteration.
        final List<String> docNumbers = dataRecords.keySet().stream().sorted().toList();
        String description = "(IDocs batch @ TID=" + transactionId + ": " + CollectionUtil.prettyString(docNumbers) + ')';
        var header = new DocumentsBatch.Header(description, docNumbers);

        var cachedTypeByIdentity = new SimpleCachedFunction<>(getTypeByIdentity);
        // Control-record extraction and assembly run inside evaluate, so their exceptions become a
        // failed body instead of escaping.
        final Result<DocumentsBatch.Body> body = Result.evaluate(() -> {
            var assembler = new FragmentsAssembler(ControlRec40.extractAllFrom(ctrlRec40Table), cachedTypeByIdentity);
            return produceBatchBody(dataRecords.entrySet(), assembler);
        });
        if (!body.isSuccess()) {
            // The full packet as XML is logged with the exception to help diagnose the failed
            // parse.
            LOG.error("Failed parsing in TID={}. Content: {}", transactionId, docContentPacket.toXML(), body.exception());
        }

        DocumentsBatch batch = new DocumentsBatch(header, body);
        releaseDocBatch.accept(batch);
    }

    <T extends Map.Entry<String, List<DataRec40>>> DocumentsBatch.Body produceBatchBody(
            Collection<T> docNumToDataRecords,
            Function<T, Document> assembler) {
        // Each entry becomes a Document, then the documents are collected into one Body per
        // resolved type.
        Map<TypeIdentity, DocumentsBatch.Body> batches = docNumToDataRecords.stream()
                .map(assembler) // define Document per IDoc
                // group documents by their resolved types
                .collect(CollectionUtil.groupAndMerge(Document::type, DocumentsBatch.Body::new));
        // A batch mixing two types, e.g. ORDERS and INVOIC IDocs, gives two groups and fails;
        // within process this becomes a failed body.
        if (batches.size() != 1) {
            throw new IllegalStateException("Expected exactly one type per batch. Given: "
                    + batches.keySet());
        }
        return batches.values().iterator().next();
    }

    /**
     * Creates Document summing up IDoc fragments (batch items).
     */
    private static class FragmentsAssembler implements Function<Map.Entry<String, List<DataRec40>>, Document> {

        /**
         * Only numbers present in the data records are looked up, so control records without data
         * are ignored.
         */
        final Map<String, ControlRec40> docNumToControl;
        final Function<TypeIdentity, IDocTypeBean> docTypeByIdentity;

        FragmentsAssembler(
                Map<String, ControlRec40> docNumToControl,
                Function<TypeIdentity, IDocTypeBean> docTypeByIdentity) {
            this.docNumToControl = docNumToControl;
            this.docTypeByIdentity = docTypeByIdentity;
        }

        @Override
        public Document apply(Map.Entry<String, List<DataRec40>> docFragment) {
            final String docNumber = docFragment.getKey();
            final List<DataRec40> dataRecords = docFragment.getValue();

            // Data records without a matching control record fail the whole batch.
            final ControlRec40 control = docNumToControl.get(docNumber);
            if (control == null) {
                String msg = "No data for IDoc '%s' in IDOC_CONTROL_REC_40.".formatted(docNumber);
                throw new IllegalStateException(msg);
            }
            TypeIdentity typeIdentity = control.typeIdentity();
            final IDocTypeBean docType = docTypeByIdentity.apply(typeIdentity);

            // Segment records are resolved by name through the type's definition lookup.
            final var docContent = new DocJsonAssembly(dataRecords, docType::segmentByDef).asMutableMap();
            // Added after wiring, so it replaces any segment wired under the same key.
            docContent.put("EDI_DC40", control.nodeDc40());

            return new Document(typeIdentity, Collections.unmodifiableMap(docContent));
        }
    }
}
