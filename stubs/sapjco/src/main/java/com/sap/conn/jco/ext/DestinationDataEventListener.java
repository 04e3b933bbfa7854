// Stand-in for SAP JCo, which no registry serves: told by a provider that a destination changed.
package com.sap.conn.jco.ext;

public interface DestinationDataEventListener {

    void updated(String destinationName);

    void deleted(String destinationName);
}
