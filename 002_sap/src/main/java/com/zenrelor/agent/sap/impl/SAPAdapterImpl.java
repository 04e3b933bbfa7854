/*
 * Adapts one SAP system, reached through the JCo library, to the SAPAdapter contract. init builds
 * a Transport for the profile and wires the metadata, schema, IDoc send and IDoc receive helpers
 * from its destination. RFC calls copy a payload map into a function's import and table parameters
 * by field name, execute it, and return its changing, export and table parameters as an ordered
 * map, with readValue and writeValue converting each JCo type recursively. Stateful sequences pair
 * beginStatefulFunctionCallSequence and endStatefulFunctionCallSequence around executeRFC with the
 * same scope. init must run before any other method, since every field is set there.
 */
package com.zenrelor.agent.sap.impl;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.ser.FilterProvider;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoContext;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFieldIterator;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoParameterFieldIterator;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.util.Codecs;
import com.zenrelor.agent.sap.AdapterException;
import com.zenrelor.agent.sap.DestinationConfig;
import com.zenrelor.agent.sap.DocListener;
import com.zenrelor.agent.sap.NameDescription;
import com.zenrelor.agent.sap.SAPAdapter;
import com.zenrelor.agent.sap.api.BapiOperations;
import com.zenrelor.agent.sap.api.DocOperations;
import com.zenrelor.agent.sap.api.IDocRoutingKey;
import com.zenrelor.agent.sap.api.IDocStatus;
import com.zenrelor.agent.sap.api.RfcOperations;
import com.zenrelor.agent.sap.impl.doc.DocReceiver;
import com.zenrelor.agent.sap.impl.doc.DocSchemaProvider;
import com.zenrelor.agent.sap.impl.doc.DocStatusNotifier;
import com.zenrelor.agent.sap.impl.doc.TypeIdentity;
import com.zenrelor.agent.sap.impl.doc.send.DocSender;
import com.zenrelor.agent.sap.impl.gate.BapiGate;
import com.zenrelor.agent.sap.impl.gate.DocGate;
import com.zenrelor.agent.sap.impl.gate.RfcGate;
import com.zenrelor.agent.sap.impl.json.IDocTypeBean;
import com.zenrelor.agent.sap.impl.json.RFCMethodBean;
import com.zenrelor.agent.sap.impl.metadata.MessageTypes;
import com.zenrelor.agent.sap.impl.metadata.MetadataReadHelper;
import com.zenrelor.agent.sap.impl.metadata.MetadataSourceMessageTypes;
import com.zenrelor.agent.sap.impl.metadata.remote.DocSubmission;
import com.zenrelor.agent.sap.impl.metadata.remote.FunctionalModules;
import com.zenrelor.agent.sap.impl.metadata.remote.ReceiverDef;
import com.zenrelor.agent.sap.impl.metadata.remote.ReceiverDetails;
import com.zenrelor.agent.sap.impl.util.CachedSupplier;
import com.zenrelor.agent.sap.impl.util.CollectionUtil;
import com.zenrelor.agent.sap.impl.util.TimeTracker;
import com.zenrelor.agent.sap.impl.util.json.JsonPropertyFilter;
import com.zenrelor.agent.sap.impl.util.json.JsonUtil;
import com.zenrelor.agent.sap.impl.util.json.RFCRequestResponseFilter;
import com.zenrelor.agent.sap.v1.IDocSegment;
import com.zenrelor.agent.sap.v1.IDocType;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state until init runs; every field is null before then, so calling another method first
 * fails with a NullPointerException.
 */
public class SAPAdapterImpl implements SAPAdapter {

        private static final Logger logger = LoggerFactory.getLogger(SAPAdapterImpl.class);

        /**
         * Source of destinations and the function repository; most methods ask it for the
         * destination on each call rather than using the destination field.
         */
        private Transport sapConn;
        /**
         * Captured once in init and shared by the metadata, schema and receiver-definition helpers
         * built there.
         */
        private JCoDestination destination;
        /**
         * Resolves BAPI names to RFC names for getBAPISchema and executeBAPI, and is also handed
         * to DocSender.
         */
        private SAPDataConverter converter;
        /**
         * Assigned last in init because it needs the converter, the schema provider and the
         * receiver-definition supplier; each DocGate from idoc() shares it.
         */
        private DocSender docSender;

        private String adapterName;
        private SAPMetadataHelper sapMetaHelper;
        private DestinationConfig destConf;
        /**
         * Supplies inbound and outbound message types, plus the port and partner numbers that
         * postIDoc uses as control-record defaults.
         */
        private MetadataSourceMessageTypes metadataSource;

        /**
         * One schema source is shared by the receiver, the sender and getIDocSchema, so they all
         * read document structures from the same instance.
         */
        private DocSchemaProvider docSchemaProvider;
        /**
         * Holds the subscriptions made through subscribe and is closed by destroy.
         */
        private DocReceiver docReceiver;

