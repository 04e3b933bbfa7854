// Stand-in for the SAP system behind JCo (no SAP system can run here): the function modules the system offers.
package com.zenrelor.stub.sap;

import com.sap.conn.idoc.IDocRecordMetaData;
import com.sap.conn.idoc.IDocSegmentMetaData;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

/**
 * Each module works on the tables of the system: metadata (RFC_READ_TABLE, DDIF_FIELDINFO_GET,
 * IDOCTYPES_LIST_WITH_MESSAGES, RFC_FUNCTION_SEARCH_WITHGROUP, BAPI_MONITOR_GETLIST, SWO_QUERY_*,
 * GET_SYSTEM_NAME, OCS_GET_INSTALLED_SWPRODUCTS), IDocs (IDOC_INBOUND_ASYNCHRONOUS posts into
 * EDIDC/EDIDS/EDID4, IDOCS_RECEIPT_CONFIRM adds status records, Z_MATMAS_SEND sends the material
 * master MARA/MAKT as MATMAS IDocs through the ALE setup, as BD10 does) and the customer master KNA1
 * (BAPI_CUSTOMER_GETLIST, BAPI_CUSTOMER_CREATE). Changes of BAPI_CUSTOMER_CREATE wait in the
 * caller's stateful session for BAPI_TRANSACTION_COMMIT; a stateless call or a rollback drops them.
 */
final class StandardModules {

    private static final String LUW = "LUW";

    private StandardModules() {
    }

    private interface Body {
        void call(JCoFunction function, FunctionModule.Call call) throws AbapException;
    }

    private record Module(JCoFunctionTemplate template, Body body) implements FunctionModule {
        @Override
        public void call(JCoFunction function, Call call) throws AbapException {
            body.call(function, call);
        }
    }

    /** Parameter list builder; structure and table parameters take their row type from a table of the system. */
    private static final class Params {
        private final SapSystem system;
        private final JCoListMetaData list;

        Params(SapSystem system, String name) {
            this.system = system;
            this.list = new JCoListMetaData(name);
        }

        Params chars(String name, int length, String text) {
            list.add(name, JCoMetaData.TYPE_CHAR, length, 0, text, null, true, null);
            return this;
        }

        Params integer(String name, String text) {
            list.add(name, JCoMetaData.TYPE_INT, 4, 0, text, null, true, null);
            return this;
        }

        Params structure(String name, String type, String text) {
            list.add(name, JCoMetaData.TYPE_STRUCTURE, 0, 0, text, rowType(type), true, null);
            return this;
        }

        Params table(String name, String type, String text) {
            return table(name, rowType(type), text);
        }

        Params table(String name, JCoRecordMetaData type, String text) {
            list.add(name, JCoMetaData.TYPE_TABLE, 0, 0, text, type, true, null);
            return this;
        }

        private JCoRecordMetaData rowType(String type) {
            Table table = system.table(type);
            if (table == null) {
                throw new IllegalStateException("system.data holds no structure " + type);
            }
            return table.recordMetaData();
        }
    }

    private static void module(SapSystem system, String name, Params imports, Params exports, Params tables, Body body) {
        system.register(new Module(new JCoFunctionTemplate(name, imports == null ? null : imports.list,
                exports == null ? null : exports.list, null, tables == null ? null : tables.list), body));
    }

