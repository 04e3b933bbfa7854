/*
 * Converts a nested JSON-like map of one IDOC into the control and data record tables of a JCo
 * function, and resolves a BAPI name to its RFC module by querying the SAP business object
 * repository. setIDocJsonToJCO fills one control row from the EDI_DC40 entry, then walks the root
 * segments of the IDOC type and passes each matching JSON segment to setJsonToDD40. setJsonToDD40
 * writes one data row per segment and recurses into child segments depth-first. A single segment
 * counter is passed into each call and returned from it, so rows are numbered in the order they
 * are appended. getRfcForBapi chains two remote lookups through the Transport's repository and
 * destination.
 */
package com.zenrelor.agent.sap.impl;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoTable;
import com.zenrelor.agent.sap.impl.json.IDocSegmentBean;
import com.zenrelor.agent.sap.impl.json.IDocTypeBean;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts IDOC JSON content into the control and data record tables of an IDOC RFC call.
 */
public class SAPDataConverter {
    
    private static final Logger logger = LoggerFactory.getLogger(SAPDataConverter.class);

    /**
     * Supplies the repository and stateless destination for the BAPI lookups; the IDOC conversion
     * does not use it.
     */
    private final Transport sapConn;

    public SAPDataConverter(Transport sapConn) {
        this.sapConn = sapConn;
    }

    /**
     * Sets IDOC JSON content to JCO table.
     */
    public synchronized void setIDocJsonToJCO(IDocTypeBean type, JCoFunction function, Map<String, Object> idoc) throws AbapException {

        // The whole conversion holds this instance's lock; idoc must contain EDI_DC40 as a map,
        // otherwise the cast or the entrySet call fails before any row is written.
        JCoTable dc = function.getTableParameterList().getTable("IDOC_CONTROL_REC_40");
        JCoTable dd = function.getTableParameterList().getTable("IDOC_DATA_REC_40");

        String mandt = null,docnum = null;
        // Segment numbers start at 1, and a psgnum of 0 marks root segments as having no parent.
        int segnum = 1;
        int psgnum = 0;

        @SuppressWarnings("unchecked")
        Map<String, Object> edi_dc40 = (Map<String, Object>) idoc.get("EDI_DC40");
        Iterator<Map.Entry<String, Object>> entryItr = edi_dc40.entrySet().iterator();

        // Exactly one control row is appended, and every string entry of EDI_DC40 other than
        // SEGMENT is copied into it by key, so those keys must name columns of the control table.
        dc.appendRow();
        if (edi_dc40.containsKey("DOCNUM")) {
            docnum = (String) edi_dc40.get("DOCNUM");
        }

        while (entryItr.hasNext()) {
            Map.Entry<String, Object> entry = entryItr.next();
            String key = entry.getKey();
            Object value = entry.getValue();
            // If the value is String and not segment setting to dc table
            if (value instanceof String && !key.equals("SEGMENT")) {
                dc.setValue(key, value);
            }
            // MANDT is read from EDI_DC40 itself, so it ends as the header's client value, or
            // stays null when the key is absent or the header has no entries; a non-String MANDT
            // fails the cast.
            mandt = (String) edi_dc40.get("MANDT");

        }
        
        // Roots are visited in the type's metadata order, not the JSON order, and segment types
        // absent from the JSON are skipped.
        for (IDocSegmentBean seg : type.rootSegments()) {
            String segType = seg.SEGMENTTYP;
            if(!idoc.containsKey(segType)) {
                continue;
            }
            Object jsonSegment = idoc.get(segType);
            if (!jsonSegment.equals("EDI_DC40") && jsonSegment instanceof Map) {
                // A single object becomes one row subtree; the returned counter carries over, so a
                // root at 1 with children at 2 and 3 leaves the next root at 4.
                segnum = setJsonToDD40(type, dd, segType, (Map<String, Object>) jsonSegment, mandt, docnum, segnum, psgnum);
            }
            // A list yields one subtree per element in list order; each element must be a map or
            // the cast fails.
            if (!jsonSegment.equals("EDI_DC40") && jsonSegment instanceof List) {
                List<?> jsonSegmentList = (List<?>) jsonSegment;
                for(Object object : jsonSegmentList) {
                    segnum  =setJsonToDD40(type, dd, segType, (Map<String, Object>) object, mandt, docnum, segnum, psgnum);
                }
                
            }
        }
    }