        /**
         * Initializes the adapter.
         *
         * @param profileName
         *            unique profile name
         * @param destConf
         *            details
         */
        @Override
        public void init(final String profileName, final DestinationConfig destConf) {
                this.adapterName = profileName;
                logger.info("SAP adapter '{}' starts with {}", adapterName, destConf);
                this.destConf = destConf;

                // Created first because the destination and the converter below both come from it.
                this.sapConn = new Transport(adapterName, destConf);
                this.destination = sapConn.getDestination();

                this.converter = new SAPDataConverter(sapConn);

                // Keyed by the configured program ID, so the message types it returns depend on
                // that setting.
                this.metadataSource = new MetadataSourceMessageTypes(destConf.getProgramId(), destination);
                this.sapMetaHelper = new SAPMetadataHelper(destination);

                this.docSchemaProvider = DocSchemaProvider.create(destination);
                // Passes this adapter to the status notifier while init is still running;
                // docSender is assigned later and is still null at this point.
                this.docReceiver = DocReceiver.create(adapterName, destConf, docSchemaProvider, new DocStatusNotifier(this));

                // The receiver lookup for the configured client number is given as a lambda, so
                // DocSender receives a supplier rather than a ready ReceiverDef.
                var receiverDefSupplier = new CachedSupplier<ReceiverDef>(
                        () -> ReceiverDetails.receiverForClient(destination, destConf.getClientNumber()));

                this.docSender = new DocSender(destination, converter, docSchemaProvider, receiverDefSupplier);

                logger.info("SAP adapter '{}' started", adapterName);
        }

        /**
         * Verifies a connectivity to configured SAP client-system. Gets the relevant system information (like component
         * or release name),
         *
         * @return version details retrieved.
         */
        public String verifyConnection() {
                // The ping runs first, so an unreachable system fails before any function lookup;
                // the ping and the product lookup are timed together.
                return new TimeTracker("SAP adapter connectivity").getAndMeasureTime(() -> {
                        JCoDestination destination = sapConn.getDestination();
                        destination.ping();

                        var sapSystemInfo = pullComponentVersionSystemInformation(destination);
                        logger.info("SAP adapter connected to {}", sapSystemInfo);
                        return sapSystemInfo;
                });

        }

        /**
         * A failed ping is logged and answered with false.
         */
        @Override
        public boolean ping() {
                // Only JCoException becomes false; any other exception from the transport reaches
                // the caller.
                try {
                        sapConn.ping();
                        return true;
                } catch (JCoException e) {
                        logger.warn("SAP adapter '{}' ping failed: {}", adapterName, e.getMessage());
                        return false;
                }
        }

        @Override
        public String systemInfo() {
                try {
                        // May return null when no installed product matches the first technical
                        // usage.
                        return pullComponentVersionSystemInformation(sapConn.getDestination());
                } catch (JCoException e) {
                        throw new IllegalStateException("Failed to read the SAP system information", e);
                }
        }

        /**
         * Reads a product name from OCS_GET_INSTALLED_SWPRODUCTS: the first row of ET_TECH_USAGES
         * gives a product ID, and the ET_SWPRODUCTS row with that ID supplies NAME. For example, a
         * usage row with SWFEAT_PRD "P1" and product rows with IDs "P0" and "P1" returns the
         * second row's NAME. With no match the result is null.
         */
        private static String pullComponentVersionSystemInformation(JCoDestination jcoClient) throws JCoException {
                JCoFunction function = jcoClient.getRepository().getFunction("OCS_GET_INSTALLED_SWPRODUCTS");
                function.execute(jcoClient);

                logger.trace("Component Version System Information dump: {}", function.toXML());
                JCoTable usages = function.getExportParameterList().getTable("ET_TECH_USAGES");

                // An empty usage table switches to RFC_READ_TABLE on CVERS_TXT instead of the
                // product lookup.
                if (usages.isEmpty()) {
                        // fall back to reading the component version texts directly
                        JCoFunction function2 = jcoClient.getRepository().getFunction("RFC_READ_TABLE");

                        function2.getImportParameterList().setValue("QUERY_TABLE", "CVERS_TXT");
                        function2.getImportParameterList().setValue("DELIMITER", "\t");

                        JCoTable optionsTable = function2.getTableParameterList().getTable("OPTIONS");
                        optionsTable.appendRow();
                        // Restricts the rows to English texts; the WHERE condition is passed as
                        // one OPTIONS row.
                        optionsTable.setValue("TEXT", "LANGU EQ 'E'");

                        JCoTable fieldsTable = function2.getTableParameterList().getTable("FIELDS");
                        fieldsTable.appendRow();
                        // Requests only the STEXT column, so the first cell of the first returned
                        // row holds the text.
                        fieldsTable.setValue("FIELDNAME", "STEXT");

                        function2.execute(jcoClient);

                        logger.trace("Component Version System Information dump: {}", function2.toXML());
                        List<String[]> table = MetadataReadHelper.readResponseData(function2);

                        // Returns the first row's first cell with its padding trimmed.
                        return table.get(0)[0].trim();
                }

                // Only the first usage row is considered; any further rows are ignored.
                usages.setRow(0);
                String productId = usages.getString("SWFEAT_PRD");

                JCoTable products = function.getExportParameterList().getTable("ET_SWPRODUCTS");
                // Linear scan in which the first matching ID wins.
                for (int i = 0; i < products.getNumRows(); i++) {
                        products.setRow(i);
                        String t = products.getString("ID");

                        if (productId.equals(t)) {
                                return products.getString("NAME");
                        }
                }

                return null;
        }

