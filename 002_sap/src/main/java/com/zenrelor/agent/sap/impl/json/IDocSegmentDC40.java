/*
 * Describes the EDI_DC40 control segment with one shared segment bean built from a fixed list of
 * fields, each with its name, length, type and description. It also turns a JCo table row of such
 * fields into an ordered map of trimmed, non-empty string values, with dates and times formatted
 * as digit strings.
 */
package com.zenrelor.agent.sap.impl.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.sap.conn.jco.JCoTable;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON representation of SAP segment EDI_DC40.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class IDocSegmentDC40 extends IDocSegmentBean {

  /**
   * DC40 is initialized before SEGMENT_TYPE in text order. SEGMENT_TYPE is a compile-time constant
   * String, though, so the constructor sees "EDI_DC40" and not null.
   */
  private static final IDocSegmentDC40 DC40 = new IDocSegmentDC40();
  private static final String SEGMENT_TYPE = "EDI_DC40";

  private IDocSegmentDC40() {
    // Lengths are character counts; CREDAT and CRETIM are the only DATE and TIME entries, with
    // lengths 8 and 6 to match the yyyyMMdd and HHmmss formats used below.
    super(List.of(new IDocField("TABNAM",10,"CHAR","Name of table structure")
        , new IDocField("MANDT",3,"CHAR","Client")
        , new IDocField("DOCNUM",16,"CHAR","IDoc number")
        , new IDocField("DOCREL",4,"CHAR","Release number")
        , new IDocField("STATUS",2,"CHAR","Status of IDoc")
        , new IDocField("DIRECT",1,"CHAR","Direction of communication")
        , new IDocField("OUTMOD",1,"CHAR","Output mode")
        , new IDocField("EXPRSS",1,"CHAR","Overriding in inbound processing")
        , new IDocField("TEST",1,"CHAR","Test flag")
        , new IDocField("IDOCTYP",30,"CHAR","Basic IDoc type")
        , new IDocField("CIMTYP",30,"CHAR","Extension type")
        , new IDocField("MESTYP",30,"CHAR","Message type")
        , new IDocField("MESCOD",3,"CHAR","Message code")
        , new IDocField("MESFCT",3,"CHAR","Message function")
        , new IDocField("STD",1,"CHAR","EDI standard flag")
        , new IDocField("STDVRS",6,"CHAR","EDI standard version and release")
        , new IDocField("STDMES",6,"CHAR","EDI standard message type")
        , new IDocField("SNDPOR",10,"CHAR","Sender port")
        , new IDocField("SNDPRT",2,"CHAR","Partner type of sender")
        , new IDocField("SNDPFC",2,"CHAR","Partner function of sender")
        , new IDocField("SNDPRN",10,"CHAR","Partner number of sender")
        , new IDocField("SNDSAD",21,"CHAR","Sender address")
        , new IDocField("SNDLAD",70,"CHAR","Logical address of sender")
        , new IDocField("RCVPOR",10,"CHAR","Receiver port")
        , new IDocField("RCVPRT",2,"CHAR","Partner type of receiver")
        , new IDocField("RCVPFC",2,"CHAR","Partner function of receiver")
        , new IDocField("RCVPRN",10,"CHAR","Partner number of receiver")
        , new IDocField("RCVSAD",21,"CHAR","Receiver address")
        , new IDocField("RCVLAD",70,"CHAR","Logical address of receiver")
        , new IDocField("CREDAT",8,"DATE","Created date")
        , new IDocField("CRETIM",6,"TIME","Created time")
        , new IDocField("REFINT",14,"CHAR","EDI interchange transmission file")
        , new IDocField("REFGRP",14,"CHAR","EDI message group")
        , new IDocField("REFMES",14,"CHAR","EDI message")
        , new IDocField("ARCKEY",70,"CHAR","Key for external message archive")
        , new IDocField("SERIAL",20,"CHAR","Serialization")
    ));
    controlSeg = "true";
    SEGMENTTYP = SEGMENT_TYPE;
    MUSTFL = "X";
    OCCMAX = "1";
  }

  public static IDocSegmentDC40 getEDI_DC40(){
    return DC40;
  }

  public static Map<String, Object> transferToJsonFromTable(JCoTable table, Collection<IDocField> fields) {
    // New SimpleDateFormat instances are made on every call because the class is not thread-safe
    // and this method is static. The date pattern gives eight digits and the time pattern six.
    SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
    SimpleDateFormat tf = new SimpleDateFormat("HHmmss");

    //must be a linked map because we want to keep the edi_dc40 fields order as in SAP
    var node = new LinkedHashMap<String, Object>(fields.size());

    // Output order follows the iteration order of the given collection, which the LinkedHashMap
    // keeps.
    for(IDocField f : fields) {
      String v;
      // The raw string is read for every field so that the date and time branches have a fallback
      // value.
      String t = table.getString(f.FIELDNAME);
      //CHAR
      if(f.jcoType == 0) {
        v = t.trim();
      }
      //DATE
      else if(f.jcoType == 1) {
        // Any exception while reading or formatting the date falls back to the trimmed raw string,
        // so a bad date value does not stop the conversion.
        try {
          v = df.format(table.getDate(f.FIELDNAME));
        } catch(Exception ex) {
          v = t.trim();
        }
      }
      //TIME
      else if(f.jcoType == 3) {
        // As with dates, any exception here falls back to the trimmed raw string.
        try {
          v = tf.format(table.getTime(f.FIELDNAME));
        } catch(Exception ex) {
          v = t.trim();
        }
      }
      else {
        v = t.trim();
      }
      //ignore empty fields in EDI_DC40
      if(!v.isEmpty()) {
        // A value made only of spaces trims to "" and is left out, so such a field is missing from
        // the map rather than present as an empty string.
        node.put(f.FIELDNAME, v);
      }
    }
    return node;
  }
}
