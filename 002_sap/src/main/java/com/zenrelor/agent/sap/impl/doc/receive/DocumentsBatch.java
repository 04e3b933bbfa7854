/*
 * Carries one received batch: a header that is always available and a body that holds either the
 * documents of one type or the failure that occurred building them.
 */
package com.zenrelor.agent.sap.impl.doc.receive;

import com.zenrelor.agent.sap.impl.action.Result;
import com.zenrelor.agent.sap.impl.doc.TypeIdentity;

import java.util.List;

public record DocumentsBatch(
        Header header,
        Result<Body> body
) {
    public record Header(
            String description,
            List<String> docNumbers
    ) {}

    public record Body(
            TypeIdentity type,
            List<Document> documents
    ) {}
}
