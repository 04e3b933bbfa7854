package com.zenrelor.agent.sap.impl.doc.receive;

import com.zenrelor.agent.sap.impl.doc.TypeIdentity;

import java.util.Map;

/**
 * One received IDoc, with its type taken from its control record.
 */
public record Document(
        TypeIdentity type,
        /**
         * <p>Store document data as {@code Map}.</p><p>
         * Each segment is stored under its segment type in the parent segment;
         * repeatable segments are stored as lists. The control record is stored
         * under {@code "EDI_DC40"}. E.g.</p>
         * <pre>{@code
         * {
         *      "RootSegment": {
         *        "someField1": "String",
         *        "someList": [
         *          {"someField2": "String2", "someField3": "String3"},
         *          {"someField2": "String2", "someField3": "String3"}
         *        ]
         *      },
         *      "EDI_DC40": {"DOCNUM": "String"}
         * }}</pre>
         */
        Map<String, ?> content
) {}
