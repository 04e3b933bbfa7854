// Stand-in for SAP JCo, which no registry serves: supplies the logon properties of named destinations.
package com.sap.conn.jco.ext;

import java.util.Properties;

public interface DestinationDataProvider {

    Properties getDestinationProperties(String destinationName);

    void setDestinationDataEventListener(DestinationDataEventListener eventListener);

    boolean supportsEvents();
}