    /**
     * Generates a segnum for parent and childs and sets into dd table.
     *
     * @return the next free segment number
     */
    public int setJsonToDD40(IDocTypeBean type, JCoTable dd, String segmentName, Map<String, Object> segObj, String mandt, String docnum, int segnum,
            int psgnum) throws AbapException {

        // The result is the counter unchanged when nothing is numbered, otherwise one past the
        // last number used in this subtree.
        int nxSegnum = segnum;

        // The row is appended before the BEGIN check, so a BEGIN segment leaves its row unfilled
        // and consumes no number.
        dd.appendRow();
        if (segmentName.equals("BEGIN")) {
            return nxSegnum;
        }
        
        nxSegnum = segnum + 1;
        // An unknown segment type aborts the whole conversion with an AbapException, and rows
        // already appended stay in dd.
        IDocSegmentBean seg = type.segmentByType(segmentName);
        
        if(seg == null) {
            throw new AbapException("IDOC Segement Issue","Segement "+segmentName+" metadata for current idoc type  does not match with release version configured in adapter endpoint or\n"
                    + " Provided segement release is Invalid. Please check and verify again");
        }
        // SDATA is assembled on the segment bean through initSData, fillSData and getSData, so
        // initSData has to run before any field of this row is filled.
        seg.initSData();
        dd.setValue("SEGNAM", seg.SEGMENTDEF);
        dd.setValue("MANDT", mandt);
        dd.setValue("DOCNUM", docnum);

        // SEGNUM is zero-padded to six digits, so 12 becomes "000012"; PSGNUM holds the parent's
        // segnum, or 0 for roots.
        dd.setValue("SEGNUM", String.format("%06d", segnum));
        dd.setValue("PSGNUM", psgnum);
        dd.setValue("HLEVEL", seg.HLEVEL);

        // Only string values whose key is neither SEGMENT nor a segment type of this IDOC type
        // count as fields; nested maps and lists are skipped here and handled as children below.
        segObj.forEach((name,fieldValue) -> {
            if(!"SEGMENT".equals(name) && (fieldValue instanceof String)) {
                String strValue = (String) fieldValue;
                IDocSegmentBean s = type.segmentByType(name);
                if(s == null) {
                    seg.fillSData(name, strValue);
                }
            }
        });
        dd.setValue("SDATA", seg.getSData());
            
        // Children follow the parent's metadata order and get the parent's segnum as PSGNUM; a
        // parent at 5 starts children at 6, a child at 6 with one grandchild at 7 returns 8, and
        // the next sibling takes 8.
        for(IDocSegmentBean segment : seg.getSegments()){
            String segType = segment.SEGMENTTYP;
            if(!segObj.containsKey(segType)) {
                continue;
            }
            IDocSegmentBean s = type.segmentByType(segType);
            // A child named in the parent's metadata but unknown to the type lookup gets no row.
            if(s == null) {
                continue;
            }
            Object value = segObj.get(segType);
            if(value instanceof List) {
                 List<?> listValue = (List<?>) value;
                for(Object element : listValue) {
                       Map<String, Object> map = (Map<String, Object>)element;
                       nxSegnum = setJsonToDD40(type, dd, segType, map, mandt, docnum, nxSegnum, segnum);

                }
            }else if(value instanceof Map<?, ?>) {
                Map<?,?> mapValue = (Map<?,?>) value;
                Map<String, Object> map = (Map<String, Object>) mapValue;
                nxSegnum = setJsonToDD40(type, dd, segType, map, mandt, docnum, nxSegnum, segnum);
            }
        }
        
        return nxSegnum;
    }


    /**
     * Returns the RFC method name for a BAPI given as {@code object.method}.
     */
    public String getRfcForBapi(final String bapiName) {

        // Splits at the first dot, so "Obj.Meth" gives object "Obj" and method "Meth"; a name with
        // no dot makes substring(0, -1) throw StringIndexOutOfBoundsException.
        int dot = bapiName.indexOf('.');
        String boName = bapiName.substring(0, dot);
        String method = bapiName.substring(dot + 1);

        String boType = getBoType(boName);
        logger.debug("SAP boType: {}", boType);

        // Null means the object type is unknown, no verb matched, or one of the remote calls
        // raised a JCoException.
        return (boType == null) ? null : getBoVerb(boType, method);
    }

    private String getBoType(String boName) {
        try {
            String functionName = "SWO_QUERY_API_OBJTYPES";
            JCoFunction function = sapConn.getRepository().getFunction(functionName);
            if (function == null) {
                // A missing function module surfaces as a RuntimeException instead of being mapped
                // to null like a JCoException.
                throw new RuntimeException(functionName + " not found in SAP.");
            }
            function.getImportParameterList().setValue("OBJECT_NAME", boName);
            function.execute(sapConn.getDestination());

            JCoTable vt = function.getTableParameterList().getTable("OBJTYPES");
            if (vt.getNumRows() <= 0) {
                return null;
            }

            // OBJTYPE is read from the table's current row without moving the cursor, so one type
            // is returned even when several rows match.
            return vt.getString("OBJTYPE");
        } catch (JCoException ex) {
            logger.error("Error while fetching business Object type " + boName, ex);
            return null;
        }
    }

    private String getBoVerb(String boType, String verb) {
        try {
            String functionName = "SWO_QUERY_OBJTYPE_INFO";
            JCoFunction function = sapConn.getRepository().getFunction(functionName);
            if (function == null) {
                throw new RuntimeException(functionName + " not found in SAP.");
            }
            function.getImportParameterList().setValue("OBJTYPE", boType);
            function.execute(sapConn.getDestination());

            JCoTable vt = function.getTableParameterList().getTable("VERBS");
            // Scans all returned verbs and returns the ABAPNAME of the first one whose EDITELEM
            // equals the method name, ignoring case.
            for (int i = 0; i < vt.getNumRows(); i++) {
                vt.setRow(i);
                String edit = vt.getString("EDITELEM");
                if (edit != null && edit.equalsIgnoreCase(verb)) {
                    return vt.getString("ABAPNAME");
                }
            }
            return null;
        } catch (JCoException ex) {
            logger.error("Error while fetching business Object verb ", ex);
            return null;

        }

    }

}
