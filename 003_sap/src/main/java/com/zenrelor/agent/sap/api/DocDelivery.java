/*
 * Pairs an IDoc document map with its submission context and validates both at construction,
 * throwing IllegalStateException for a blank type or submission id, or for a document without
 * EDI_DC40.
 */
package com.zenrelor.agent.sap.api;

import java.util.Map;

public record DocDelivery(DocDelivery.Context context, Map<String, Object> document) {

    public record Context(String type, String submissionId) {
    }

    public DocDelivery {
        if (context == null || context.type == null || context.type.isBlank()
                || context.submissionId == null || context.submissionId.isBlank())
            throw new IllegalStateException("Object 'context' must contain valid values for 'submissionId', 'type'");

        // A map holding only EDI_DC40 has size 1 and is rejected.
        if (document == null || document.get("EDI_DC40") == null || document.size() < 2)
            throw new IllegalStateException("Object 'document' must contain valid IDoc content: " +
                    "EDI_DC40 segment and at least one content segment");
    }
}
