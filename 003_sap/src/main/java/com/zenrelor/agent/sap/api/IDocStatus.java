/*
 * Immutable status of one IDoc, with create tying the label and description to a fixed table of
 * known two-digit codes. create looks the code up in ALL_STATUSES, copies that entry's label and
 * description, and attaches the caller's IDoc number and detail. defaultStatus returns the table's
 * "00" Pending entry unchanged. Table entries themselves carry a null IDoc number and detail.
 * Every label in the table is one of Pending, Success, Error or Warning, and only "00" is Pending.
 */
package com.zenrelor.agent.sap.api;

import java.util.Map;

/**
 * The public canonical constructor does no checks; create is the route that guarantees status and
 * description agree with a known code.
 */
public record IDocStatus(String idocNumber, String statusCode, String status, String description, String detail) {

    /**
     * Must remain a key of ALL_STATUSES, otherwise defaultStatus returns null.
     */
    private static final String DEFAULT_STATUS_CODE = "00";

    /**
     * Used only to build the table entries below, leaving IDoc number and detail null.
     */
    private IDocStatus(String statusCode, String status, String description) {
        this(null, statusCode, status, description, null);
    }

    /**
     * Example: create("4711", "53", "posted") returns IDocStatus("4711", "53", "Success",
     * "Application document posted", "posted"); a null or blank code, or one not in the table,
     * throws IllegalArgumentException.
     */
    public static IDocStatus create(String idocNumber, String statusCode, String detail) {
        // Null or blank codes skip the lookup and fall through to the "Invalid" exception below.
        if (statusCode != null && ! statusCode.isBlank()) {
            // Lookup is an exact string match, so "53" is found but "5" or " 53" are not, and
            // codes absent from the table, such as 43 to 49, 59, 67 and 72, raise the "Unknown"
            // exception.
            var statusInstance = ALL_STATUSES.get(statusCode);
            if (statusInstance == null)
                throw new IllegalArgumentException("Unknown status code '%s' for IDoc '%s'"
                        .formatted(statusCode, idocNumber));
            else
                return new IDocStatus(idocNumber, statusInstance.statusCode, statusInstance.status,
                        statusInstance.description, detail);
        }
        // Reached only for a null or blank code, since every non-blank code returns or throws
        // above.
        throw new IllegalArgumentException("Invalid status code '%s' for IDoc '%s'"
                .formatted(statusCode, idocNumber));
    }

    /**
     * Returns the shared table entry itself, with null IDoc number and detail, rather than a new
     * instance.
     */
    public static IDocStatus defaultStatus() {
        return ALL_STATUSES.get(DEFAULT_STATUS_CODE);
    }

