/*
 * Builds an RFCMethodBean that describes a remote-enabled function module's parameters from live
 * SAP metadata. buildRfcMethodBean checks that the module is remote-enabled, resets the
 * repository's metadata cache, loads the function template and turns each import, changing, export
 * and table parameter into a child bean through createComplexJcoParam. For structure and table
 * parameters, getNestedMetaData calls DDIF_FIELDINFO_GET once per parameter to collect the key
 * flags of nested fields. Finally listComplexTypes registers on the method bean every structure
 * and table type reachable from the parameters.
 */
package com.zenrelor.agent.sap.impl;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoTable;
import com.zenrelor.agent.sap.RFCParameter;
import com.zenrelor.agent.sap.impl.json.JcoElementBean;
import com.zenrelor.agent.sap.impl.json.RFCMethodBean;
import com.zenrelor.agent.sap.impl.json.RFCParameterBean;
import com.zenrelor.agent.sap.impl.metadata.MetadataCacheActions;
import com.zenrelor.agent.sap.impl.metadata.remote.FunctionalModules;
import com.zenrelor.agent.sap.v1.JcoElement;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class SAPMetadataHelper {

    private static final Logger LOG = LoggerFactory.getLogger(SAPMetadataHelper.class);

    /**
     * Used both for the repository lookups and for executing DDIF_FIELDINFO_GET.
     */
    private final JCoDestination destination;

    SAPMetadataHelper(JCoDestination destination) {
        this.destination = destination;
    }

    public RFCMethodBean buildRfcMethodBean(String rfcMethodName) throws JCoException {
        LOG.debug("Reading RFC method metadata for '{}'", rfcMethodName);

        // Called before anything is read from the repository.
        FunctionalModules.requireRemoteEnabled(destination, rfcMethodName);

        final JCoRepository repo = this.destination.getRepository();
        MetadataCacheActions.resetMetadataCache(repo);
        JCoFunctionTemplate ftemplate = repo.getFunctionTemplate(rfcMethodName);
        // A null template means the repository has no such module, and it is reported as a
        // RuntimeException naming the module.
        if (ftemplate == null) {
            throw new RuntimeException("Method '%s' is not found in SAP".formatted(rfcMethodName));
        }

        RFCMethodBean method = new RFCMethodBean(rfcMethodName, "", "schema");

        // This is a map of RFC Parameter Beans created from function 
        // template
        Map<String, RFCParameterBean> map = new HashMap<>();

        // Parameter groups are tagged I, C, E and T and added in that order, so the children list
        // imports first and tables last.
        createComplexJcoParam(ftemplate.getImportParameterList(), "I", method, map);
        createComplexJcoParam(ftemplate.getChangingParameterList(), "C", method, map);
        createComplexJcoParam(ftemplate.getExportParameterList(), "E", method, map);
        createComplexJcoParam(ftemplate.getTableParameterList(), "T", method, map);

        // A method counts as in-only when it has neither export nor changing parameters; table
        // parameters play no part in this test.
        if ((ftemplate.getExportParameterList() == null || ftemplate.getExportParameterList().getFieldCount() < 1) &&
                (ftemplate.getChangingParameterList() == null
                        || ftemplate.getChangingParameterList().getFieldCount() < 1)) {
            method.setInOnly(true);
        }
        // Each top-level parameter is walked recursively, so record types nested at any depth are
        // registered too.
        if (method.getChildren() != null) {
            for (RFCParameter p : method.getChildren()) {
                listComplexTypes((RFCParameterBean) p, method);
            }
        }

        LOG.debug("RFC method metadata '{}'", method);
        return method;

    }

    /**
     * Returns the key flag of each field reachable from recordType, keyed as "table|field".
     */
    private Map<String, String> getNestedMetaData(String recordType) {
        Map<String, String> fieldsMap = new HashMap<String, String>();

        JCoFunction function;
        try {
            function = this.destination.getRepository().getFunction("DDIF_FIELDINFO_GET");
            JCoParameterList ipl = function.getImportParameterList();
            ipl.setValue("TABNAME", recordType);
            ipl.setValue("ALL_TYPES", "X");
            ipl.setValue("LANGU", "EN");
            ipl.setValue("UCLEN", "00");

            // A JCoException is wrapped in a RuntimeException, so a failed lookup aborts the whole
            // buildRfcMethodBean call.
            function.execute(this.destination);
        } catch (JCoException e) {
            throw new RuntimeException("Failed to execute DDIF_FIELDINFO_GET for " + "TABNAME" + "=" + recordType, e);
        }

        JCoTable resultTable = function.getExportParameterList().getTable("LINES_DESCR");
        JCoTable structure = function.getTableParameterList().getTable("DFIES_TAB");

        int rowIndex;

        HashMap<String, String> rollToTabMap = new HashMap<String, String>();

        // First pass: for each table-type entry, each field's ROLLNAME is mapped to its TABNAME,
        // so the structure pass can tell which table a structure belongs to.
        for (rowIndex = 0; rowIndex < resultTable.getNumRows(); ++rowIndex) {
            resultTable.setRow(rowIndex);
            
            if (resultTable.getString("TYPEKIND").equalsIgnoreCase("TTYP")) {
                JCoTable fieldsTable = resultTable.getTable("FIELDS");

                for (int k = 0; k < fieldsTable.getNumRows(); ++k) {
                    fieldsTable.setRow(k);
                    String tabName = fieldsTable.getString("TABNAME");
                    String rollName = fieldsTable.getString("ROLLNAME");
                    rollToTabMap.put(rollName, tabName);
                    
                }

            }
        }

        // Second pass: the fields of each structure entry are keyed under the table found for the
        // structure's TYPENAME; with no match the prefix is empty, so field F becomes "|F".
        for (rowIndex = 0; rowIndex < resultTable.getNumRows(); ++rowIndex) {
            resultTable.setRow(rowIndex);
            if (resultTable.getString("TYPEKIND").equalsIgnoreCase("STRU")) {
                String rollName = resultTable.getString("TYPENAME");
                JCoTable fieldsTable = resultTable.getTable("FIELDS");

                for (int k = 0; k < fieldsTable.getNumRows(); ++k) {
                    fieldsTable.setRow(k);
                    String tabName = rollToTabMap.get(rollName) != null ? rollToTabMap.get(rollName) : "";
                    String fieldName = fieldsTable.getString("FIELDNAME");
                    String keyFlag = fieldsTable.getString("KEYFLAG");

                    fieldsMap.put(tabName + "|" + fieldName, keyFlag);
                }

            }
        }

        // Top-level fields from DFIES_TAB are added last and replace any equal key from the nested
        // passes.
        for (rowIndex = 0; rowIndex < structure.getNumRows(); ++rowIndex) {
            structure.setRow(rowIndex);
            String tabName = structure.getString("TABNAME");
            String fieldName = structure.getString("FIELDNAME");
            String keyFlag = structure.getString("KEYFLAG");

            fieldsMap.put(tabName + "|" + fieldName, keyFlag);
        }

        return fieldsMap;
    }

    /**
     * Depth-first: each structure or table element is registered under its record type, then its
     * fields are visited, and simple elements end the recursion.
     */
    private void listComplexTypes(JcoElementBean e, RFCMethodBean method) {
        if (!e.isStructure() && !e.isTable()) {
            // simple type: nop
        } else {
            method.addType(e.getRecordType(), e);
            for (JcoElement e2 : e.getFields()) {
                JcoElementBean e3 = (JcoElementBean) e2;
                listComplexTypes(e3, method);
            }
        }
    }

    private void createComplexJcoParam(JCoListMetaData list, String group, RFCMethodBean method,
            Map<String, RFCParameterBean> map) {
        // A null list counts as zero parameters, so an absent group adds nothing.
        int size = (list != null) ? list.getFieldCount() : 0;
        for (int i = 0; i < size; i++) {

            RFCParameterBean param;
            if (!list.isStructure(i) && !list.isTable(i)) {
                param = new RFCParameterBean(list, i, group);
            } else {

                // Only structures and tables fetch nested metadata, at the cost of one remote
                // DDIF_FIELDINFO_GET call per such parameter.
                String recordType = list.getRecordTypeName(i);

                Map<String, String> fieldsMap = getNestedMetaData(recordType);

                param = new RFCParameterBean(list, i, group, fieldsMap, recordType);

            }
            // The map is keyed by parameter name, so a later group's parameter with the same name
            // replaces the earlier map entry, while method still gets both as children.
            map.put(list.getName(i), param);
            method.addChild(param);
        }
    }

}