    static void registerAll(SapSystem s) {
        module(s, "RFC_READ_TABLE",
                new Params(s, "I").chars("QUERY_TABLE", 30, "Table read").chars("DELIMITER", 1, "Sign for indicating field limits in DATA"),
                null,
                new Params(s, "T").table("OPTIONS", "RFC_DB_OPT", "Selection entries, WHERE clause")
                        .table("FIELDS", "RFC_DB_FLD", "Names of the fields read")
                        .table("DATA", "TAB512", "Data read (out)"),
                StandardModules::readTable);

        module(s, "DDIF_FIELDINFO_GET",
                new Params(s, "I").chars("TABNAME", 30, "Name of the table (or structure)").chars("LANGU", 1, "Language of the texts").chars("ALL_TYPES", 1, "Describe all types")
                        .chars("UCLEN", 2, "Unicode length"),
                new Params(s, "E").table("LINES_DESCR", new JCoRecordMetaData("DDTYPEDESC")
                                .add("TYPENAME", JCoMetaData.TYPE_CHAR, 30, 0, "Type name", null)
                                .add("TYPEKIND", JCoMetaData.TYPE_CHAR, 4, 0, "Kind of type", null)
                                .add("FIELDS", JCoMetaData.TYPE_TABLE, 0, 0, "Fields", s.table("DFIES").recordMetaData()),
                                "Descriptions of the nested types"),
                new Params(s, "T").table("DFIES_TAB", "DFIES", "Field list"),
                StandardModules::fieldInfo);

        module(s, "IDOCTYPES_LIST_WITH_MESSAGES",
                new Params(s, "I").chars("PI_RELEASE", 4, "Release for IDoc"),
                null,
                new Params(s, "T").table("PT_MESSAGES", "EDIMSG", "Basic types with their message types")
                        .table("PT_EXTTYPES", "EDCIM", "Extensions"),
                (fn, call) -> {
                    // PI_RELEASE is never read here, so every row comes back whatever the release,
                    // unlike the real module, which uses it.
                    copyRows(call.system().table("EDIMSG"), row -> true, fn.getTableParameterList().getTable("PT_MESSAGES"));
                    copyRows(call.system().table("EDCIM"), row -> true, fn.getTableParameterList().getTable("PT_EXTTYPES"));
                });

        module(s, "RFC_FUNCTION_SEARCH_WITHGROUP",
                null, null,
                new Params(s, "T").table("FUNCTIONS", "RFCFUNC", "Remote-enabled function modules"),
                (fn, call) -> {
                    Table tfdir = call.system().table("TFDIR");
                    copyRows(tfdir, row -> !row[tfdir.indexOf("FMODE")].isBlank(), fn.getTableParameterList().getTable("FUNCTIONS"));
                });

        module(s, "BAPI_MONITOR_GETLIST",
                null, null,
                new Params(s, "T").table("BAPILIST", "BAPIS", "BAPIs of the Business Object Repository"),
                (fn, call) -> copyRows(call.system().table("BAPIS"), row -> true, fn.getTableParameterList().getTable("BAPILIST")));

        module(s, "SWO_QUERY_API_OBJTYPES",
                new Params(s, "I").chars("OBJECT_NAME", 32, "Name of the business object, blank for all"),
                null,
                new Params(s, "T").table("OBJTYPES", "SWOTOBJID", "Object types"),
                (fn, call) -> {
                    String name = fn.getImportParameterList().getString("OBJECT_NAME");
                    Table bapis = call.system().table("BAPIS");
                    JCoTable out = fn.getTableParameterList().getTable("OBJTYPES");
                    Map<String, String> objects = new LinkedHashMap<>();
                    bapis.select(row -> name.isEmpty() || name.equalsIgnoreCase(row[bapis.indexOf("OBJNAME")]))
                            .forEach(row -> objects.put(row[bapis.indexOf("OBJTYPE")], row[bapis.indexOf("OBJNAME")]));
                    objects.forEach((type, objectName) -> {
                        out.appendRow();
                        out.setValue("OBJTYPE", type);
                        out.setValue("OBJNAME", objectName);
                    });
                });

        module(s, "SWO_QUERY_OBJTYPE_INFO",
                new Params(s, "I").chars("OBJTYPE", 10, "Object type"),
                null,
                new Params(s, "T").table("VERBS", "SWOTINFO", "Methods of the object type"),
                (fn, call) -> {
                    String type = fn.getImportParameterList().getString("OBJTYPE");
                    Table bapis = call.system().table("BAPIS");
                    List<String[]> rows = bapis.select(row -> type.equals(row[bapis.indexOf("OBJTYPE")]));
                    if (rows.isEmpty()) {
                        throw new AbapException("OBJTYPE_NOT_FOUND", "Object type " + type + " does not exist");
                    }
                    JCoTable out = fn.getTableParameterList().getTable("VERBS");
                    for (String[] row : rows) {
                        out.appendRow();
                        out.setValue("EDITELEM", row[bapis.indexOf("METHOD")]);
                        out.setValue("ABAPNAME", row[bapis.indexOf("ABAPNAME")]);
                        out.setValue("DESCRIPT", row[bapis.indexOf("BAPI_TEXT")]);
                    }
                });

        module(s, "BAPI_TRANSACTION_COMMIT",
                new Params(s, "I").chars("WAIT", 1, "Wait for the update to finish"),
                new Params(s, "E").structure("RETURN", "BAPIRET2", "Return messages"), null,
                (fn, call) -> {
                    if (call.session() != null) {
                        @SuppressWarnings("unchecked")
                        List<Runnable> luw = (List<Runnable>) call.system().sessionMemory(call.session()).remove(LUW);
                        if (luw != null) {
                            // WAIT is ignored: the collected changes run at once inside this call,
                            // whereas a real commit without WAIT leaves the update to finish
                            // asynchronously.
                            luw.forEach(Runnable::run);
                        }
                    }
                });

        module(s, "BAPI_TRANSACTION_ROLLBACK",
                null, new Params(s, "E").structure("RETURN", "BAPIRET2", "Return messages"), null,
                (fn, call) -> {
                    if (call.session() != null) {
                        call.system().sessionMemory(call.session()).remove(LUW);
                    }
                });

        module(s, "GET_SYSTEM_NAME",
                null, new Params(s, "E").chars("SYSTEM_NAME", 8, "System ID"), null,
                (fn, call) -> fn.getExportParameterList().setValue("SYSTEM_NAME", call.system().name()));

        module(s, "OCS_GET_INSTALLED_SWPRODUCTS",
                null,
                new Params(s, "E").table("ET_SWPRODUCTS", "SWPRODUCTS", "Installed software products")
                        .table("ET_TECH_USAGES", "TECHUSAGES", "Technical usages of the products"),
                null,
                (fn, call) -> {
                    copyRows(call.system().table("SWPRODUCTS"), row -> true, fn.getExportParameterList().getTable("ET_SWPRODUCTS"));
                    copyRows(call.system().table("TECHUSAGES"), row -> true, fn.getExportParameterList().getTable("ET_TECH_USAGES"));
                });

        module(s, "IDOC_INBOUND_ASYNCHRONOUS",
                null, null,
                new Params(s, "T").table("IDOC_CONTROL_REC_40", "EDI_DC40", "Control records")
                        .table("IDOC_DATA_REC_40", "EDI_DD40", "Data records"),
                StandardModules::postIDocs);

        module(s, "IDOCS_RECEIPT_CONFIRM",
                null, null,
                new Params(s, "T").table("IDOCS_STATUS_RECORDS_INPUT", "BDIDOCSTAT", "Status records"),
                (fn, call) -> {
                    JCoTable in = fn.getTableParameterList().getTable("IDOCS_STATUS_RECORDS_INPUT");
                    for (int i = 0; i < in.getNumRows(); i++) {
                        in.setRow(i);
                        String docnum = in.getString("DOCNUM");
                        if (call.system().table("EDIDC").select(docnumIs(call.system(), docnum)).isEmpty()) {
                            throw new AbapException("IDOC_NOT_FOUND", "IDoc " + docnum + " does not exist");
                        }
                        addStatus(call.system(), docnum, in.getString("STATUS"), in.getString("STATXT"), "", "");
                    }
                });

        module(s, "Z_MATMAS_SEND",
                null, null,
                new Params(s, "T").table("MATERIALS", "MARA", "Materials to send (MATNR)"),
                StandardModules::sendMaterials);

        module(s, "BAPI_CUSTOMER_GETLIST",
                new Params(s, "I").chars("COUNTRY", 3, "Only customers of this country").integer("MAXROWS", "Maximum rows, 0 for all"),
                new Params(s, "E").integer("COUNT", "Customers found").structure("RETURN", "BAPIRET2", "Return message"),
                new Params(s, "T").table("CUSTOMERS", "KNA1", "Customers found"),
                (fn, call) -> {
                    String country = fn.getImportParameterList().getString("COUNTRY");
                    int max = fn.getImportParameterList().getInt("MAXROWS");
                    Table kna1 = call.system().table("KNA1");
                    JCoTable out = fn.getTableParameterList().getTable("CUSTOMERS");
                    List<String[]> rows = kna1.select(row -> country.isEmpty() || country.equals(row[kna1.indexOf("LAND1")]));
                    appendRows(kna1, max > 0 ? rows.subList(0, Math.min(max, rows.size())) : rows, out);
                    fn.getExportParameterList().setValue("COUNT", out.getNumRows());
                });

        AtomicLong customerNumbers = new AtomicLong();
        module(s, "BAPI_CUSTOMER_CREATE",
                new Params(s, "I").structure("CUSTOMER", "KNA1", "Customer data; the number is assigned"),
                new Params(s, "E").chars("CUSTOMERNO", 10, "Number of the new customer").structure("RETURN", "BAPIRET2", "Return message"),
                null,
                (fn, call) -> {
                    JCoStructure customer = fn.getImportParameterList().getStructure("CUSTOMER");
                    JCoStructure ret = fn.getExportParameterList().getStructure("RETURN");
                    if (customer.getString("NAME1").isBlank()) {
                        ret.setValue("TYPE", "E");
                        ret.setValue("MESSAGE", "Enter a name (NAME1)");
                        return;
                    }
                    Table kna1 = call.system().table("KNA1");
                    customerNumbers.compareAndSet(0, kna1.select(row -> true).stream()
                            .mapToLong(row -> Long.parseLong(row[kna1.indexOf("KUNNR")])).max().orElse(1000));
                    String number = "%010d".formatted(customerNumbers.incrementAndGet());
                    Map<String, String> values = new HashMap<>();
                    for (int i = 0; i < customer.getFieldCount(); i++) {
                        values.put(customer.getMetaData().getName(i), customer.getString(i));
                    }
                    values.put("KUNNR", number);
                    fn.getExportParameterList().setValue("CUSTOMERNO", number);
                    ret.setValue("TYPE", "S");
                    ret.setValue("MESSAGE", "Customer " + number + " will be created on commit");
                    if (call.session() != null) {
                        @SuppressWarnings("unchecked")
                        List<Runnable> luw = (List<Runnable>) call.system().sessionMemory(call.session())
                                .computeIfAbsent(LUW, k -> new ArrayList<Runnable>());
                        luw.add(() -> kna1.insert(values));
                    }
                });
    }

