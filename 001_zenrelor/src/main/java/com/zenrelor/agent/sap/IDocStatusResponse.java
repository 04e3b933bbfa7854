package com.zenrelor.agent.sap;

import com.zenrelor.agent.sap.api.IDocStatus;

import java.util.Map;
import java.util.TreeMap;

public class IDocStatusResponse extends SapControllerResponse {
    public IDocStatusResponse(String idocNumber, String statusCode) {
        super(new TreeMap<>());
        // The payload is the TreeMap passed to super, so the keys are kept in alphabetical order.
        var status = (Map<String, Object>) getPayload();
        status.put("idocNumber", idocNumber);
        status.put("statusCode", statusCode);

        // The status and description come from the code table; an unknown code throws.
        var known = IDocStatus.create(idocNumber, statusCode, null);
        status.put("status", known.status());
        status.put("description", known.description());
    }
}