    /**
     * Immutable table keyed by two-digit code, each key equal to its entry's statusCode. It is
     * filled during class initialisation, before any outside call to create or defaultStatus can
     * run. Map.ofEntries rejects duplicate keys, so adding a code that already exists makes class
     * initialisation fail.
     */
    private static final Map<String, IDocStatus> ALL_STATUSES = Map.ofEntries(
    Map.entry("00", new IDocStatus("00", "Pending", "IDoc sent from Zenrelor to SAP")),
    Map.entry("01", new IDocStatus("01", "Success", "Outbound IDoc created")),
    Map.entry("02", new IDocStatus("02", "Error", "Error passing data to port")),
    Map.entry("03", new IDocStatus("03", "Success", "Data passed to port OK")),
    Map.entry("04", new IDocStatus("04", "Error", "Error within control information of EDI subsystem")),
    Map.entry("05", new IDocStatus("05", "Error", "Translation error")),
    Map.entry("06", new IDocStatus("06", "Success", "Translation OK")),
    Map.entry("07", new IDocStatus("07", "Error", "Error during syntax check")),
    Map.entry("08", new IDocStatus("08", "Success", "Syntax check OK")),
    Map.entry("09", new IDocStatus("09", "Error", "Error during interchange handling")),
    Map.entry("10", new IDocStatus("10", "Success", "Interchange handling OK")),
    Map.entry("11", new IDocStatus("11", "Error", "Error during dispatch")),
    Map.entry("12", new IDocStatus("12", "Success", "Dispatch OK")),
    Map.entry("13", new IDocStatus("13", "Success", "Retransmission OK")),
    Map.entry("14", new IDocStatus("14", "Success", "Interchange acknowledgment positive")),
    Map.entry("15", new IDocStatus("15", "Warning", "Interchange acknowledgment negative")),
    Map.entry("16", new IDocStatus("16", "Success", "Functional acknowledgment positive")),
    Map.entry("17", new IDocStatus("17", "Warning", "Functional acknowledgment negative")),
    Map.entry("18", new IDocStatus("18", "Success", "Triggering EDI subsystem OK")),
    Map.entry("19", new IDocStatus("19", "Success", "Data passed to port for test")),
    Map.entry("20", new IDocStatus("20", "Error", "Error triggering EDI subsystem")),
    Map.entry("21", new IDocStatus("21", "Error", "Error passing data for test")),
    Map.entry("22", new IDocStatus("22", "Success", "Dispatch OK, acknowledgment still due")),
    Map.entry("23", new IDocStatus("23", "Error", "Error during retransmission")),
    Map.entry("24", new IDocStatus("24", "Success", "Control information of EDI subsystem OK")),
    Map.entry("25", new IDocStatus("25", "Warning", "Processing despite syntax error (outbound)")),
    Map.entry("26", new IDocStatus("26", "Error", "Error during syntax check of IDoc (outbound)")),
    Map.entry("27", new IDocStatus("27", "Error", "Error in dispatch level (ALE service)")),
    Map.entry("28", new IDocStatus("28", "Success", "IDoc sent to ALE distribution unit retroactively")),
    Map.entry("29", new IDocStatus("29", "Error", "Error in ALE service")),
    Map.entry("30", new IDocStatus("30", "Success", "IDoc ready for dispatch (ALE service)")),
    Map.entry("31", new IDocStatus("31", "Error", "No further processing")),
    Map.entry("32", new IDocStatus("32", "Warning", "IDoc was edited")),
    Map.entry("33", new IDocStatus("33", "Warning", "Original of an IDoc which was edited")),
    Map.entry("34", new IDocStatus("34", "Error", "Error in control record of IDoc")),
    Map.entry("35", new IDocStatus("35", "Success", "IDoc reloaded from archive")),
    Map.entry("36", new IDocStatus("36", "Error", "Electronic signature not performed (timeout)")),
    Map.entry("37", new IDocStatus("37", "Error", "Error when adding IDoc")),
    Map.entry("38", new IDocStatus("38", "Success", "IDoc archived")),
    Map.entry("39", new IDocStatus("39", "Success", "IDoc is in the target system (ALE service)")),
    Map.entry("40", new IDocStatus("40", "Error", "Application document not created in target system")),
    Map.entry("41", new IDocStatus("41", "Success", "Application document created in target system")),
    Map.entry("42", new IDocStatus("42", "Warning", "IDoc was created by test transaction")),
    Map.entry("50", new IDocStatus("50", "Success", "IDoc added")),
    Map.entry("51", new IDocStatus("51", "Error", "Application document not posted")),
    Map.entry("52", new IDocStatus("52", "Warning", "Application document not fully posted")),
    Map.entry("53", new IDocStatus("53", "Success", "Application document posted")),
    Map.entry("54", new IDocStatus("54", "Error", "Error during formal application check")),
    Map.entry("55", new IDocStatus("55", "Success", "Formal application check OK")),
    Map.entry("56", new IDocStatus("56", "Error", "IDoc with errors added")),
    Map.entry("57", new IDocStatus("57", "Error", "Test IDoc: Error during application check")),
    Map.entry("58", new IDocStatus("58", "Success", "IDoc copy from R/2 connection")),
    Map.entry("60", new IDocStatus("60", "Error", "Error during syntax check of IDoc (inbound)")),
    Map.entry("61", new IDocStatus("61", "Warning", "Processing despite syntax error (inbound)")),
    Map.entry("62", new IDocStatus("62", "Success", "IDoc passed to application")),
    Map.entry("63", new IDocStatus("63", "Error", "Error passing IDoc to application")),
    Map.entry("64", new IDocStatus("64", "Success", "IDoc ready to be passed to application")),
    Map.entry("65", new IDocStatus("65", "Error", "Error in ALE service")),
    Map.entry("66", new IDocStatus("66", "Warning", "IDoc is waiting for predecessor IDoc (serialization)")),
    Map.entry("68", new IDocStatus("68", "Error", "No further processing")),
    Map.entry("69", new IDocStatus("69", "Warning", "IDoc was edited")),
    Map.entry("70", new IDocStatus("70", "Warning", "Original of an IDoc which was edited")),
    Map.entry("71", new IDocStatus("71", "Success", "IDoc reloaded from archive")),
    Map.entry("73", new IDocStatus("73", "Success", "IDoc archived")),
    Map.entry("74", new IDocStatus("74", "Success", "IDoc was created by test transaction")),
    Map.entry("75", new IDocStatus("75", "Success", "IDoc is in inbound queue")));

}