    // ---- RFC_READ_TABLE

    private static void readTable(JCoFunction fn, FunctionModule.Call call) throws AbapException {
        var imports = fn.getImportParameterList();
        Table table = call.system().table(imports.getString("QUERY_TABLE").toUpperCase());
        if (table == null) {
            throw new AbapException("TABLE_NOT_AVAILABLE", "Table " + imports.getString("QUERY_TABLE") + " is not available");
        }
        String delimiter = imports.getString("DELIMITER");
        JCoTable options = fn.getTableParameterList().getTable("OPTIONS");
        StringBuilder where = new StringBuilder();
        for (int i = 0; i < options.getNumRows(); i++) {
            options.setRow(i);
            where.append(options.getString("TEXT"));
        }
        Predicate<String[]> condition;
        try {
            condition = Where.parse(table, where.toString());
        } catch (IllegalArgumentException e) {
            throw new AbapException("OPTION_NOT_VALID", "Invalid WHERE clause '" + where + "': " + e.getMessage());
        }
        JCoTable fields = fn.getTableParameterList().getTable("FIELDS");
        if (fields.isEmpty()) {
            table.columns().forEach(c -> {
                fields.appendRow();
                // Only FIELDNAME is filled, and only when FIELDS comes in empty; the real module
                // also returns OFFSET, LENGTH, TYPE and FIELDTEXT for every field read.
                fields.setValue("FIELDNAME", c.name());
            });
        }
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < fields.getNumRows(); i++) {
            fields.setRow(i);
            String name = fields.getString("FIELDNAME").toUpperCase();
            int index = table.indexOf(name);
            if (index < 0) {
                throw new AbapException("FIELD_NOT_VALID", "Field " + name + " is not a field of " + table.name());
            }
            indexes.add(index);
        }
        JCoTable data = fn.getTableParameterList().getTable("DATA");
        for (String[] row : table.select(condition)) {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < indexes.size(); i++) {
                Table.Column column = table.columns().get(indexes.get(i));
                line.append(i == 0 ? "" : delimiter).append(pad(row[indexes.get(i)], column.length()));
            }
            data.appendRow();
            // No line length is checked here, while the real module raises DATA_BUFFER_EXCEEDED
            // when a line is longer than the 512 characters of WA.
            data.setValue("WA", line.toString());
        }
    }

    private static String pad(String value, int length) {
        return value.length() >= length ? value : value + " ".repeat(length - value.length());
    }

    // ---- DDIF_FIELDINFO_GET

    private static void fieldInfo(JCoFunction fn, FunctionModule.Call call) throws AbapException {
        // LANGU, ALL_TYPES and UCLEN are never read and LINES_DESCR stays empty; the real module
        // also fills lengths, offsets and data types in DFIES_TAB.
        String name = fn.getImportParameterList().getString("TABNAME").toUpperCase();
        Table table = call.system().table(name);
        if (table == null) {
            throw new AbapException("NOT_FOUND", "Type " + name + " is not in the dictionary");
        }
        JCoTable out = fn.getTableParameterList().getTable("DFIES_TAB");
        for (Table.Column c : table.columns()) {
            out.appendRow();
            out.setValue("TABNAME", name);
            out.setValue("FIELDNAME", c.name());
            out.setValue("KEYFLAG", c.key() ? "X" : "");
            out.setValue("INTTYPE", String.valueOf(c.type()));
            out.setValue("SCRTEXT_M", c.text());
        }
    }

    // ---- IDocs

    private static final AtomicLong DOCUMENT_NUMBERS = new AtomicLong();

    /**
     * Each control record with its data records becomes a new inbound IDoc (EDIDC, EDID4) with the
     * status records 50 (added) and then 53 (posted), or 51 when its type or a segment is unknown.
     */
    private static void postIDocs(JCoFunction fn, FunctionModule.Call call) throws AbapException {
        SapSystem system = call.system();
        JCoTable control = fn.getTableParameterList().getTable("IDOC_CONTROL_REC_40");
        JCoTable data = fn.getTableParameterList().getTable("IDOC_DATA_REC_40");
        if (control.isEmpty()) {
            throw new AbapException("NO_CONTROL_RECORD", "No control record given");
        }
        Table edidc = system.table("EDIDC");
        for (int c = 0; c < control.getNumRows(); c++) {
            control.setRow(c);
            String sentNumber = control.getString("DOCNUM");
            String docnum = nextDocumentNumber(system);
            String idocType = control.getString("IDOCTYP");
            String cimType = control.getString("CIMTYP");
            String now = now("yyyyMMdd");
            Map<String, String> values = new HashMap<>();
            for (String column : List.of("MESTYP", "IDOCTYP", "CIMTYP", "SNDPOR", "SNDPRT", "SNDPRN", "RCVPOR", "RCVPRT",
                    "RCVPRN", "ARCKEY")) {
                values.put(column, control.getString(column));
            }
            values.putAll(Map.of("DOCNUM", docnum, "MANDT", call.client(), "DIRECT", "2", "STATUS", "50",
                    "CREDAT", now, "CRETIM", now("HHmmss"), "UPDDAT", now, "UPDTIM", now("HHmmss")));
            edidc.insert(values);
            addStatus(system, docnum, "50", "IDoc added", "", "");

            IDocSegmentMetaData root = system.idocType(idocType, cimType);
            String error = root == null ? "Basic type " + idocType + (cimType.isEmpty() ? "" : " with extension " + cimType)
                    + " does not exist" : null;
            Table edid4 = system.table("EDID4");
            for (int d = 0; d < data.getNumRows() && error == null; d++) {
                data.setRow(d);
                if (!data.getString("DOCNUM").equals(sentNumber)) {
                    continue;
                }
                String segment = data.getString("SEGNAM");
                IDocSegmentMetaData meta = findSegment(root, segment);
                if (meta == null) {
                    error = "Segment " + segment + " is not defined in IDoc type " + idocType;
                    break;
                }
                edid4.insert(Map.of("DOCNUM", docnum, "SEGNUM", data.getString("SEGNUM"), "SEGNAM", segment,
                        "PSGNUM", data.getString("PSGNUM"), "HLEVEL", data.getString("HLEVEL"),
                        "SDATA", fitSData(meta.getRecordMetaData(), data.getString("SDATA"))));
            }
            if (error == null) {
                // Status 53 is set without any application posting the data; a real system passes
                // the IDoc through status 64 to the inbound function of its message type first.
                addStatus(system, docnum, "53", "Application document for IDoc & (&) posted", idocType, values.get("SNDPRN"));
            } else {
                addStatus(system, docnum, "51", "IDoc & not posted: &", idocType, error);
            }
        }
    }

    private static String nextDocumentNumber(SapSystem system) {
        Table edidc = system.table("EDIDC");
        DOCUMENT_NUMBERS.compareAndSet(0, edidc.select(row -> true).stream()
                .mapToLong(row -> Long.parseLong(row[edidc.indexOf("DOCNUM")])).max().orElse(0));
        return "%016d".formatted(DOCUMENT_NUMBERS.incrementAndGet());
    }

    /**
     * One outbound MATMAS IDoc for each material named (E1MARAM from MARA, an E1MAKTM for each of its
     * MAKT texts), recorded in EDIDC/EDIDS/EDID4 with status 30 and sent in one transactional call to
     * each receiver of MATMAS in the distribution model (TBD05) with a partner profile (EDP13): through
     * its port (EDIPOA) and RFC destination (RFCDES) to the program registered under the destination's
     * program id (N=). When the call fails, the IDocs get status 02 and the module fails.
     */
    private static void sendMaterials(JCoFunction fn, FunctionModule.Call call) throws AbapException {
        SapSystem system = call.system();
        JCoTable materials = fn.getTableParameterList().getTable("MATERIALS");
        if (materials.isEmpty()) {
            throw new AbapException("NO_MATERIAL", "Name the materials to send in MATERIALS");
        }
        List<Map<String, String>> chosen = new ArrayList<>();
        for (int i = 0; i < materials.getNumRows(); i++) {
            materials.setRow(i);
            String matnr = materials.getString("MATNR");
            chosen.add(select(system, "MARA", Map.of("MATNR", matnr)).stream().findFirst()
                    .orElseThrow(() -> new AbapException("MATERIAL_NOT_FOUND", "Material " + matnr + " does not exist")));
        }
        for (Map<String, String> model : select(system, "TBD05", Map.of("MESTYP", "MATMAS"))) {
            for (Map<String, String> profile : select(system, "EDP13", Map.of("RCVPRN", model.get("RCVSYSTEM"), "RCVPRT", "LS",
                    "MESTYP", "MATMAS"))) {
                String destination = select(system, "EDIPOA", Map.of("PORT", profile.get("RCVPOR"))).getFirst().get("LOGDES");
                String options = select(system, "RFCDES", Map.of("RFCDEST", destination)).getFirst().get("RFCOPTIONS");
                IDocSegmentMetaData root = system.idocType(profile.get("IDOCTYP"), profile.get("CIMTYP"));
                List<String> docnums = new ArrayList<>();
                try {
                    JCoFunction idocs = system.newFunction("IDOC_INBOUND_ASYNCHRONOUS");
                    JCoTable control = idocs.getTableParameterList().getTable("IDOC_CONTROL_REC_40");
                    JCoTable data = idocs.getTableParameterList().getTable("IDOC_DATA_REC_40");
                    for (Map<String, String> material : chosen) {
                        String docnum = nextDocumentNumber(system);
                        docnums.add(docnum);
                        Map<String, String> values = new HashMap<>(profile);
                        values.putAll(Map.of("MANDT", call.client(), "DOCNUM", docnum, "STATUS", "30", "DIRECT", "1", "SNDPRT", "LS",
                                "SNDPRN", model.get("SNDSYSTEM"), "CREDAT", now("yyyyMMdd"), "CRETIM", now("HHmmss")));
                        system.table("EDIDC").insert(values);
                        addStatus(system, docnum, "30", "IDoc ready for dispatch (ALE service)", "", "");
                        control.appendRow();
                        values.forEach(control::setValue);
                        appendSegment(system, data, docnum, findSegment(root, "E1MARAM"), material, 1, 0);
                        int segnum = 1;
                        for (Map<String, String> text : select(system, "MAKT", Map.of("MATNR", material.get("MATNR")))) {
                            appendSegment(system, data, docnum, findSegment(root, "E1MAKTM"), text, ++segnum, 1);
                        }
                    }
                    // On success the IDocs keep status 30; a real ALE dispatch moves them to
                    // status 03 once the data has been passed to the port.
                    system.callProgram(options.replaceAll(".*N=([^,]*).*", "$1"), idocs, system.createTID());
                } catch (JCoException e) {
                    docnums.forEach(docnum -> addStatus(system, docnum, "02", "Error passing data to port: &", e.getMessage(), ""));
                    throw new AbapException("COMMUNICATION_FAILURE", e.getMessage());
                }
            }
        }
    }

    /** Adds a data record of the segment to the call and to EDID4; SDATA takes the values of the segment's field names. */
    private static void appendSegment(SapSystem system, JCoTable data, String docnum, IDocSegmentMetaData segment,
                                      Map<String, String> values, int segnum, int parent) {
        IDocRecordMetaData fields = segment.getRecordMetaData();
        StringBuilder sdata = new StringBuilder();
        for (int i = 0; i < fields.getNumFields(); i++) {
            sdata.append(pad(values.getOrDefault(fields.getName(i), ""), fields.getLength(i)));
        }
        Map<String, String> record = Map.of("DOCNUM", docnum, "SEGNUM", "%06d".formatted(segnum), "SEGNAM", segment.getDefinition(),
                "PSGNUM", "%06d".formatted(parent), "HLEVEL", "%02d".formatted(segment.getHierarchyLevel() + 1), "SDATA", sdata.toString());
        system.table("EDID4").insert(record);
        data.appendRow();
        record.forEach(data::setValue);
    }

    private static String fitSData(IDocRecordMetaData fields, String sdata) {
        int length = 0;
        for (int i = 0; i < fields.getNumFields(); i++) {
            length += fields.getLength(i);
        }
        return sdata.length() > length ? sdata.substring(0, length) : sdata;
    }

    /** Finds a segment of the type by its definition (E2...) or type (E1...). */
    private static IDocSegmentMetaData findSegment(IDocSegmentMetaData parent, String name) {
        for (IDocSegmentMetaData child : parent.getChildren()) {
            if (child.getDefinition().equals(name) || child.getType().equals(name)) {
                return child;
            }
            IDocSegmentMetaData found = findSegment(child, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Predicate<String[]> docnumIs(SapSystem system, String docnum) {
        int index = system.table("EDIDC").indexOf("DOCNUM");
        return row -> row[index].equals(docnum);
    }

    /** Adds a status record and makes it the IDoc's current status. */
    private static void addStatus(SapSystem system, String docnum, String status, String text, String param1, String param2) {
        Table edids = system.table("EDIDS");
        int counter = edids.select(row -> row[edids.indexOf("DOCNUM")].equals(docnum)).size() + 1;
        edids.insert(Map.of("DOCNUM", docnum, "LOGDAT", now("yyyyMMdd"), "LOGTIM", now("HHmmss"),
                "COUNTR", "%06d".formatted(counter), "STATUS", status, "STATXT", text, "STAPA1", param1, "STAPA2", param2));
        Table edidc = system.table("EDIDC");
        edidc.update(docnumIs(system, docnum), "STATUS", status);
        edidc.update(docnumIs(system, docnum), "UPDDAT", now("yyyyMMdd"));
    }

    // ---- helpers

    private static String now(String pattern) {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
    }

    /** The rows of the table whose columns hold the values given, each row by column name. */
    private static List<Map<String, String>> select(SapSystem system, String tableName, Map<String, String> where) {
        Table table = system.table(tableName);
        return table.select(row -> true).stream().map(row -> {
            Map<String, String> values = new HashMap<>();
            for (int i = 0; i < row.length; i++) {
                values.put(table.columns().get(i).name(), row[i]);
            }
            return values;
        }).filter(values -> where.entrySet().stream().allMatch(e -> e.getValue().equals(values.get(e.getKey())))).toList();
    }

    private static void copyRows(Table table, Predicate<String[]> where, JCoTable out) {
        appendRows(table, table.select(where), out);
    }

    private static void appendRows(Table table, List<String[]> rows, JCoTable out) {
        for (String[] row : rows) {
            out.appendRow();
            for (int i = 0; i < row.length; i++) {
                if (out.getMetaData().indexOf(table.columns().get(i).name()) >= 0 && !row[i].isEmpty()) {
                    out.setValue(table.columns().get(i).name(), row[i]);
                }
            }
        }
    }
}