        /**
         * @return list of available IDoc (message-types)
         */
        @Override
        public List<? extends IDocType> getInboundIDocList() {
                // Each inbound message type becomes a bean that carries only the type, not its
                // segments.
                return metadataSource.fetchInboundTypes().stream().map(IDocTypeBean::createOnlyType).toList();
        }

        /**
         * @param msgType
         *            example ATMAS
         * @param idocType
         *            example ATMAS05
         * @return list of IDoc schema segments
         */
        @Override
        public List<IDocSegment> getIDocSchema(String msgType, String idocType) {
                logger.debug("Requested IDoc schema: type={}, name={}", msgType, idocType);
                // The timing sits in finally, so the duration is logged whether the lookup returns
                // or throws; for example, 1234 ms logs as 1.234 sec.
                long start = System.currentTimeMillis();
                try {
                        return docSchemaProvider.getDocSegments(TypeIdentity.create(msgType, idocType));
                } finally {
                        long end = System.currentTimeMillis();
                        long duration = end - start;
                        logger.debug("getIDocSchema took {} sec", duration / 1000.0);
                }
        }

        /**
         * @param iDocPayload
         *            IDoc data published to SAP
         * @param msgType
         *            example ATMAS
         * @param idocTypeWithCimType
         *            example ATMAS05 or AATMAS05
         * @param submissionId
         *            unique ID of the submission
         * @param release
         *            example 7.50
         * @return submission (document) status
         */
        @Override
        public IDocStatus postIDoc(Map<String, Object> iDocPayload, String msgType, String idocTypeWithCimType,
                        String submissionId, String release) {

                // Built from the message type and the IDoc type, which may carry a CIM type as in
                // the AATMAS05 example; the control record below reads msgType, docType and
                // cimType back from it.
                TypeIdentity typeIdentity = TypeIdentity.create(msgType, idocTypeWithCimType);
                // The schema bean is looked up before the control record is built and travels to
                // DocSender along with the payload.
                IDocTypeBean iDocTypeBean = docSchemaProvider.getDocType(typeIdentity);

                // Port and partner numbers for both sender and receiver come from this one fetch.
                MessageTypes data = metadataSource.fetchAllDetails();

                // Populate control record
                Map<String, Object> edidc40 = CollectionUtil.modifyMapValue(iDocPayload, "EDI_DC40", header -> {
                        // putIfAbsent keeps every value the caller already placed in EDI_DC40; for
                        // example, a header that holds MANDT "200" keeps 200 and ignores the
                        // configured client number.
                        header.putIfAbsent("SNDPOR", data.senderPort());
                        // Both partner types default to LS.
                        header.putIfAbsent("SNDPRT", "LS");
                        header.putIfAbsent("SNDPRN", data.senderPartnerNum());

                        header.putIfAbsent("RCVPOR", data.receiverPort());
                        header.putIfAbsent("RCVPRT", "LS");
                        header.putIfAbsent("RCVPRN", data.receiverPartnerNum());

                        // DIRECT and OUTMOD get fixed defaults, which the caller can override in
                        // the same way as the other fields.
                        header.putIfAbsent("DIRECT", "1");
                        header.putIfAbsent("OUTMOD", "2");

                        header.putIfAbsent("MANDT", destConf.getClientNumber());
                        // The submission ID is stored as the archive key, and the same ID is
                        // passed to DocSender below.
                        header.putIfAbsent("ARCKEY", submissionId);

                        // add type data
                        header.putIfAbsent("MESTYP", typeIdentity.msgType());
                        header.putIfAbsent("IDOCTYP", typeIdentity.docType());
                        header.putIfAbsent("CIMTYP", typeIdentity.cimType());
                        header.putIfAbsent("DOCREL", release);
                });

                // Sends with the completed control record, the schema bean and the full payload.
                docSender.execute(submissionId, edidc40, iDocTypeBean, iDocPayload);

                // The returned status is a fixed default, not the outcome of this send;
                // getIDocStatus with the submission ID queries the outcome later.
                return IDocStatus.defaultStatus();
        }

        /**
         * @return list of IDoc (message-types) with details
         */
        @Override
        public List<IDocRoutingKey> getOutboundIDocList() {
                return metadataSource.fetchOutboundRoutingKeys();
        }

        /**
         * @param submissionId
         *            to track the current state of submission
         * @return submission status
         */
        @Override
        public IDocStatus getIDocStatus(String submissionId) {
                // Asks the current destination on each call; no status is cached here.
                return DocSubmission.getStatus(sapConn.getDestination(), submissionId);
        }

