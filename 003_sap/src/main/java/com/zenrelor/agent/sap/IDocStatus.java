/*
 * Holds an IDoc number and its status code, both fixed at construction.
 */
package com.zenrelor.agent.sap;

public class IDocStatus {

    private final String statusCode;
    private final String idocNumber;

    /**
     * Takes the number first and the status code second, the reverse of the field order.
     */
    public IDocStatus(String idocNumber, String statusCode) {
        this.statusCode = statusCode;
        this.idocNumber = idocNumber;

    }

    public String getStatusCode() {
        return statusCode;
    }

    public String getIDocNumber() {
        return idocNumber;
    }
}
