package com.zenrelor.agent.sap;

import com.zenrelor.agent.sap.v1.IDocType;

import java.util.Map;
import java.util.TreeMap;

public class IDocStatusResponse extends SapControllerResponse {
    public IDocStatusResponse(String idocNumber, String statusCode) {
        super(new TreeMap<>());
        // The payload is the TreeMap passed to super, so the keys are kept in alphabetical order.
        var status = (Map<String, Object>) getPayload();
        status.put("idocNumber", idocNumber);
        status.put("statusCode", statusCode);

        // The lookup for a status code holds the status at index 0 and the description at index 1.
        status.put("status", (IDocType.IDOCStatus.get(statusCode))[0]);
        status.put("description", (IDocType.IDOCStatus.get(statusCode))[1]);
    }
}