        /**
         * Subscribes to IDoc submissions.
         *
         * @param msgType
         *            filter
         * @param idocType
         *            filter
         * @param subscriptionId
         *            a key for the subscription
         * @param listener
         *            to be notified about IDocs received
         */
        @Override
        public void subscribe(String msgType, String idocType, String subscriptionId, DocListener listener) {
                // The filter key is the message type and the IDoc type joined by a dot, so ATMAS
                // and ATMAS05 give "ATMAS.ATMAS05"; a null argument becomes the text "null".
                String documentType = msgType + "." + idocType; // it's a type filter

                docReceiver.subscribe(documentType, subscriptionId, listener);
        }

        @Override
        public void unsubscribe(String id) {
                // Removes the subscription by the ID that was given to subscribe.
                docReceiver.unsubscribe(id);
        }

        /**
         * Destroys all resources used by the adapter.
         */
        public void destroy() {
                // Only the IDoc receiver is closed here.
                docReceiver.close();
        }

        /**
         * @return the list of RFCs retrieved
         */
        @Override
        public Map<String, List<NameDescription>> getRFCList() {
                try {
                        // JCo failures surface as IllegalStateException, so callers do not handle
                        // a checked exception.
                        return FunctionalModules.fetchFrom(sapConn.getDestination());
                } catch (JCoException e) {
                        throw new IllegalStateException("Failed to get list of RFC", e);
                }
        }

