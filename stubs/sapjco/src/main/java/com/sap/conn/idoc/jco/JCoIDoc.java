// Stand-in for SAP IDoc library (with JCo, no registry serves it): the IDoc repository of a destination.
package com.sap.conn.idoc.jco;

import com.sap.conn.idoc.IDocRepository;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.zenrelor.stub.sap.SapSystem;

public final class JCoIDoc {

    private JCoIDoc() {
    }

    /**
     * Unlike the IDoc library, which reads the IDoc metadata from the system through the
     * destination, this uses only the destination's name and never logs on.
     */
    public static IDocRepository getIDocRepository(JCoDestination destination) throws JCoException {
        return new IDocRepository(destination.getDestinationName(), SapSystem.get());
    }
}