        @Override
        public Object getRFCSchema(String rfcMethod) throws AdapterException {
                try {
                        // The bean is built once and serialized twice, once for each filter
                        // setting.
                        RFCMethodBean rfc = sapMetaHelper.buildRfcMethodBean(rfcMethod);
                        ObjectMapper mapper = new ObjectMapper();

                        // NON_EMPTY drops null and empty values from both trees before the extra
                        // cleanup below.
                        mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);

                        // RFCRequestResponseFilter(true) selects the request side for the first
                        // tree; the second tree uses false for the response side.
                        FilterProvider filters = new SimpleFilterProvider().addFilter("RFCFilter", new JsonPropertyFilter())
                                        .addFilter("ReqResFilter", new RFCRequestResponseFilter(true));
                        JsonNode requestJson = mapper.setFilterProvider(filters).valueToTree(rfc);

                        filters = new SimpleFilterProvider().addFilter("RFCFilter", new JsonPropertyFilter())
                                        .addFilter("ReqResFilter", new RFCRequestResponseFilter(false));
                        // setFilterProvider replaces the first provider on the same mapper; the
                        // request tree was already built, so it is not affected.
                        JsonNode responseJson = mapper.setFilterProvider(filters).valueToTree(rfc);

                        ObjectNode node = mapper.createObjectNode();
                        // Only the properties node of each tree is kept; get returns null when a
                        // tree has no such node.
                        node.set("REQUEST_DETAIL", requestJson.get("properties"));
                        node.set("RESPONSE_DETAIL", responseJson.get("properties"));

                        JsonUtil.removeEmptyNodes(node);

                        return node;

                } catch (JCoException e) {
                        // Only JCo failures are wrapped here; unchecked errors from serialization
                        // pass through unchanged.
                        throw new AdapterException("Error in getting RFC Schema", e);
                }
        }

        /**
         * The BAPI ("Object.method") is mapped to its RFC as executeBAPI does; the schema is that
         * RFC's.
         */
        @Override
        public Object getBAPISchema(String bapiName) throws AdapterException {
                // A null mapping is reported as AdapterException before any schema lookup is made.
                String rfcName = converter.getRfcForBapi(bapiName);
                if (rfcName == null) {
                        throw new AdapterException("No RFC found for BAPI '" + bapiName + "'");
                }
                return getRFCSchema(rfcName);
        }

        @Override
        public Object executeRFC(String rfcName, Map<String, ?> payload, boolean autoCommit) {
                logger.debug("RFC request {}", payload);
                // With autoCommit the call takes the deprecated path, which wraps it in a JCo
                // context and commits or rolls back; without it the call runs once with a null
                // scope.
                if (autoCommit) {
                        return executeStatefulRFC(rfcName, payload);
                }

                return executeStatelessRFC(rfcName, payload);
        }

        @Override
        public Object executeRFC(String rfcName, Map<String, ?> payload, String scopeType) {
                logger.debug("Stateful RFC request {}", payload);
                // No context is begun or committed here; the caller brackets these calls with
                // begin/endStatefulFunctionCallSequence using the same scopeType.
                return executeStatefulFunctionCall(rfcName, payload, scopeType);
        }

        private Map<String, Object> executeStatelessRFC(String rfcName, Map<String, ?> payload) {
                // A null scope is passed through to Transport.getDestination, which decides the
                // destination used in that case.
                return executeStatefulFunctionCall(rfcName, payload, null);
        }


        /**
         * Copies payload entries into the function by parameter name, executes it against the
         * scope's destination and reads the results back into an insertion-ordered map. Names
         * missing from the payload read as null and are skipped by writeValue, so JCo's default
         * stays. Any failure, including a ClassCastException from a payload value of the wrong
         * Java type, is rethrown as IllegalStateException that names the function, payload and
         * scope.
         */
        private Map<String, Object> executeStatefulFunctionCall(String rfcName, Map<String, ?> payload,
                                                         String scopeType) {
                try {
                        // The function comes from the repository regardless of scope; only the
                        // execution step uses the scoped destination.
                        JCoFunction function = sapConn.getRepository().getFunction(rfcName);

                        // Inputs are the import and table lists; either may be null for a function
                        // without such parameters, which is why the loop checks for null.
                        JCoParameterList[] input = new JCoParameterList[] {
                                function.getImportParameterList(),
                                function.getTableParameterList()
                        };

                        for (JCoParameterList parameterList : input) {
                                if (parameterList != null) {
                                        JCoParameterFieldIterator fi = parameterList.getParameterFieldIterator();
                                        while (fi.hasNextField()) {
                                                JCoField field = fi.nextField();
                                                String name = field.getName();
                                                // Payload keys must match JCo parameter names
                                                // exactly; extra keys are ignored.
                                                Object value = payload.get(name);
                                                writeValue(field, value);
                                        }
                                }
                        }

                        function.execute(sapConn.getDestination(scopeType));

                        // The guard avoids building the XML dump when trace logging is off.
                        if (logger.isTraceEnabled()) {
                                logger.trace(function.toXML());
                        }

                        Map<String, Object> response = new LinkedHashMap<>();

                        // The table list is read back as well as written, so tables sent in appear
                        // in the response with whatever rows the function left in them.
                        JCoParameterList[] output = new JCoParameterList[] {
                                function.getChangingParameterList(),
                                function.getExportParameterList(),
                                function.getTableParameterList()
                        };

                        for (JCoParameterList parameterList : output) {
                                if (parameterList != null) {
                                        JCoParameterFieldIterator fi = parameterList.getParameterFieldIterator();
                                        while (fi.hasNextField()) {
                                                JCoField field = fi.nextField();
                                                String name = field.getName();
                                                Object value = readValue(field);
                                                // All three lists share one map, so on a name clash
                                                // a later list overwrites an earlier one.
                                                response.put(name, value);
                                        }
                                }
                        }

                        return response;

                } catch (Exception e) {
                        String msg = "Failed to call RFC '%s'(%s) in scope '%s': %s"
                                .formatted(rfcName, payload, scopeType, e.getMessage());
                        throw new IllegalStateException(msg, e);
                }
        }


	/**
	 * Converts one JCo field to a plain Java value. Character, date, time, numeric-text and string
	 * types become String; packed decimals become BigDecimal; integer types become Integer, Short,
	 * Byte or Long; floats become Double. Raw bytes become a hex string and xstrings become
	 * Base64, the forms writeValue decodes. Structures and tables recurse into ordered maps and
	 * lists. Codes written as bare numbers are matched by value, and the rest by JCoMetaData
	 * constants.
	 */
	private Object readValue(JCoField src) throws AdapterException {

        	// A null value returns before the type switch, so no branch below sees a null field.
        	if (src.getValue() == null) {
			return null;
                }

		switch (src.getType()) {
		case JCoMetaData.TYPE_INVALID:
			// An uninitialized field stops the whole read, and the enclosing RFC call rethrows the
			// exception wrapped.
			throw new AdapterException("Field '" + src.getName() + "' is not initialized");

		case JCoMetaData.TYPE_CHAR:
			return src.getString();

		case JCoMetaData.TYPE_DATE:
                        return src.getString();

		case JCoMetaData.TYPE_BCD:
			return src.getBigDecimal();

		case JCoMetaData.TYPE_TIME:
			return src.getString();

		case JCoMetaData.TYPE_BYTE:
			// Hex encoding pairs with the hex decode in writeValue, so a value that is read can be
			// written back in the same form.
			return Codecs.Hex.encode(src.getByteArray());

		case JCoMetaData.TYPE_ITAB:
			throw new AdapterException("Internal table data type is deprecated");

		case JCoMetaData.TYPE_NUM:
			return src.getString();

		case JCoMetaData.TYPE_FLOAT:
			return src.getDouble();

		case JCoMetaData.TYPE_INT:
			return src.getInt();

		case JCoMetaData.TYPE_INT2:
			return src.getShort();

		case JCoMetaData.TYPE_INT1:
			return src.getByte();

		case 16:
			throw new AdapterException("ABAP Object datatype is deprecated");

		// The map keeps the structure's field order; fields A then B give {A=..., B=...}.
		case JCoMetaData.TYPE_STRUCTURE:
			JCoStructure structure = src.getStructure();
			Map<String, Object> fields = new LinkedHashMap<>();
			JCoFieldIterator fi = structure.getFieldIterator();

			while (fi.hasNextField()) {
				JCoField sf = fi.nextField();
				fields.put(sf.getName(), readValue(sf));
			}

			return fields;

		case 23:
                        return src.getBigDecimal();

		case 24:
                        return src.getBigDecimal();

		case JCoMetaData.TYPE_STRING:
                        return src.getString();


		case JCoMetaData.TYPE_XSTRING:
                        byte[] bytes = src.getByteArray();
                        return Codecs.Base64.encode(bytes);

		case 31:
			throw new AdapterException("ABAP boxed component datatype is deprecated");

		case 32:
			throw new AdapterException("ABAP boxed generic component datatype is deprecated");

		case JCoMetaData.TYPE_INT8:
			return src.getLong();

		// Codes 51 to 53 read as long, 54 to 57 as int, and 58 and 59 as short.
		case 51:
			return src.getLong();

		case 52:
			return src.getLong();

		case 53:
			return src.getLong();

		case 54:
			return src.getInt();

		case 55:
			return src.getInt();

		case 56:
			return src.getInt();

		case 57:
			return src.getInt();

		case 58:
			return src.getShort();

		case 59:
			return src.getShort();

		case JCoMetaData.TYPE_EXCEPTION:
			throw new AdapterException("TYPE_EXCEPTION");

		// Each row is selected with setRow before its fields are read, because JCo fields read
		// from the current row.
		case JCoMetaData.TYPE_TABLE:
			JCoTable table = src.getTable();
			List<Object> result = new ArrayList<>(table.getNumRows());

                        // A table whose only column has no name comes back as a flat list of
                        // values, so rows "A" and "B" give ["A", "B"]; otherwise each row becomes
                        // a map.
                        if (table.getFieldCount() == 1) {
                                fi = table.getFieldIterator();
                                JCoField tf = fi.nextField();
                                if (tf.getName() == null || tf.getName().isEmpty() ) {
                                    // assume that when the name is missing, the table has only one column-data
                                    for (int i = 0; i < table.getNumRows(); i++) {
                                            table.setRow(i);
                                            result.add(readValue(tf));
                                    }
                                    return result;
                                }
                        }

			// Named columns give one ordered map per row, such as [{MATNR=..., QTY=...}, ...] for
			// columns MATNR and QTY.
			for (int i = 0; i < table.getNumRows(); i++) {
				table.setRow(i);
				Map<String, Object> row = new LinkedHashMap<>();
				// The iterator is fetched inside the row loop, after setRow has selected the row.
				JCoFieldIterator fieldIterator = table.getFieldIterator();
				while (fieldIterator.hasNextField()) {
					JCoField tf = fieldIterator.nextField();
					row.put(tf.getName(), readValue(tf));
				}

				result.add(row);
			}

			return result;

		default:
			// An unknown code fails instead of being dropped, so an unhandled JCo type shows up as
			// an error.
			throw new AdapterException("Unexpected field type: " + src.getType());
		}
	}

	/**
	 * Writes one payload value into a JCo field, the inverse of readValue. Character, date, time,
	 * numeric-text and string types take strings; raw bytes take hex text; xstrings take Base64
	 * text; structures take maps; tables take lists. Numeric and BCD values go to setValue
	 * unconverted, which leaves any conversion to JCo. A value of the wrong Java type fails with
	 * ClassCastException; the suppression covers the unchecked map and list casts.
	 */
	@SuppressWarnings("unchecked")
	private void writeValue(JCoField dest, Object value) throws AdapterException {

            // A null value leaves the field untouched, which is how absent payload keys and absent
            // structure or column entries are skipped.
            if (value == null) {
                return;
            }

            switch (dest.getType()) {
            case JCoMetaData.TYPE_INVALID:
                throw new AdapterException("Field '" + dest.getName() + "' is not initialized");

            case JCoMetaData.TYPE_CHAR:
                dest.setValue((String) value);
                break;

            case JCoMetaData.TYPE_DATE:
                dest.setValue((String) value);
                break;

            case JCoMetaData.TYPE_BCD:
                logger.trace("Wow, it's BCD number, class {}!", value.getClass().getName());
                dest.setValue(value);
                break;

            case JCoMetaData.TYPE_TIME:
                dest.setValue((String) value);
                break;

            case JCoMetaData.TYPE_BYTE: {
                // Expects hex text, the form that readValue produces.
                byte[] bytes = Codecs.Hex.decode((String) value);
                dest.setValue(bytes);
                break;
            }

            case JCoMetaData.TYPE_ITAB:
                    throw new AdapterException("Internal table data type is deprecated");

            case JCoMetaData.TYPE_NUM:
                    dest.setValue((String) value);
                    break;

            case JCoMetaData.TYPE_FLOAT:
            case JCoMetaData.TYPE_INT:
            case JCoMetaData.TYPE_INT2:
            case JCoMetaData.TYPE_INT1:
                    dest.setValue(value);
                    break;

            // Codes 16, 23, 24, 31 and 32 are rejected on write, although readValue accepts 23 and
            // 24.
            case 16:
                    throw new AdapterException("What is it? ABAP type '*' or '+'?");

            case JCoMetaData.TYPE_STRUCTURE: {

                // Structure fields are looked up by name; map entries the structure lacks are
                // ignored, and fields missing from the map stay unset.
                Map<String, Object> structureValues = (Map<String, Object>) value;
                JCoStructure structure = dest.getStructure();
                JCoFieldIterator fi = structure.getFieldIterator();

                while (fi.hasNextField()) {
                        JCoField df = fi.nextField();
                        Object dv = structureValues.get(df.getName());
                        writeValue(df, dv);
                }

                break;
            }

            case 23:
                    throw new AdapterException("Wow!  ABAP type 'a'");

            case 24:
                    throw new AdapterException("Wow!  ABAP type 'e'");

            case JCoMetaData.TYPE_STRING:
                    dest.setValue((String) value);
                    break;

            case JCoMetaData.TYPE_XSTRING: {
                    // Expects Base64 text, the form that readValue produces for xstrings.
                    byte[] bytes = Codecs.Base64.decode((String) value);
                    dest.setValue(bytes);
                    break;
            }

            case 31:
                    throw new AdapterException("Wow! ABAP boxed component");

            case 32:
                    throw new AdapterException("Wow! ABAP boxed generic component");

            case JCoMetaData.TYPE_INT8:
                    dest.setValue(value);
                    break;

            // Codes 51 through 59 have no break between them, so control runs on to the break
            // after 59; the value is passed to setValue unconverted.
            case 51:
                    dest.setValue(value);

            case 52:
                    dest.setValue(value);

            case 53:
                    dest.setValue(value);

            case 54:
                    dest.setValue(value);

            case 55:
                    dest.setValue(value);

            case 56:
                    dest.setValue(value);

            case 57:
                    dest.setValue(value);

            case 58:
                    dest.setValue(value);

            case 59:
                    dest.setValue(value);
                    break;

            case JCoMetaData.TYPE_EXCEPTION:
                    throw new AdapterException("TYPE_EXCEPTION");

            case JCoMetaData.TYPE_TABLE:
                {
                JCoTable table = dest.getTable();
                // Rows are appended after any rows the table already holds, and an empty list
                // appends nothing.
                List<Object> rows = (List<Object>) value;

                for (Object row : rows) {
                        // appendRow makes the new row current, so the writes below fill that row.
                        table.appendRow();

                        // Mirrors readValue: when the table has a single unnamed column, each list
                        // element is the cell value, so ["A", "B"] writes two rows.
                        if (table.getFieldCount() == 1) {
                                JCoFieldIterator fi = table.getFieldIterator();
                                JCoField tf = fi.nextField();
                                if (tf.getName() == null || tf.getName().isEmpty() ) {
                                        // assume that when the name is missing, the table has only one column-data
                                        writeValue(tf, row);
                                        continue;
                                }
                        }

                        // Otherwise each element must be a map from column name to value; columns
                        // absent from the map stay unset.
                        Map<String, Object> columns = (Map<String, Object>) row;
                        JCoFieldIterator fieldIterator = table.getFieldIterator();
                        while (fieldIterator.hasNextField()) {
                                JCoField tf = fieldIterator.nextField();
                                writeValue(tf, columns.get(tf.getName()));
                        }
                }

                        break;
                }

            default:
                    throw new AdapterException("Unexpected field type: " + dest.getName());
            }

        }


        /**
         * Runs one RFC inside a JCo context begun on the default destination, then calls
         * BAPI_TRANSACTION_COMMIT with WAIT set. If the call or the commit fails,
         * BAPI_TRANSACTION_ROLLBACK runs; a failure of the rollback itself is only logged, and the
         * original error is rethrown as IllegalStateException. The finally block ends the context
         * on every path.
         */
        @Deprecated
        private Object executeStatefulRFC(String rfcName, Map<String, ?> payload) {
                try {
                        logger.debug("Starting stateful RFC '{}': {}", rfcName, payload);
                        JCoContext.begin(sapConn.getDestination());

                        // The call goes through the null-scope path, and its wrapped failures
                        // arrive here as IllegalStateException, which the catch below handles.
                        Object obj = this.executeStatelessRFC(rfcName, payload);

                        JCoFunction functionTrans = sapConn.getRepository().getFunction("BAPI_TRANSACTION_COMMIT");

                        functionTrans.getImportParameterList().setValue("WAIT", "CHAR_1");

                        functionTrans.execute(sapConn.getDestination());

                        logger.trace("RFC '{}' response: {}", rfcName, obj);
                        return obj;
                } catch (JCoException | IllegalStateException e) {
                        logger.error("Failed to execute stateful RFC '{}'. Transaction Rollback started.", rfcName, e);
                        try {
                                JCoFunction functionRollBack = sapConn.getRepository()
                                        .getFunction("BAPI_TRANSACTION_ROLLBACK");
                                functionRollBack.execute(sapConn.getDestination());
                        } catch (Exception rollbackException) {
                                logger.error("Transaction rollback failed", rollbackException);
                        }
                        // An IllegalStateException from the call is rethrown as is, which keeps
                        // its message; only a JCoException gets a new wrapper.
                        if (e instanceof IllegalStateException failedCall) {
                                throw failedCall;
                        }
                        throw new IllegalStateException("Failed During RFC processing", e);

                } finally {
                        try {
                                logger.debug("Ending stateful session");
                                // Ending runs even after a rollback, and its failure is only
                                // logged, so it cannot replace the exception already being thrown.
                                JCoContext.end(sapConn.getDestination());
                        } catch (JCoException e) {
                                logger.error("Failed to end session", e);
                        }
                }
        }

        /**
         * It is being invoked to execute the BAPI method.
         *
         * @param bapiName
         *            universal bapi name
         * @param payload
         *            input parameter
         * @param autoCommit
         *            if to commit automatically
         * @return result from the execution
         */
        public Object executeBAPI(String bapiName, Map<String, ?> payload, boolean autoCommit) {
                logger.trace("BAPI req {}", payload);

                // Stays null when no BAPI name is given, so the method then returns null without
                // calling SAP.
                Object resNode = null;

                if (bapiName != null) {
                        // Unlike getBAPISchema, this does not check for a null mapping; the result
                        // goes straight to executeRFC.
                        String rfcName = converter.getRfcForBapi(bapiName);
                        resNode = executeRFC(rfcName, payload, autoCommit);
                }

                logger.debug("BAPI result {}", resNode);

                return resNode;
        }

        @Override
        public BapiOperations bapi() {
                // Each call creates a new gate around the current destination; no gate is cached.
                return new BapiGate(sapConn.getDestination());
        }

        @Override
        public RfcOperations rfc() {
                return new RfcGate(sapConn.getDestination());
        }

        @Override
        public DocOperations idoc() {
                // The gate shares this adapter's DocSender, so IDocs sent through it use the same
                // schema provider and receiver lookup.
                return new DocGate(sapConn.getDestination(), docSender);
        }

        /**
         * Opens a JCo context on the scope's destination, so that later executeRFC calls with the
         * same scopeType share one session until endStatefulFunctionCallSequence.
         */
        @Override
        public void beginStatefulFunctionCallSequence(String scopeType)
                throws AdapterException {
                try {
                        JCoDestination destination = sapConn.getDestination(scopeType);
                        JCoContext.begin(destination);

                        // The reflective session lookup runs only when debug logging is on.
                        if (logger.isDebugEnabled()) {
                                String sid = getCurrentSession(scopeType);
                                logger.debug("Started stateful session {} in scope {}", sid, scopeType);
                        }

                } catch (JCoException e) {
                        AdapterException ae = new AdapterException(e);
                        throw ae;
                }
        }

        // reads the session id through JCo internals; used only for debug logging
        private String getCurrentSession(String scopeType) {
                // Walks JCo's runtime, session manager and runtime context by reflection to reach
                // the session ID for the scope; any reflective failure returns the "#####" marker
                // so that logging can go on.
                try {
                        Method getInstanceMethod = JCo.class.getDeclaredMethod("get");
                        getInstanceMethod.setAccessible(true);
                        JCoRuntime runtime = (JCoRuntime) getInstanceMethod.invoke(null);
                        Method getSessionManagerMethod = JCoRuntime.class.getDeclaredMethod("getSessionManager");
                        getSessionManagerMethod.setAccessible(true);
                        Object sessionManager = getSessionManagerMethod.invoke(runtime);

                        Class<?> sessionManagerClass = sessionManager.getClass();
                        Method getRuntimeContextMethod = sessionManagerClass
                                .getDeclaredMethod("getRuntimeContext", String.class);
                        getRuntimeContextMethod.setAccessible(true);
                        Object context = getRuntimeContextMethod.invoke(sessionManager, scopeType);

                        Class<?> contextClass = context.getClass();
                        Method getSessionIdMethod = contextClass.getDeclaredMethod("getSessionID");
                        getSessionIdMethod.setAccessible(true);
                        return getSessionIdMethod.invoke(context).toString();
                } catch (ReflectiveOperationException e) {
                        return "#####";
                }
        }

        @Override
        public void endStatefulFunctionCallSequence(String scopeType) throws AdapterException {
                try {
                        // The ID is read before the context ends, while the session still exists.
                        String sid = null;

                        if (logger.isDebugEnabled()) {
                                sid = getCurrentSession(scopeType);
                        }

                        // Uses the same scope lookup as beginStatefulFunctionCallSequence.
                        JCoContext.end(sapConn.getDestination(scopeType));

                        if (logger.isDebugEnabled()) {
                                logger.debug("Ended stateful session {} in scope {}", sid, scopeType);
                        }
                } catch (JCoException e) {
                        // JCo failures reach callers wrapped in AdapterException.
                        AdapterException ae = new AdapterException(e);
                        throw ae;
                }
        }

}
